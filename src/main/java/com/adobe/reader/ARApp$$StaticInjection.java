/*
 * Links ARApp's two static injection points to a Dagger Linker and then fills them. attach asks
 * for the DeviceUtils and BitmapPool bindings by fully qualified type name, with ARApp as the
 * requester, and keeps them. inject copies each binding's resolved instance into ARApp's static
 * fields, so attach must run first.
 */
package com.adobe.reader;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.image.BitmapPool;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    // The key string must match the injected type's qualified name, or the linker cannot find the
    // binding.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapPool", ARApp.class);
  }

  @Override
  public void inject() {
    // get() resolves the instance when inject runs, so ARApp's fields stay null until then.
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
