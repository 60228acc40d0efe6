/*
 * Single operation that starts a sign-in from a username and password and returns a SignIn.
 */
package pl.evdedex.kuchnia.google.play.auth;

import pl.evdedex.kuchnia.google.play.library.operation.SignIn;

public interface ISignInHandler {
    SignIn signIn(String username, String password);
}
