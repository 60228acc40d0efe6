/*
 * Dagger binding that builds the singleton OperationFactory and fills its application graph field.
 * The linker calls attach first to resolve the ObjectGraph binding. get then constructs the
 * factory and runs injectMembers, so the field is set before the instance is handed out.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The true flag makes this a singleton binding, matching the class's @Singleton annotation.
    super("pl.evdedex.kuchnia.google.play.library.operation.OperationFactory", "members/pl.evdedex.kuchnia.google.play.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The graph is listed as a members dependency rather than a get dependency because it is
    // injected into a field, not passed to the constructor.
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}
