package pl.evdedex.kuchnia.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A binding that knows how to inject members into and construct instances of its type. Use {@code
 * Binding#attach} to link it to a map of type keys to bindings, and {@link #inject} to inject
 * fields and methods. Use {@link Binding#get} to create new instances.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.utils.AlertUtils", "members/pl.evdedex.kuchnia.google.play.utils.AlertUtils", true, AlertUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.PreferencesService", AlertUtils.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", AlertUtils.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", AlertUtils.class);
  }

  /**
   * Used internally obtain dependencies for an instance of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field dependencies go in the member bindings set, because they are set after construction.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Return the requested type.
   */
  @Override
  public AlertUtils get() {
    // The no-argument constructor leaves the fields null until injectMembers fills them.
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
