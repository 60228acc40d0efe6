/*
 * Supplies NetworkUtils to Dagger as a singleton. The linker first calls attach to look up
 * bindings for the signal factory, connectivity manager and application, getDependencies then
 * reports them so the graph can be checked, and get builds the object from their current values.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.utils.NetworkUtils}'s constructor.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
    implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super(
        "pl.evdedex.kuchnia.google.play.utils.NetworkUtils",
        "members/pl.evdedex.kuchnia.google.play.utils.NetworkUtils",
        true, // singleton
        NetworkUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names, and NetworkUtils.class is recorded as the requester of
    // each binding.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override public NetworkUtils get() {
    // Arguments follow the constructor's order; calling get before attach would hit null bindings.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }
}
