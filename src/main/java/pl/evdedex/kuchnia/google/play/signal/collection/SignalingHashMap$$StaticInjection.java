/*
 * Fills SignalingHashMap's static signal factory from the dependency graph. attach asks the linker
 * for the SignalFactory binding, and inject later copies that binding's instance into the static
 * field, so attach must run before inject.
 */
package pl.evdedex.kuchnia.google.play.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Injects static fields for {@code SignalingHashMap}. Call {@link #inject} to inject fields.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override
  public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
