package pl.evdedex.kuchnia.google.play.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ThreadUtils>} implementation which creates instances
 * through the injectable constructor.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    // This registers the provider key and the members key, and marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", "members/pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public ThreadUtils get() {
    // The instance is built directly with the no-argument constructor.
    ThreadUtils result = new ThreadUtils();
    return result;
  }
}
