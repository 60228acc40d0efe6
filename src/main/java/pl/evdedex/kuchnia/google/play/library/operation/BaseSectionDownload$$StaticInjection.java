/*
 * Fills the static PersistenceManager field of BaseSectionDownload: attach looks up the binding by
 * its type name, and inject then copies the bound value into the class-wide field, so attach must
 * run first and every instance shares the value.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;

/**
 * A {@code dagger.internal.StaticInjection} implementation for {@code pl.evdedex.kuchnia.google.play.library.operation.BaseSectionDownload}.
 */
public final class BaseSectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", BaseSectionDownload.class);
  }

  @Override public void inject() {
    BaseSectionDownload._persistenceManager = _persistenceManager.get();
  }
}
