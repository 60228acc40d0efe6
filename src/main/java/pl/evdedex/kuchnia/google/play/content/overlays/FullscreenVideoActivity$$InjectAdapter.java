/*
 * Dagger binding that supplies FullscreenVideoActivity instances and fills their injected fields.
 * attach must run first: it asks the linker for the FolioViewModel and DeviceUtils bindings and
 * for the members-only binding of DpsActivity. getDependencies then reports all three as
 * member-injection dependencies. injectMembers sets the activity's two fields and then lets the
 * DpsActivity binding fill the inherited ones, and get builds a new activity with the no-argument
 * constructor and injects it the same way.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity>
{
  private Binding<pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter()
  {
    // The provide key is the plain class name and the members key carries the members/ prefix; the
    // false argument marks the binding as not a singleton.
    super("pl.evdedex.kuchnia.google.play.content.overlays.FullscreenVideoActivity", "members/pl.evdedex.kuchnia.google.play.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }
  @Override
  public void attach(Linker linker)
  {
    _folioViewModel = (Binding<pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", FullscreenVideoActivity.class);
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get()
  {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object)
  {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass fields are filled after this class's own fields, through the binding requested
    // with the members/ key.
    supertype.injectMembers(object);
  }

}
