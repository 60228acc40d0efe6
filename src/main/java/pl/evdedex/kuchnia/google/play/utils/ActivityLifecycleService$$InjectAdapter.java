package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * A binding that knows how to inject members into and construct instances of its type. Use {@code
 * Binding#attach} to link it to a map of type keys to bindings, and {@link #inject} to inject
 * fields and methods. Use {@link Binding#get} to create new instances.
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  /**
   * Both bindings are set in attach() and read in get(); get() before attach() fails on null.
   */
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The third argument, true, marks a singleton, matching the @Singleton on the service, so the
    // graph builds one instance.
    super("pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", "members/pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The application comes from the graph; the constructor registers lifecycle callbacks on it.
    app = (Binding<MainApplication>) linker.requestBinding("pl.evdedex.kuchnia.google.play.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", ActivityLifecycleService.class);
  }

  /**
   * Used internally obtain dependencies for an instance of this class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor dependencies, so they go in getBindings rather than the member
    // bindings.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  /**
   * Return the requested type.
   */
  @Override
  public ActivityLifecycleService get() {
    // Constructor injection only; the service has no @Inject fields, so no member injection
    // follows.
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
