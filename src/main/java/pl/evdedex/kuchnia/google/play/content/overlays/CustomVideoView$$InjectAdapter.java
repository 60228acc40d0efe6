/*
 * Dagger members-injection binding for CustomVideoView: attach looks up the SignalFactory and
 * MediaUtils bindings, getDependencies reports them, and injectMembers writes them into the view's
 * package-visible fields. attach must run before injectMembers, or the binding fields are still
 * null. CustomVideoView calls inject on the application graph as the first step of its
 * constructor, because it uses both fields right after.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;

@SuppressWarnings("ALL")
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    // The null provide key and the "members/" key register this only for field injection, not for
    // building instances.
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.CustomVideoView", NOT_SINGLETON, CustomVideoView.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", CustomVideoView.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.MediaUtils", CustomVideoView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public void injectMembers(CustomVideoView object) {
    // Both assignments take whatever each linked binding's get returns at the moment of injection.
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
