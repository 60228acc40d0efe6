/*
 * Contract for signing in with a username, a password and a two-factor value, signing out, and
 * signalling changes in authentication state.
 */
package pl.evdedex.kuchnia.google.play.auth;

import pl.evdedex.kuchnia.google.play.signal.Signal;

public interface AuthenticationProvider {
    boolean authenticate(String username, String password, String twoFactor) throws Exception;
    void logout();
    Signal<Boolean> getAuthenticationChangedSignal();
    boolean isAuthenticated();
}
