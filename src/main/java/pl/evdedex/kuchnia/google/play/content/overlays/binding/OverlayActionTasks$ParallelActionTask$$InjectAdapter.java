package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@link Binding} for {@link OverlayActionTasks.ParallelActionTask}. Note that this
 * only injects the fields and does not construct instances.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter
    extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  /**
   * Binding for the single injected field of ParallelActionTask.
   */
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayActionTasks$ParallelActionTask", NOT_SINGLETON, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The key must match the fully qualified name of BackgroundExecutor, or linking fails for this
    // class.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to obtain dependencies for members injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // Must run before run() is called, since runActions uses this executor for every child.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
