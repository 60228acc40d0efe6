package pl.evdedex.kuchnia.google.play.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates AuthProgressDialog instances.
 */
@Singleton
public class AuthProgressDialogFactory {

    /**
     * Required default constructor for Dagger injection. 
     */
    @Inject
    public AuthProgressDialogFactory() {}

    /**
     * Creates a new AuthProgressDialog
     *
     * @return      new AuthProgressDialog
     */
    public AuthProgressDialog createAuthProgressDialog() {
        // Every call creates a new dialog. The caller must call setAuthFragment on it before
        // showing it.
        return new AuthProgressDialog();
    }
}
