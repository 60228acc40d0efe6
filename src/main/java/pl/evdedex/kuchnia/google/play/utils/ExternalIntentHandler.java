package pl.evdedex.kuchnia.google.play.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.analytics.UrlDestination;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;

/**
 * Service responsible for handling external Intents in the device.
 */
@Singleton
public class ExternalIntentHandler {

    @Inject TrackerService _trackerService;

    /**
     * Create a new instance of ExternalIntentHandler.
     */
    public ExternalIntentHandler() {
        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Handle URI directed outside from the application's domain (e.g. web URL or file). HTTP URIs are
     * sent for tracking.
     *
     * @param uri The URI to handle.
     * @param pageId The associated page id.
     * @param overlayType Overlay type of the clicked element.
     * @return A boolean for the success of launching an activity to handle the given URI
     */
    public boolean handleUriWithAnalytics(Uri uri, String pageId, OverlayType overlayType) {
        // Only http/https uri(s) are tracked
        if (UriUtils.isHttpUri(uri)) {
            // Only track while an activity is available
            if (null != MainApplication.getCurrentActivity()) {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, pageId, overlayType);
            }
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    public boolean handleUri(Uri uri) {
        String mimeType = UriUtils.getMimeType(uri);
        boolean success;

        // The mime type is lower-cased with a fixed locale so the "html" check does not depend on
        // the device locale.
        if (UriUtils.isFileUri(uri) && null != mimeType && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            // Local html files are opened in Chrome, or else in the stock browser

            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(uri, mimeType);
            // These explicit component names only resolve if that package is installed. Otherwise
            // handleIntent finds no activity and the browser fallback is tried.
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");

            Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW);
            nativeBrowserIntent.setDataAndType(uri, mimeType);
            nativeBrowserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuit evaluation means the stock browser is tried only when the first intent
            // fails.
            success = handleIntent(chromeIntent) || handleIntent(nativeBrowserIntent);
        }
        else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The mime type may be null here, in which case the intent carries only the URI.
            intent.setDataAndType(uri, mimeType);
            success = handleIntent(intent);
        }

        if (!success) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return success;
    }

    /**
     * Only checks for a resolving activity and launches nothing. It returns false when the URI or
     * the current activity is null.
     */
    public boolean canHandleUri(Uri uri) {
        boolean canHandle = false;

        if (uri != null) {
            Context context = MainApplication.getCurrentActivity();
            if (context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                if (list != null && !list.isEmpty()) {
                    canHandle = true;
                }
            }
        }

        return canHandle;
    }

    /**
     * Opens an activity for the given intent, as long as there is one available on the device
     * that can handle it
     *
     * @param intent The intent to launch
     * @return A boolean for the success of launching an activity to handle the given intent
     */
    public boolean handleIntent(Intent intent) {
        boolean success = false;
        
        Context context = MainApplication.getCurrentActivity();
        if (null == context) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: "
                    + intent.getDataString());            
        }
        else {
            success = handleIntent(intent, context);
        }
        return success;
    }
    
    private boolean handleIntent(Intent intent, Context context) {
        boolean success = false;
        
        // Checking for a resolving activity first avoids relying on the exception for the common
        // no-handler case.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty()) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }
        else {
            // Success is set before startActivity, so this still returns true if
            // ActivityNotFoundException is thrown and logged.
            success = true;
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, ex);
            }
        }
        
        return success;
    }
}
