/*
 * Dagger members-injection binding for FullscreenCustomVideoControls. It fills the DeviceUtils
 * field declared on the subclass itself. Then it hands the same object to the CustomVideoControls
 * members binding, so the inherited injected fields are set as well. attach must link both
 * bindings before injectMembers runs. getDependencies lists both of them, so the graph can check
 * them as well.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

@SuppressWarnings("ALL")
public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CustomVideoControls> supertype;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.FullscreenCustomVideoControls", NOT_SINGLETON, FullscreenCustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", FullscreenCustomVideoControls.class);
    // The "members/" key asks for the parent class's members injector rather than a provider.
    supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FullscreenCustomVideoControls object) {
    object._deviceUtils = _deviceUtils.get();
    // The subclass field is set first, then the parent's fields.
    supertype.injectMembers(object);
  }
}
