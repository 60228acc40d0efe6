/*
 * Dagger members binding that fills the one field injected directly on WebOverlayView and then
 * hands the same object to the DpsAbstractWebView members binding. attach must run before
 * injectMembers, because it resolves both bindings through the Linker. getDependencies reports
 * both bindings as members-injection dependencies. injectMembers sets the factory field first and
 * then lets the superclass binding inject its own fields.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory;
import pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only injects fields into an
    // existing object and does not construct one; false marks it as not a singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    supertype = (Binding<DpsAbstractWebView>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // Superclass fields are injected after this class's field.
    supertype.injectMembers(object);
  }

}
