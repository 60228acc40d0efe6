/*
 * Dagger binding that supplies SignalFactory through its no-argument constructor; it declares no
 * dependencies and no member injection, and sets the singleton flag to true.
 */
package pl.evdedex.kuchnia.google.play.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

    public SignalFactory$$InjectAdapter() {
        super("pl.evdedex.kuchnia.google.play.signal.SignalFactory", "members/pl.evdedex.kuchnia.google.play.signal.SignalFactory", true, SignalFactory.class);
    }

    @Override
    public SignalFactory get() {
        return new SignalFactory();
    }

}
