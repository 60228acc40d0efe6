/*
 * A Dagger 1 binding that can both construct FolioOpenController and fill its injected
 * SettingsService field. It is registered under the type's key as a singleton, so the graph keeps
 * the instance that get returns.
 */
package pl.evdedex.kuchnia.google.play.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;

public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController> {
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the class's @Singleton
    // annotation.
    super("pl.evdedex.kuchnia.google.play.library.FolioOpenController", "members/pl.evdedex.kuchnia.google.play.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    // The object is built with the no-argument constructor, so _settingsService is only set after
    // injectMembers runs.
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    // The link-time binding is read here, so attach must have been called before any injection.
    object._settingsService = _settingsService.get();
  }
}
