/*
 * Supplies the injection graph with ViewControllerFactory instances and fills their three injected
 * fields. The linker calls attach to resolve the signal factory, folio view utilities and settings
 * service by fully qualified key strings, and getDependencies reports them. get builds a factory
 * with the empty constructor and passes it to injectMembers, which copies each binding's value
 * into the package-visible fields.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.folioview.controller.ViewControllerFactory Dependency Injection}
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {

    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<SettingsService> _settingsService;

    public ViewControllerFactory$$InjectAdapter() {
        // The first key provides the instance and the "members/" key serves member injection. The
        // true flag marks the binding as a singleton, matching the class annotation.
        super(
                "pl.evdedex.kuchnia.google.play.folioview.controller.ViewControllerFactory",
                "members/pl.evdedex.kuchnia.google.play.folioview.controller.ViewControllerFactory",
                true,
                ViewControllerFactory.class
        );
    }

    @Override
    public void attach(Linker linker) {
        // Each key must equal the dependency's fully qualified class name, and
        // ViewControllerFactory is recorded as the class requiring it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", ViewControllerFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", ViewControllerFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set and none into getBindings, since the constructor takes
        // no arguments.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public ViewControllerFactory get() {
        ViewControllerFactory viewControllerFactory = new ViewControllerFactory();
        injectMembers(viewControllerFactory);
        return viewControllerFactory;
    }

    @Override
    public void injectMembers(ViewControllerFactory object) {
        // Relies on attach having run first; before that, these binding fields are still null.
        object._signalFactory = _signalFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._settingsService = _settingsService.get();
    }

}
