/*
 * Supplies WebViewClientFactory by calling its empty constructor. Passing true marks the binding
 * as a singleton, which matches the class's @Singleton annotation. The class has no injected
 * fields, so there is no attach or injectMembers step.
 */
package pl.evdedex.kuchnia.google.play.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger adapter class for {@link WebViewClientFactory}.
 *
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
    public WebViewClientFactory$$InjectAdapter() {
        super("pl.evdedex.kuchnia.google.play.webview.WebViewClientFactory", "members/pl.evdedex.kuchnia.google.play.webview.WebViewClientFactory", true,
                WebViewClientFactory.class);
    }

    @Override
    public WebViewClientFactory get() {
        final WebViewClientFactory result = new WebViewClientFactory();
        return result;
    }
}
