package pl.evdedex.kuchnia.google.play.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<StreamFactory>} implementation which creates instances
 * through the injectable constructor.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    // The keys use the qualified class name, and the true flag marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory", "members/pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public StreamFactory get() {
    // The constructor has no parameters, so no bindings need to be attached.
    StreamFactory result = new StreamFactory();
    return result;
  }
}
