/*
 * Fills the six injected fields of DpsAbstractWebView through Dagger without reflection. attach
 * asks the linker for one binding per dependency, keyed by its fully qualified type name.
 * getDependencies reports those bindings as members-injection dependencies, so the graph links
 * them before use. injectMembers then copies each binding's instance into the matching field.
 * attach must run before injectMembers, because the binding fields stay null until it does.
 */
package pl.evdedex.kuchnia.google.play.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

/**
 * A {@code dagger.internal.Binding} implementation which is used by Dagger to perform
 * injections on objects of type {@link DpsAbstractWebView}.
 * <p/>
 * Having this implementation of {@link dagger.internal.Binding} removes the need for performing
 * reflection when {@link dagger.ObjectGraph#inject(Object)} is called.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    /**
     * Each field holds the linked binding for one dependency. All six are assigned together in
     * attach and read only in injectMembers.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewGestureDetector> _centralGestureDetector;
    private Binding<FolioViewGestureListener> _centralGestureListener;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter() {
        // The null first argument and the "members/" key make this a members-only binding that
        // fills fields of an existing view and never constructs one. The false flag marks it as
        // not a singleton, and the class argument names what requires it.
        super(null, "members/pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
    }

    @Override
    public void attach(final Linker linker) {
        // Each request uses the dependency's fully qualified type name as the key and passes
        // DpsAbstractWebView.class as the requester, so a missing binding is reported against this
        // view. Each cast matches the type named in its key.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", DpsAbstractWebView.class);
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
        _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", DpsAbstractWebView.class);
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.web.WebViewUtils", DpsAbstractWebView.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Only the members-injection set is filled and getBindings is left untouched, since this
        // adapter never creates the view and so has no constructor dependencies.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_centralGestureListener);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    @Override
    public void injectMembers(final DpsAbstractWebView dpsAbstractWebView) {
        // Each get() returns whatever the bound provider supplies, so whether an instance is
        // shared or fresh is decided where the dependency is bound, not here. The call order
        // matches the order of the fields in attach.
        dpsAbstractWebView._signalFactory = _signalFactory.get();
        dpsAbstractWebView._centralGestureDetector = _centralGestureDetector.get();
        dpsAbstractWebView._centralGestureListener = _centralGestureListener.get();
        dpsAbstractWebView._backgroundExecutor = _backgroundExecutor.get();
        dpsAbstractWebView._networkUtils = _networkUtils.get();
        dpsAbstractWebView._webViewUtils = _webViewUtils.get();
    }
}
