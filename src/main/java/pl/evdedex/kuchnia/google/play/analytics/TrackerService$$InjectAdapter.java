/*
 * Dagger binding that both builds TrackerService and fills its injected fields. attach asks the
 * linker to resolve one binding per dependency by its type-name key, and it must run before get or
 * injectMembers, which read those bindings. getDependencies reports the two constructor bindings
 * apart from the six field bindings. get constructs the service with the two constructor values,
 * then injects the fields. PreferencesService and SignalFactory are each requested twice, once for
 * the constructor and once for the field of the same type.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;

/**
 * Dagger injection adapter for class {@link TrackerService}
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements Provider<TrackerService>, MembersInjector<TrackerService> {
    private Binding<PreferencesService> preferenceServiceParam;
    private Binding<SignalFactory> signalFactoryParam;
    private Binding<SettingsService> settingsService;
    private Binding<SignalFactory> signalFactoryField;
    private Binding<OmnitureTracker> defaultTracker;
    private Binding<DeviceUtils> deviceUtils;
    private Binding<NetworkUtils> networkUtils;
    private Binding<PreferencesService> preferenceServiceField;

    /** Constructor for class injector {@link TrackerService}. */
    public TrackerService$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, a singleton flag set to
        // true, and the class requesting the bindings.
        super("pl.evdedex.kuchnia.google.play.analytics.TrackerService", "members/pl.evdedex.kuchnia.google.play.analytics.TrackerService", true, TrackerService.class);
    }

    /** Attaches the bindings required to inject the appropriate instance of this class . */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The two constructor bindings are resolved first; each key is the fully qualified class
        // name and must match the name the providing module binds.
        preferenceServiceParam = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.PreferencesService", TrackerService.class);
        signalFactoryParam = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", TrackerService.class);
        settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", TrackerService.class);
        signalFactoryField = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", TrackerService.class);
        defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.OmnitureTracker", TrackerService.class);
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", TrackerService.class);
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", TrackerService.class);
        preferenceServiceField = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.PreferencesService", TrackerService.class);
    }

    /** Collects the constructor and member injection bindings of this class. */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor bindings go into the get set, since get needs them to create the instance;
        // the rest go into the members set, since only injectMembers uses them.
        getBindings.add(preferenceServiceParam);
        getBindings.add(signalFactoryParam);
        injectMembersBindings.add(settingsService);
        injectMembersBindings.add(signalFactoryField);
        injectMembersBindings.add(defaultTracker);
        injectMembersBindings.add(deviceUtils);
        injectMembersBindings.add(networkUtils);
        injectMembersBindings.add(preferenceServiceField);
    }

    @Override
    public TrackerService get() {
        // The fields are still null while the constructor runs, so the constructor can use only
        // its two parameters.
        TrackerService result = new TrackerService(preferenceServiceParam.get(), signalFactoryParam.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TrackerService object) {
        // Each field is assigned only after construction, so the assignments to _preferenceService
        // and _signalFactory replace the values the constructor already stored.
        object._settingsService = settingsService.get();
        object._signalFactory = signalFactoryField.get();
        object._defaultTracker = defaultTracker.get();
        object._deviceUtils = deviceUtils.get();
        object._networkUtils = networkUtils.get();
        object._preferenceService = preferenceServiceField.get();
    }
}
