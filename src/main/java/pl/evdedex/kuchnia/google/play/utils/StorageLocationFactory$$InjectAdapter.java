/*
 * Supplies StorageLocationFactory to a Dagger graph as a singleton binding with no injected
 * members; get just calls the no-argument constructor.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
    implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.StorageLocationFactory", "members/pl.evdedex.kuchnia.google.play.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    return new StorageLocationFactory();
  }

}
