/*
 * Dagger binding for DpsWebViewClient that both constructs it and fills its two injected fields.
 * attach must run first: it asks the linker for the NetworkUtils and NavigationController
 * bindings. getDependencies then reports those bindings, and injectMembers reads them. get builds
 * a fresh client and injects it.
 */
package pl.evdedex.kuchnia.google.play.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<NavigationController> _navigationController;

  public DpsWebViewClient$$InjectAdapter() {
    // The false argument means not a singleton, so each get returns a new client.
    super("pl.evdedex.kuchnia.google.play.webview.DpsWebViewClient", "members/pl.evdedex.kuchnia.google.play.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", DpsWebViewClient.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController", DpsWebViewClient.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> applicationBindings) {
    // Reporting both bindings lets the graph link and check them before any injection.
    applicationBindings.add(_networkUtils);
    applicationBindings.add(_navigationController);
  }

  @Override
  public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    // Relies on attach having run, since the binding fields are set only there.
    object._networkUtils = _networkUtils.get();
    object._navigationController = _navigationController.get();
  }
}
