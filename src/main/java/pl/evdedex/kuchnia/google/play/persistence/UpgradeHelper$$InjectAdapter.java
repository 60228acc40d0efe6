/*
 * Supplies UpgradeHelper instances to the Dagger 1 object graph. It builds each one with the
 * no-argument constructor and then writes its four injected fields. The linker first calls attach
 * to resolve a binding for each dependency type, and getDependencies reports those bindings to the
 * graph. Only then do get and injectMembers read values from them, so attach must run before
 * either.
 */
package pl.evdedex.kuchnia.google.play.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A binding to inject <code>UpgradeHelper</code>.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
        implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {

    /**
     * Set only in attach; until then get and injectMembers would throw a NullPointerException on
     * these bindings.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public UpgradeHelper$$InjectAdapter() {
        // The two keys name the provision entry and the members-injection entry; the true flag
        // marks the binding as a singleton, matching the class annotation.
        super("pl.evdedex.kuchnia.google.play.persistence.UpgradeHelper", "members/pl.evdedex.kuchnia.google.play.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    @Override
    public void attach(final Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory", UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> injectableBindings, final Set<Binding<?>> dependencies) {
        dependencies.add(_sharedPreferencesFactory);
        dependencies.add(_entitlementService);
        dependencies.add(_fileUtils);
        dependencies.add(_backgroundExecutor);
    }

    @Override
    public UpgradeHelper get() {
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final UpgradeHelper object) {
        // Writes straight into package-private fields, which works only because this adapter sits
        // in the same package as UpgradeHelper.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
