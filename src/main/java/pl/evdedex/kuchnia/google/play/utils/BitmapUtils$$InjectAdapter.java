/*
 * Dagger binding that lets the object graph create BitmapUtils. The constructor registers the
 * provider key, the members key and the singleton flag. get just calls the no-argument
 * constructor, because BitmapUtils has no injected fields.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapUtils>} implementation which provides instances of {@code BitmapUtils}.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
    implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.BitmapUtils", "members/pl.evdedex.kuchnia.google.play.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }

}
