/*
 * Singleton factory where each call builds a new AuthenticationHandler from the given fragment and
 * sign-in handler plus the field-injected LibraryModel, which is set only after the constructor
 * runs.
 */
package pl.evdedex.kuchnia.google.play.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;

@Singleton
public class AuthenticationHandlerFactory {
    @Inject public AuthenticationHandlerFactory() {}

    @Inject
    LibraryModel _libraryModel;

    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment, ISignInHandler handler) {
        return new AuthenticationHandler(fragment, _libraryModel, handler);
    }
}
