/*
 * Supplies SignOut instances to a Dagger object graph. It builds each one with its no-argument
 * constructor, then fills its six injected fields from bindings the linker resolves. Finally it
 * passes the object to the binding for Operation's members so the superclass fields are filled
 * too. attach must run before get or injectMembers, because until then every binding field is null
 * and injection would fail.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

/**
 * A {@code Binding<pl.evdedex.kuchnia.google.play.library.operation.SignOut >}
 * implementation which satisfies dependencies of
 * pl.evdedex.kuchnia.google.play.library.operation.SignOut instances created by the
 * {@link dagger.ObjectGraph} into which it has been installed.
 */
public final class SignOut$$InjectAdapter
    extends Binding<SignOut>
    implements MembersInjector<SignOut>, Provider<SignOut> {

  private Binding<pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider> _authenticationProvider;
  private Binding<pl.evdedex.kuchnia.google.play.entitlement.EntitlementService> _entitlementService;
  private Binding<pl.evdedex.kuchnia.google.play.library.model.LibraryModel> _libraryModel;
  private Binding<pl.evdedex.kuchnia.google.play.utils.NetworkUtils> _networkUtils;
  private Binding<pl.evdedex.kuchnia.google.play.persistence.PersistenceManager> _persistenceManager;
  private Binding<pl.evdedex.kuchnia.google.play.configuration.SettingsService> _settingsService;
  private Binding<Operation > supertype;

  public SignOut$$InjectAdapter() {
    // The first key is the one callers request to obtain a SignOut, and the second is the key for
    // members-only injection. false marks the binding as not a singleton, so each get() builds a
    // fresh SignOut.
    super("pl.evdedex.kuchnia.google.play.library.operation.SignOut", "members/pl.evdedex.kuchnia.google.play.library.operation.SignOut", false, pl.evdedex.kuchnia.google.play.library.operation.SignOut.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<pl.evdedex.kuchnia.google.play.entitlement.EntitlementService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<pl.evdedex.kuchnia.google.play.library.model.LibraryModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<pl.evdedex.kuchnia.google.play.utils.NetworkUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<pl.evdedex.kuchnia.google.play.persistence.PersistenceManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<pl.evdedex.kuchnia.google.play.configuration.SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", SignOut.class);
    // Requests Operation's members-only key, not its provider key, so the fields Operation itself
    // declares are injected by that class's own binding instead of being repeated here.
    supertype = (Binding<Operation >) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", SignOut.class,
        false, true);
  }

  /**
   * All seven bindings are reported as members-injection dependencies and none as get
   * dependencies, because SignOut takes nothing through its constructor and every dependency is
   * assigned to a field after construction.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SignOut get() {
    // Builds the object first and injects afterwards, so the injected fields are still unset while
    // the SignOut constructor runs.
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOut object) {
    // The subclass fields are assigned before the supertype binding runs. Each get() returns
    // whatever the dependency's own binding provides, whether a shared or a new instance.
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    supertype.injectMembers(object);
  }

}
