/*
 * Dagger static injection for FolioViewUtils. attach() must run first to resolve the DeviceUtils
 * binding through the linker, and inject() then writes the resolved instance into the class's
 * static field, which every FolioViewUtils instance shares.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {

	private Binding<DeviceUtils> _deviceUtils;

	@Override public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", FolioViewUtils.class);	
	}

	@Override public void inject() {
		// Calling this before attach() would dereference a null binding.
		FolioViewUtils._deviceUtils = _deviceUtils.get();
	}

}
