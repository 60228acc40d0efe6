/*
 * A Dagger 1 binding that injects EntitlementBannerView's WebViewUtils field. It has only a
 * members key and no provider, so the view is built by the framework and then passed to inject.
 */
package pl.evdedex.kuchnia.google.play.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // No provide key, and not a singleton. The adapter only serves members injection.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Resolved when the graph links. injectMembers depends on this call having run first.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}
