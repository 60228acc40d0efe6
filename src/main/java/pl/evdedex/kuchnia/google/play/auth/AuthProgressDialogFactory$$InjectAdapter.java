/*
 * Lets Dagger create AuthProgressDialogFactory: the constructor registers its binding keys, and
 * get() just calls the no-argument constructor, as the factory has no injected fields.
 */
package pl.evdedex.kuchnia.google.play.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * AuthProgressDialogFactory Injector Adapter to be used by Dagger to inject dependencies.
 *
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
        implements Provider<AuthProgressDialogFactory> {
    public AuthProgressDialogFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on the factory.
        super("pl.evdedex.kuchnia.google.play.auth.AuthProgressDialogFactory", "members/pl.evdedex.kuchnia.google.play.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
    }

    @Override
    public AuthProgressDialogFactory get() {
        return new AuthProgressDialogFactory();
    }
}
