/*
 * Dagger binding that creates HttpUtils and sets its _httpFactory field from the
 * HttpUrlConnectionFactory binding. attach must run before get or injectMembers, since both depend
 * on the binding it looks up; getDependencies lists it for member injection.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.net.HttpUrlConnectionFactory;

public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.HttpUtils", "members/pl.evdedex.kuchnia.google.play.utils.HttpUtils", true, HttpUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpFactory);
  }

  @Override public HttpUtils get() {
    // The constructor does nothing, so the connection factory is null until injectMembers assigns
    // it.
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }
}
