/*
 * A Dagger 1 binding that injects HtmlLibraryView's WebViewUtils and ExternalIntentHandler fields.
 * It has only a members key and no provider, so the view is built from layout and then injected
 * explicitly.
 */
package pl.evdedex.kuchnia.google.play.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    // No provide key, and not a singleton. This adapter only does members injection.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Both bindings are resolved at link time. injectMembers reads them, so attach must have run
    // first.
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Both are listed as injection dependencies so the graph links them before this binding is
    // used.
    injectBindings.add(_webViewUtils);
    injectBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    // Each get call goes through the linked binding, so scope rules for each type decide whether
    // the instance is shared.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
