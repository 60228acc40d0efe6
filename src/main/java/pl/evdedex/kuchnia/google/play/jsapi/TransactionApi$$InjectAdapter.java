/*
 * Wires TransactionApi into the Dagger 1 object graph. The linker first calls attach, which
 * resolves one binding per injected field plus the members binding of JsApiService.
 * getDependencies then reports those bindings. get builds an instance with the no-argument
 * constructor and fills its fields through injectMembers. The bindings stay null until attach has
 * run, so get and injectMembers depend on that call order.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.library.operation.OperationManager;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A Binding representing a type that has member injections.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<OperationManager> _operationManager;
  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    // The first key names the type for provision and the second, with the members/ prefix, names
    // it for field injection; the true flag marks the binding as a singleton, matching the
    // @Singleton on TransactionApi.
    super("pl.evdedex.kuchnia.google.play.jsapi.TransactionApi", "members/pl.evdedex.kuchnia.google.play.jsapi.TransactionApi", true, TransactionApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // Requests only the members binding of the superclass, so the injected fields of JsApiService
    // are filled on this same object instead of a second instance being built.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed as a member injection and none as a constructor dependency,
    // because TransactionApi is created through its empty constructor.
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransactionApi object) {
    // Fields declared on TransactionApi are set first and the superclass members last; each value
    // comes from the binding resolved in attach.
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }

}
