package pl.evdedex.kuchnia.google.play.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<BackgroundExecutor>} implementation which creates instances
 * through the injectable constructor.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key. The true flag
    // marks the binding as a singleton, which matches the annotation on the class.
    super("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", "members/pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public BackgroundExecutor get() {
    // The constructor takes no dependencies, so nothing needs to be resolved before the instance
    // is built.
    BackgroundExecutor result = new BackgroundExecutor();
    return result;
  }
}
