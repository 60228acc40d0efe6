/*
 * Dagger binding for the singleton PersistenceUtils, which has no dependencies and so no attach
 * step; get just calls the no-argument constructor.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.library.operation.PersistenceUtils", "members/pl.evdedex.kuchnia.google.play.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override
  public PersistenceUtils get() {
    return new PersistenceUtils();
  }

}
