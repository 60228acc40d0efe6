/*
 * Gives Dagger a way to build and fill AuthenticationFragment's six @Inject fields. attach() must
 * run before anything else: it requests one binding per field type from the linker,
 * getDependencies() reports those bindings so they are linked too, and injectMembers() assigns
 * each binding's get() result to its field. get() makes a new fragment and injects it in one step.
 */
package pl.evdedex.kuchnia.google.play.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

/**
 * AuthenticationFragment Injector Adapter to be used by Dagger to inject dependencies.
 * 
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment>
        implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
    private Binding<LibraryModel> _libraryModel;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    public AuthenticationFragment$$InjectAdapter() {
        // False means not singleton, so each get() yields a separate fragment.
        super("pl.evdedex.kuchnia.google.play.auth.AuthenticationFragment", "members/pl.evdedex.kuchnia.google.play.auth.AuthenticationFragment", false, AuthenticationFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Bindings are looked up by fully qualified type name, with AuthenticationFragment named
        // as the requester; the fields stay null until this runs.
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", AuthenticationFragment.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", AuthenticationFragment.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", AuthenticationFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", AuthenticationFragment.class);
        
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
        // Listing all six bindings as dependencies lets the linker resolve them alongside this one
        // before injection.
        dependentBindings.add(_libraryModel);
        dependentBindings.add(_authenticationHandlerFactory);
        dependentBindings.add(_authProgressDialogFactory);
        dependentBindings.add(_networkUtils);
        dependentBindings.add(_settingsService);
        dependentBindings.add(_externalIntentHandler);
    }

    @Override
    public AuthenticationFragment get() {
        // The fragment is injected before it is returned, so callers get it with every field set.
        AuthenticationFragment result = new AuthenticationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationFragment object) {
        // Direct assignment requires the target fields to be non-private, which is why
        // AuthenticationFragment declares them without an access modifier.
        object._libraryModel = _libraryModel.get();
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._settingsService = _settingsService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }
}
