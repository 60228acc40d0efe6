/*
 * Performs member injection for BaseSectionDownload through Dagger's runtime binding model. attach
 * asks the Linker for one binding per injected field, keyed by the fully qualified type name, plus
 * a members binding for the Operation superclass. getDependencies reports all six bindings as
 * members-injection dependencies so the graph can be checked, for example for cycles.
 * injectMembers reads each binding and writes the value into the matching package-visible field,
 * then hands off to the superclass binding. attach must run before the other two methods, since
 * they read the fields it fills.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A {@code dagger.MembersInjector} implementation for {@code pl.evdedex.kuchnia.google.play.library.operation.BaseSectionDownload}.
 */
public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload> implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // The null provide key and the members/ key make this a members-only binding that fills fields
    // of an existing object and is not used to construct one.
    super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", BaseSectionDownload.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", BaseSectionDownload.class);
    // The extra false and true arguments let the Operation members binding link even when that
    // class declares no injected members of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", BaseSectionDownload.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    injectMembers.add(_persistenceUtils);
    injectMembers.add(_operationFactory);
    injectMembers.add(_executor);
    injectMembers.add(_signalFactory);
    injectMembers.add(_folioViewModel);
    injectMembers.add(supertype);
  }

  @Override public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioViewModel = _folioViewModel.get();
    // Superclass members are injected after this class's own fields, so both levels of the
    // hierarchy are filled when this returns.
    supertype.injectMembers(object);
  }

}
