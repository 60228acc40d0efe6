/*
 * Routes a WebView's browser-level callbacks into the app log and a few fixed policies. Console
 * messages are logged at a level matched to their severity. JavaScript alerts are logged and,
 * unless enabled through the setter, dismissed without a dialog. Database quota requests are
 * granted with headroom. The alert flag is the only state and is read on each alert, so the setter
 * affects only later alerts.
 */
package pl.evdedex.kuchnia.google.play.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

    /**
     * Starts false, so alerts are swallowed until setJsAlertsEnabled(true) is called.
     */
    private boolean _jsAlertsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) { //NOSONAR
        // ERROR, LOG and WARNING each map to the matching log level; any other level falls through
        // to debug, and every branch logs the message with its source and line.
        if(ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if(ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if(ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled, so the WebView does not also report it in
        // its default way.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) { //NOSONAR
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // Confirming the result and returning true ends the alert with no dialog; returning false
        // leaves it to the WebView's default handling.
        if (!_jsAlertsEnabled) {
            result.confirm();
            return true;
        }
        return false;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The new quota is twice the estimate, e.g. an estimated 5,000,000 bytes yields a quota of
        // 10,000,000.
        quotaUpdater.updateQuota(2*estimatedSize);
    }

    public void setJsAlertsEnabled(boolean jsAlertsEnabled) {
        _jsAlertsEnabled = jsAlertsEnabled;
    }
}
