/*
 * Dagger binding for SettingsFragment. attach looks up the bindings of its three dependencies by
 * key, getDependencies reports them as members-injection dependencies, and get builds a fragment
 * with its no-argument constructor and then fills the fields through injectMembers.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment>
{
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public SettingsFragment$$InjectAdapter()
    {
        // Provider key, members-injection key, a singleton flag set to false, and the class used
        // in error messages.
        super("pl.evdedex.kuchnia.google.play.library.settings.SettingsFragment",
            "members/pl.evdedex.kuchnia.google.play.library.settings.SettingsFragment",
            false, SettingsFragment.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Keys are fully qualified class names and must match the keys the object graph binds;
        // SettingsFragment is named as the requirer for diagnostics.
        _settingsService = (Binding<SettingsService>)linker.requestBinding(
            "pl.evdedex.kuchnia.google.play.configuration.SettingsService", SettingsFragment.class);
        _storageUtils = (Binding<StorageUtils>)linker.requestBinding(
            "pl.evdedex.kuchnia.google.play.utils.StorageUtils", SettingsFragment.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding(
            "pl.evdedex.kuchnia.google.play.utils.FileUtils", SettingsFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Everything goes into the members set because construction takes no arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public SettingsFragment get()
    {
        SettingsFragment injectedFragment = new SettingsFragment();
        injectMembers(injectedFragment);
        return injectedFragment;
    }

    @Override
    public void injectMembers(SettingsFragment settingsFragment)
    {
        // Writes the package-private @Inject fields directly, which is why this adapter sits in
        // the fragment's package.
        settingsFragment._settingsService = _settingsService.get();
        settingsFragment._storageUtils = _storageUtils.get();
        settingsFragment._fileUtils = _fileUtils.get();
    }
}
