package pl.evdedex.kuchnia.google.play.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ViewFactory>} implementation which creates instances
 * through the injectable constructor.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    // The string keys name the class, and true marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory", "members/pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public ViewFactory get() {
    // The instance is built through the no-argument injectable constructor.
    ViewFactory result = new ViewFactory();
    return result;
  }
}
