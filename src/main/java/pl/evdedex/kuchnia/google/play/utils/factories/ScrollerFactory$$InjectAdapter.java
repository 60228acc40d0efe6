package pl.evdedex.kuchnia.google.play.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ScrollerFactory>} implementation which creates instances
 * through the injectable constructor.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    // The string keys must match the fully qualified class name, which is how lookups resolve.
    // True marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.utils.factories.ScrollerFactory", "members/pl.evdedex.kuchnia.google.play.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public ScrollerFactory get() {
    // No dependencies need to be attached, so the constructor alone builds the instance.
    ScrollerFactory result = new ScrollerFactory();
    return result;
  }
}
