/*
 * Fills FolioArchive's static persistence-manager field: attach resolves its binding, and inject,
 * which must run after attach, stores the instance that FolioArchive.getDao later uses to create
 * its DAO.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;

public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override public void inject() {
    // Writes a static field, so every FolioArchive shares this one manager.
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
