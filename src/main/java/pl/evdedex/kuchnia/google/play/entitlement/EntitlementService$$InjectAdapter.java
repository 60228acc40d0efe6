/*
 * Builds EntitlementService instances and fills their injected fields for Dagger. attach looks up
 * nine bindings from the linker by fully qualified type name. getDependencies reports the three
 * constructor bindings separately from the six field bindings. get calls the constructor with the
 * three constructor bindings and then runs injectMembers on the new object. attach must run before
 * get or injectMembers, because every binding field stays null until then.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<EntitlementService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor of {@link EntitlementService}.</li>
 * <li>Injecting annotated fields declared in the type's class hierarchy.</li>
 * </ul>
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * These three constructor bindings are passed to the EntitlementService constructor in this
   * order: signal factory, background executor, shared preferences factory.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SharedPreferencesFactory> parameter_sharedPrefsFactory;
  /**
   * These six field bindings fill package-visible fields of EntitlementService only after its
   * constructor has returned.
   */
  private Binding<HttpUtils> field__httpUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<EntitlementXmlParser> field__xmlParser;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<DirectEntitlementService> field__directEntitlementService;
  private Binding<LoggingService> field__loggingService;

  public EntitlementService$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", "members/pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", true, EntitlementService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name and names
    // EntitlementService.class as the type requiring it.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", EntitlementService.class);
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    parameter_sharedPrefsFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", EntitlementService.class);
    field__httpUtils = (Binding<HttpUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.HttpUtils", EntitlementService.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", EntitlementService.class);
    field__xmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.EntitlementXmlParser", EntitlementService.class);
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", EntitlementService.class);
    field__directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.DirectEntitlementService", EntitlementService.class);
    field__loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.logging.LoggingService", EntitlementService.class);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies go into
    // injectMembersBindings, so Dagger's dependency checks see both sets.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_sharedPrefsFactory);
    injectMembersBindings.add(field__httpUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__xmlParser);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__directEntitlementService);
    injectMembersBindings.add(field__loggingService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<EntitlementService>}.
   */
  @Override public EntitlementService get() {
    // The constructor sees only its three arguments, because the injected fields are still null at
    // this point. This holds for the background seeding task it schedules, which reads only the
    // shared preferences factory.
    EntitlementService result = new EntitlementService(parameter_signalFactory.get(), parameter_backgroundExecutor.get(), parameter_sharedPrefsFactory.get());
    // Fields are filled before the instance is returned, so callers never get an object with null
    // collaborators such as _httpUtils or _xmlParser.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<EntitlementService>}.
   */
  @Override public void injectMembers(EntitlementService object) {
    // Each field takes its binding's current value, and no assignment depends on another, so the
    // order of these lines does not matter.
    object._httpUtils = field__httpUtils.get();
    object._settingsService = field__settingsService.get();
    object._xmlParser = field__xmlParser.get();
    object._deviceUtils = field__deviceUtils.get();
    object._directEntitlementService = field__directEntitlementService.get();
    object._loggingService = field__loggingService.get();
  }
}
