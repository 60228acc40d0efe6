/*
 * Dagger members injector for DpsWebViewGestureListener; it only fills fields of an instance built
 * elsewhere. attach looks up the TrackerService binding and the members binding of the
 * SimpleOnGestureListener superclass. injectMembers sets the tracker field, then delegates to the
 * superclass binding so inherited injected fields are filled too.
 */
package pl.evdedex.kuchnia.google.play.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;

public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // The null provide key means this binding injects existing instances but never creates them.
    super(null, "members/pl.evdedex.kuchnia.google.play.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", DpsWebViewGestureListener.class);
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> applicationBindings) {
    applicationBindings.add(_trackerService);
    applicationBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    // Superclass members are injected after this class's own field.
    supertype.injectMembers(object);
  }
}
