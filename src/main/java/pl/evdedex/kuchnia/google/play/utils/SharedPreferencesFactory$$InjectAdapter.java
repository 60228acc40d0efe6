/*
 * Supplies SharedPreferencesFactory to a Dagger graph as a singleton binding with no injected
 * members, so get only calls the no-argument constructor.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory>
    implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", "members/pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    return new SharedPreferencesFactory();
  }

}
