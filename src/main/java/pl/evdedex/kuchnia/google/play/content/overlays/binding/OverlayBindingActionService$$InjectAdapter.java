/*
 * Wires Dagger's injection of OverlayBindingActionService: attach resolves the BackgroundExecutor
 * and ActivityLifecycleService bindings, get builds the service with the executor and then sets
 * its lifecycle-service field. attach must run before get or injectMembers, since both read the
 * bindings it stores.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding} of dependencies.
 *
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    // Passes the provider key, the members key, true to mark the binding as a singleton (matching
    // the class's @Singleton), and the class that requires it.
    super("pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService", "members/pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Looked up by fully qualified type name; the second argument names the class that needs the
    // binding.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembers, Set<Binding<?>> injectFields) {
    // The executor goes in the first set because it is a constructor argument.
    injectMembers.add(executorBinding);
    // The lifecycle service goes in the second set because it is set on a field after
    // construction.
    injectFields.add(activityLifecycleServiceBinding);
  }

  @Override
  public OverlayBindingActionService get() {
    // Construct first, then inject the field; the constructor also injects itself through the
    // application graph, so the field is assigned again here.
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject dependencies.
   */
  @Override
  public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }

}
