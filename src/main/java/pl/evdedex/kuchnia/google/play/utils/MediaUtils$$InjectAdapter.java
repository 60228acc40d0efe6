/*
 * Supplies MediaUtils to Dagger as a singleton binding; with no injected dependencies, get simply
 * calls the no-argument constructor, which fetches the audio service itself.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.utils.MediaUtils}'s constructor.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
    implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    super(
        "pl.evdedex.kuchnia.google.play.utils.MediaUtils",
        "members/pl.evdedex.kuchnia.google.play.utils.MediaUtils",
        true, // singleton
        MediaUtils.class);
  }

  @Override public MediaUtils get() {
    return new MediaUtils();
  }
}
