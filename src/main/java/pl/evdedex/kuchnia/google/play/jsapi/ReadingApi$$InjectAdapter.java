/*
 * Dagger binding that provides the singleton ReadingApi, constructing it with the FolioViewModel
 * and then injecting the members it inherits from FolioApiService.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;

public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.jsapi.ReadingApi", "members/pl.evdedex.kuchnia.google.play.jsapi.ReadingApi", true, ReadingApi.class);
  }

  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", ReadingApi.class);
    // Requested by FolioApiService's members key, so it injects the inherited fields and does not
    // provide a second instance.
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // FolioViewModel is a construction dependency, hence in the get set; the inherited-members
    // binding is needed only for injectMembers.
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    // Members are injected right after construction, so the returned instance has its inherited
    // fields set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }

}
