/*
 * Dagger binding that builds NativeLibraryFragment and fills its injected fields. The constructor
 * registers the binding under the fragment's class-name key and a "members/"-prefixed key. attach
 * resolves one binding per injected field through the linker, and getDependencies reports all of
 * them as members-injection dependencies. get and injectMembers then copy a value from each
 * binding into the fragment. attach must run before the other three, because every binding field
 * stays null until it does; the adapter lives in the fragment's package so it can write the
 * fragment's package-private fields directly.
 */
package pl.evdedex.kuchnia.google.play;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<NativeLibraryFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor {@code NativeLibraryFragment()}
 * <li>Injecting the fields of
 * {@code pl.evdedex.kuchnia.google.play.NativeLibraryFragment}.
 * </ul>
 * @see NativeLibraryFragment
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
        implements
                Provider<NativeLibraryFragment>, MembersInjector<NativeLibraryFragment> {
    // Fields to be injected
    private Binding<pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory> _cachingStrategyFactory;
    private Binding<pl.evdedex.kuchnia.google.play.library.model.LibraryModel> _libraryModel;
    private Binding<pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel> _libraryViewModel;
    private Binding<pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler> _externalIntentHandler;
    private Binding<pl.evdedex.kuchnia.google.play.utils.DeviceUtils> _deviceUtils;
    private Binding<pl.evdedex.kuchnia.google.play.configuration.SettingsService> _settingsService;
    private Binding<pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider> _previewProvider;
    private Binding<pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider> _authenticationProvider;
    private Binding<pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor> _executor;
    private Binding<pl.evdedex.kuchnia.google.play.utils.NetworkUtils> _networkUtils;
    private Binding<pl.evdedex.kuchnia.google.play.image.BitmapFactory> _bitmapFactory;
    private Binding<pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils> _threadUtils;
    private Binding<pl.evdedex.kuchnia.google.play.utils.PreferencesService> _preferencesService;
    private Binding<pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils> _trackerServiceUtils;
    private Binding<pl.evdedex.kuchnia.google.play.utils.AlertUtils> _alertUtils;

    /**
     * The first key is what get() provides and the second is the members-injection key.
     * NOT_SINGLETON means every get() builds a new fragment instead of caching one.
     */
    public NativeLibraryFragment$$InjectAdapter() {
        super(
                "pl.evdedex.kuchnia.google.play.NativeLibraryFragment",
                "members/pl.evdedex.kuchnia.google.play.NativeLibraryFragment",
                NOT_SINGLETON,
                NativeLibraryFragment.class);
    }

    /**
     * The casts are unchecked because requestBinding returns an untyped Binding, hence the
     * suppressed warning.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified class name with no qualifier, and
        // NativeLibraryFragment.class is passed as the class requiring it.
        _cachingStrategyFactory = (Binding<pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.library.PreviewCachingStrategyFactory",
                NativeLibraryFragment.class);
        _libraryModel = (Binding<pl.evdedex.kuchnia.google.play.library.model.LibraryModel>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.library.model.LibraryModel",
                NativeLibraryFragment.class);
        _libraryViewModel = (Binding<pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel",
                NativeLibraryFragment.class);
        _externalIntentHandler = (Binding<pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler",
                NativeLibraryFragment.class);
        _deviceUtils = (Binding<pl.evdedex.kuchnia.google.play.utils.DeviceUtils>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.DeviceUtils",
                NativeLibraryFragment.class);
        _settingsService = (Binding<pl.evdedex.kuchnia.google.play.configuration.SettingsService>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.configuration.SettingsService",
                NativeLibraryFragment.class);
        _purchasingServiceFactory = (Binding<pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory",
                NativeLibraryFragment.class);
        _previewProvider = (Binding<pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider",
                NativeLibraryFragment.class);
        _authenticationProvider = (Binding<pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider",
                NativeLibraryFragment.class);
        _executor = (Binding<pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor",
                NativeLibraryFragment.class);
        _networkUtils = (Binding<pl.evdedex.kuchnia.google.play.utils.NetworkUtils>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.NetworkUtils",
                NativeLibraryFragment.class);
        _bitmapFactory = (Binding<pl.evdedex.kuchnia.google.play.image.BitmapFactory>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.image.BitmapFactory",
                NativeLibraryFragment.class);
        _threadUtils = (Binding<pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils",
                NativeLibraryFragment.class);
        _preferencesService = (Binding<pl.evdedex.kuchnia.google.play.utils.PreferencesService>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.PreferencesService",
                NativeLibraryFragment.class);
        _trackerServiceUtils = (Binding<pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils",
                NativeLibraryFragment.class);
        _alertUtils = (Binding<pl.evdedex.kuchnia.google.play.utils.AlertUtils>) linker.requestBinding(
                "pl.evdedex.kuchnia.google.play.utils.AlertUtils",
                NativeLibraryFragment.class);
    }

    /**
     * getBindings stays empty because the fragment's constructor takes no arguments. All sixteen
     * field bindings are reported as members-injection dependencies, so the linker resolves each
     * one before injection.
     */
    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_cachingStrategyFactory);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_libraryViewModel);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_previewProvider);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_trackerServiceUtils);
        injectMembersBindings.add(_alertUtils);
    }

    /**
     * Builds the fragment with its no-argument constructor and then assigns every field through
     * injectMembers before returning it.
     */
    @Override
    public NativeLibraryFragment get() {
        NativeLibraryFragment result = new NativeLibraryFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Each get() returns whatever the bound type's scope yields: a fresh object for an unscoped
     * binding, or the shared one for a singleton. Nothing is cached here. The assignments do not
     * depend on each other, so their order is free.
     */
    @Override
    public void injectMembers(NativeLibraryFragment object) {
        object._cachingStrategyFactory = _cachingStrategyFactory.get();
        object._libraryModel = _libraryModel.get();
        object._libraryViewModel = _libraryViewModel.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._previewProvider = _previewProvider.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._executor = _executor.get();
        object._networkUtils = _networkUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._threadUtils = _threadUtils.get();
        object._preferencesService = _preferencesService.get();
        object._trackerServiceUtils = _trackerServiceUtils.get();
        object._alertUtils = _alertUtils.get();
    }

}
