/*
 * Fills the static PersistenceManager field of BaseFolioDownload: attach looks the binding up by
 * type name, and inject, which must come after attach, assigns the resolved instance.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", BaseFolioDownload.class);
	}

	@Override
	public void inject() {
		BaseFolioDownload._persistenceManager = _persistenceManager.get();
	}
}
