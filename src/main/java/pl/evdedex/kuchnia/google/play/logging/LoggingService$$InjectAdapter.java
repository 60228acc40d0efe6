/*
 * Dagger binding that builds the LoggingService singleton and fills its four injected fields. The
 * linker first calls attach to resolve one binding per dependency by key, then reads
 * getDependencies while checking the graph. Only after that may get or injectMembers be called.
 * The true flag passed to the superclass marks the binding as a singleton, in line with @Singleton
 * on LoggingService, so the graph shares one instance. get creates that instance with the
 * no-argument constructor and then sets every field through injectMembers.
 */
package pl.evdedex.kuchnia.google.play.logging;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Binding for injection of the LoggingService singleton.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
        implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The first key provides the service; the "members/" key serves field-only injection of an
    // existing LoggingService.
    super("pl.evdedex.kuchnia.google.play.logging.LoggingService", "members/pl.evdedex.kuchnia.google.play.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Used internally to get dependencies for the different injection bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set and none into getBindings, because LoggingService's @Inject
    // constructor has no parameters.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a fully injected instance of LoggingService.
   */
  @Override
  public LoggingService get() {
    // The new instance has null fields until injectMembers runs on the next line.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link javax.inject.Inject} annotated fields in the given instance, satisfying its
   * dependencies.
   */
  @Override
  public void injectMembers(LoggingService object) {
    // Each field takes whatever its binding returns, so singleton dependencies such as the
    // executor are shared with the rest of the graph.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
