/*
 * Dagger binding that builds LocalSettingsReader by passing the Android Context binding, resolved
 * in attach, to its constructor, so attach must run before get.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code pl.evdedex.kuchnia.google.play.configuration.LocalSettingsReader}.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The true argument marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.configuration.LocalSettingsReader", "members/pl.evdedex.kuchnia.google.play.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor dependency, so it goes in the get set rather than the
    // members-injection set.
    getBindings.add(context);
  }
  @Override
  public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }
}
