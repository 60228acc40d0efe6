/*
 * Single shared factory that creates a new InAppBrowserClient on every call.
 */
package pl.evdedex.kuchnia.google.play.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {
    @Inject
    public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient() {
        return new InAppBrowserClient();
    }
}
