/*
 * Dagger binding that fills HtmlAssetView's injected fields and then passes the same object to the
 * DpsAbstractWebView binding, so inherited fields are injected too. attach resolves four bindings
 * through the linker, and getDependencies reports all four as member dependencies so the linker
 * can check them. injectMembers reads each binding and assigns its value. attach must run before
 * injectMembers, since every binding field starts null.
 */
package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;
import pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView;

/**
 * A binding for members of <code>HtmlAssetView</code>.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView>
{
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * Members-only binding for the superclass, used to inject the fields declared there.
     */
    private Binding<DpsAbstractWebView> supertype;

    public HtmlAssetView$$InjectAdapter()
    {
      super(null, "members/pl.evdedex.kuchnia.google.play.content.HtmlAssetView", false,
          HtmlAssetView.class);
    }

    @Override
    public void attach(Linker linker)
    {
      _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding(
          "pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory",
          HtmlAssetView.class);
      _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
          "pl.evdedex.kuchnia.google.play.utils.NetworkUtils",
          HtmlAssetView.class);
      _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
          "pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils",
          HtmlAssetView.class);
      // false means the superclass need not have injected fields; true marks this as a library
      // binding request.
      supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
          "members/pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView",
          HtmlAssetView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      injectMembersBindings.add(_contentLifecycleDelegateFactory);
      injectMembersBindings.add(_networkUtils);
      injectMembersBindings.add(_threadUtils);
      injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlAssetView object)
    {
      object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
      object._networkUtils = _networkUtils.get();
      object._threadUtils = _threadUtils.get();
      // Delegates to the superclass binding so fields declared in DpsAbstractWebView are filled on
      // this same instance.
      supertype.injectMembers(object);
    }

}
