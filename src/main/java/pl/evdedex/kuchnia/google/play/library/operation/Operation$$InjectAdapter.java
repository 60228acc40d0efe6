/*
 * Creates and fills Operation instances for Dagger's runtime linker. attach resolves the operation
 * manager, signal factory and background executor bindings, and getDependencies reports them as
 * members-injection dependencies. injectMembers copies their values into the fields. Subclass
 * adapters such as LoadPreview$$InjectAdapter reuse injectMembers through their members-only
 * supertype binding. get() builds a plain Operation with the public no-argument constructor and
 * then injects it.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<Operation>} implementation which satisfies
 * JSR-330 injection requirements.
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>,Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  /** Constructs a new uninitialized {@code Operation$$InjectAdapter} instance. */
  public Operation$$InjectAdapter() {
    // Unlike the LoadPreview adapter, this one has a provide key as well as a members key, so it
    // can also serve as a Provider; the false marks it as not a singleton.
    super("pl.evdedex.kuchnia.google.play.library.operation.Operation<T>", "members/pl.evdedex.kuchnia.google.play.library.operation.Operation", false, pl.evdedex.kuchnia.google.play.library.operation.Operation.class);}

  @Override
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationManager", pl.evdedex.kuchnia.google.play.library.operation.Operation.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", pl.evdedex.kuchnia.google.play.library.operation.Operation.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", pl.evdedex.kuchnia.google.play.library.operation.Operation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public pl.evdedex.kuchnia.google.play.library.operation.Operation get() {
    pl.evdedex.kuchnia.google.play.library.operation.Operation result = new pl.evdedex.kuchnia.google.play.library.operation.Operation();
    // get() stops after injection and does not call postConstruct, so the returned Operation's
    // signals stay null until postConstruct is invoked.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(pl.evdedex.kuchnia.google.play.library.operation.Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    // Operation.resume and suspend both hand work to this executor, so it must be set before
    // either is called.
    object._executor = _executor.get();
  }

}
