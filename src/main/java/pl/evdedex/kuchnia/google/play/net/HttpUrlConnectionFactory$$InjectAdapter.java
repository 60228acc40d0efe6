/*
 * Dagger binding that supplies HttpUrlConnectionFactory instances through the no-argument
 * constructor; it has no members to inject.
 */
package pl.evdedex.kuchnia.google.play.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Guice-style dependency getter/setter.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding singleton, and the class
    // as the requiring object.
    super("pl.evdedex.kuchnia.google.play.net.HttpUrlConnectionFactory", "members/pl.evdedex.kuchnia.google.play.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }

}
