/*
 * Dagger static injection that fills MuPdfLibrary's static bitmap pool field.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.image.BitmapPool;

/**
 * Guice-style static dependency getter/setter.
 */
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    // attach must run before inject, because inject reads the binding requested here.
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override
  public void inject() {
    // Writes a static field, so every MuPdfLibrary shares this pool.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
