/*
 * Dagger binding that builds the singleton OperationManager through constructor injection. The
 * manager has no injected fields, so this binding implements only Provider and no members
 * injector.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.library.operation.OperationManager", "members/pl.evdedex.kuchnia.google.play.library.operation.OperationManager", true, OperationManager.class);
  }

  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes into getBindings because it is a constructor argument.
    getBindings.add(executor);
  }

  @Override
  public OperationManager get() {
    // Constructing the manager immediately submits its first UUID task to the executor, so attach
    // must have run before this call.
    return new OperationManager(executor.get());
  }

}
