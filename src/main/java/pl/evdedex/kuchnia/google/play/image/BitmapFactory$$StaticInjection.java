/*
 * Fills the static DeviceUtils field of BitmapFactory: attach requests its binding from the
 * linker, and inject then stores that binding's value in the field all BitmapFactory instances
 * share.
 */
package pl.evdedex.kuchnia.google.play.image;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

/**
 * Injects the static fields of {@link BitmapFactory}.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    // Depends on attach having run first, since _deviceUtils is null until then.
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
