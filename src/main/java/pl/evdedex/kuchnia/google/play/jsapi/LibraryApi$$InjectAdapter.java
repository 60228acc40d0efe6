/*
 * Dagger binding that provides the singleton LibraryApi by constructing it with a LibraryModel,
 * and that injects the members it inherits from FolioApiService.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.jsapi.LibraryApi", "members/pl.evdedex.kuchnia.google.play.jsapi.LibraryApi", true, LibraryApi.class);
  }

  @Override
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // LibraryModel is needed to construct the instance, so it goes in the get set; the inherited
    // members are injected only afterwards.
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    // Construction comes first, then members, since FolioApiService's fields are set only through
    // injectMembers.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
