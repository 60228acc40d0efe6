/*
 * Dagger binding for PurchasingServiceFactory: it builds the factory with its no-argument
 * constructor and then fills the settings and logging fields from two linked bindings. attach must
 * run before get or injectMembers, because both binding fields stay null until then and their get
 * calls would fail. getDependencies reports both bindings as field dependencies so the graph can
 * link and check them.
 */
package pl.evdedex.kuchnia.google.play.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;

@SuppressWarnings("all")
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
    private Binding<LoggingService> _loggingService;
    private Binding<SettingsService> _settingsService;

    public PurchasingServiceFactory$$InjectAdapter() {
        // Passes the provide key, the members key, the singleton flag set to true and the class
        // that requires the binding.
        super("pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory", "members/pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<pl.evdedex.kuchnia.google.play.configuration.SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", PurchasingServiceFactory.class);
        _loggingService = (Binding<pl.evdedex.kuchnia.google.play.logging.LoggingService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.logging.LoggingService", PurchasingServiceFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
        injectMembersFieldBindings.add(_settingsService);
        injectMembersFieldBindings.add(_loggingService);
    }

    @Override
    public PurchasingServiceFactory get() {
        // Construction and field injection are separate steps, so the factory is complete only
        // after injectMembers has set both fields.
        PurchasingServiceFactory result = new PurchasingServiceFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PurchasingServiceFactory object) {
        object._settingsService = _settingsService.get();
        object._loggingService = _loggingService.get();
    }

}
