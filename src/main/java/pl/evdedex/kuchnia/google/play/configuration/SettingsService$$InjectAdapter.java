/*
 * Dagger binding that builds SettingsService objects. attach looks up a binding for each of the
 * four constructor dependencies, getDependencies reports those bindings to the object graph, and
 * get builds a new SettingsService from their current values. attach has to run before
 * getDependencies or get, because until then the binding fields are null.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<SettingsService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the dependencies of SettingsService</li>
 * <li>Satisfying the return type of SettingsService.get()</li>
 * </ul>
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {

  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The first key is used to provide SettingsService and the second to inject its members. The
    // true flag is Dagger's singleton flag, which matches the @Singleton annotation on
    // SettingsService.
    super("pl.evdedex.kuchnia.google.play.configuration.SettingsService", "members/pl.evdedex.kuchnia.google.play.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names. SettingsService.class is passed as the requesting
    // type, so a binding that cannot be resolved is reported against it.
    configService = (Binding<ConfigService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>)linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * {@inheritDoc}
   *
   * Contributes this {@code Binding}'s dependencies to {@code getBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies are constructor arguments, so only getBindings is filled and
    // injectMembersBindings is left unchanged.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SettingsService get() {
    // Arguments must stay in the same order as the SettingsService constructor parameters.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
