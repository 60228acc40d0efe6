/*
 * Lets the Dagger object graph build and fill an InAppBrowserFragment. attach looks up a binding
 * for each of the fragment's three injected types by key. getDependencies reports those bindings,
 * and injectMembers copies each binding's current value into the matching fragment field. get
 * creates the fragment with its no-argument constructor and then injects it. attach has to run
 * before any of the other methods, because the three binding fields stay null until then.
 */
package pl.evdedex.kuchnia.google.play.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

/**
 * Dagger adapter class for {@link pl.evdedex.kuchnia.google.play.webview.InAppBrowserFragment}.
 *
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
    /**
     * Null until attach runs; each binding is read again on every injectMembers call.
     */
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter() {
        // The provide key is the class name and the members key is that name with a "members/"
        // prefix; false marks this binding as not a singleton, so every get returns a new
        // fragment.
        super("pl.evdedex.kuchnia.google.play.webview.InAppBrowserFragment", "members/pl.evdedex.kuchnia.google.play.webview.InAppBrowserFragment", false,
                InAppBrowserFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified name of a field type, and it must match how the graph
        // binds that type.
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.web.WebViewUtils",
                InAppBrowserFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler",
                InAppBrowserFragment.class);
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.webview.WebViewClientFactory",
                InAppBrowserFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set and none into the get set, because the
        // fragment's constructor takes no arguments and the dependencies are used only for its
        // fields.
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }

    @Override
    public InAppBrowserFragment get() {
        final InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(InAppBrowserFragment object) {
        // Writes straight to the fragment's package-private fields, which is why this adapter
        // lives in the same package.
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }
}
