/*
 * Dagger binding that builds ConfigService through its constructor. attach resolves the
 * ConfigXmlParser and HttpUtils bindings, and getDependencies reports both as constructor
 * dependencies. get passes their current values to a new ConfigService, so attach must run before
 * get.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.HttpUtils;

/**
 * A binding for {@code pl.evdedex.kuchnia.google.play.configuration.ConfigService}.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the class's @Singleton.
    super("pl.evdedex.kuchnia.google.play.configuration.ConfigService", "members/pl.evdedex.kuchnia.google.play.configuration.ConfigService", true, ConfigService.class);
  }
  @Override
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>)linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.HttpUtils", ConfigService.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }
  @Override
  public ConfigService get() {
    // No members injection follows, since every dependency arrives through the constructor.
    return new ConfigService(configParser.get(), httpUtils.get());
  }
}
