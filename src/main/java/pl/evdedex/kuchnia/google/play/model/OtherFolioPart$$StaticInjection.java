/*
 * Sets OtherFolioPart's static PersistenceManager. attach looks up the binding, and inject copies
 * its instance into the field, which OtherFolioPart.getDao needs before it can create the DAO.
 */
package pl.evdedex.kuchnia.google.play.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;

public final class OtherFolioPart$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", OtherFolioPart.class);
  }

  @Override
  public void inject() {
    OtherFolioPart._persistenceManager = _persistenceManager.get();
  }
}
