/*
 * Supplies PreferencesService to Dagger as a singleton whose only dependency is the shared
 * preferences factory.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.utils.PreferencesService}'s constructor.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService>
    implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super(
        "pl.evdedex.kuchnia.google.play.utils.PreferencesService",
        "members/pl.evdedex.kuchnia.google.play.utils.PreferencesService",
        true, // singleton
        PreferencesService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Resolves the factory binding by its class name during linking, with PreferencesService
    // recorded as the requester.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reporting the factory here lets the graph be checked for it before get runs.
    getBindings.add(sharedPreferencesFactory);
  }

  @Override public PreferencesService get() {
    // Passes the factory itself; the service defers asking it for preferences until first use.
    return new PreferencesService(sharedPreferencesFactory.get());
  }
}
