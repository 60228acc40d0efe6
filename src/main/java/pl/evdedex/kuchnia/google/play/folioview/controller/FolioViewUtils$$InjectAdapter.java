/*
 * Dagger binding that supplies FolioViewUtils: the constructor registers its provider key, members
 * key and singleton flag, and get() builds a new instance with the no-argument constructor.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {

	public FolioViewUtils$$InjectAdapter() {
		super("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", "members/pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", true,
				FolioViewUtils.class);
	}

	@Override
	public FolioViewUtils get() {
		return new FolioViewUtils();
	}

}
