package pl.evdedex.kuchnia.google.play.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding that knows how to inject members into and construct instances of its type. Use {@code
 * Binding#attach} to link it to a map of type keys to bindings, and {@link #inject} to inject
 * fields and methods. Use {@link Binding#get} to create new instances.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  /**
   * The third argument, false, means each get() returns a new map rather than a shared one.
   */
  public SignalingHashMap$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap<K, V>", "members/pl.evdedex.kuchnia.google.play.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  /**
   * Return the requested type.
   */
  @Override
  public SignalingHashMap get() {
    // Needs the static factory injected first, or the constructor fails.
    return new SignalingHashMap();
  }

}
