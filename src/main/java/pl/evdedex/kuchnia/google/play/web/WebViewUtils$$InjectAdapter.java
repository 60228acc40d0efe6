/*
 * Dagger binding that supplies WebViewUtils; with no dependencies, get just calls the no-argument
 * constructor.
 */
package pl.evdedex.kuchnia.google.play.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.web.WebViewUtils", "members/pl.evdedex.kuchnia.google.play.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }
}
