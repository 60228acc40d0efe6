/*
 * Dagger binding that creates FolioDescriptorUtils and sets its _libraryModel field from the
 * LibraryModel binding. attach must run before get or injectMembers, as it obtains that binding;
 * getDependencies reports it as a member-injection dependency, not a constructor one.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.FolioDescriptorUtils", "members/pl.evdedex.kuchnia.google.play.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    // Construction takes no arguments, so the field is filled only here; reading _libraryModel
    // before this finds it null.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }
}
