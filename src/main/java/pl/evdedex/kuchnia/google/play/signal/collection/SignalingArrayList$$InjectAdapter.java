package pl.evdedex.kuchnia.google.play.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding that knows how to inject members into and construct instances of its type. Use {@code
 * Binding#attach} to link it to a map of type keys to bindings, and {@link #inject} to inject
 * fields and methods. Use {@link Binding#get} to create new instances.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  /**
   * The last argument, false, marks this binding as not a singleton, so each get() builds a new
   * list.
   */
  public SignalingArrayList$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.signal.collection.SignalingArrayList<E>", "members/pl.evdedex.kuchnia.google.play.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  /**
   * Return the requested type.
   */
  @Override
  public SignalingArrayList get() {
    // Relies on the static factory being injected already; raw type because a generic parameter
    // cannot be bound here.
    return new SignalingArrayList();
  }

}
