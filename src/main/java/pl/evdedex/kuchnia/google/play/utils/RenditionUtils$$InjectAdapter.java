/*
 * Supplies RenditionUtils instances to a Dagger object graph. attach asks the linker for the
 * bindings of the three collaborators, and getDependencies reports them as members-injection
 * dependencies. injectMembers copies each binding's value into the matching field of the instance,
 * and get builds a new instance and injects it. attach must therefore run before get or
 * injectMembers, or the binding fields are still null.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils>
    implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // Passes the provide key, the members key prefixed with "members/", and true, which registers
    // the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.utils.RenditionUtils", "members/pl.evdedex.kuchnia.google.play.utils.RenditionUtils", true, RenditionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override
  public void injectMembers(RenditionUtils instance) {
    // Each get() asks the binding for its value, so the field holds whatever that binding provides
    // at injection time.
    instance._deviceUtils = _deviceUtils.get();
    instance._libraryModel = _libraryModel.get();
    instance._folioDescriptorUtils = _folioDescriptorUtils.get();
  }

  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

}
