/*
 * Lets Dagger build and populate LibraryModel. attach looks up a binding for each dependency, and
 * getDependencies reports them. get calls the two-argument constructor and then injectMembers
 * fills the seven injected fields. attach must run before get or injectMembers, because every
 * binding field is null until then. SignalFactory is requested under the same key twice: once for
 * the constructor argument and once for the _signalFactory field.
 */
package pl.evdedex.kuchnia.google.play.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.operation.OperationFactory;
import pl.evdedex.kuchnia.google.play.model.FolioFactory;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.AssetUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.library.model.LibraryModel}
 * that is also a MemberBinder for Dagger.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  /**
   * One binding per LibraryModel field that is assigned after construction, used only by
   * injectMembers.
   */
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  /**
   * Bindings for the two constructor arguments, kept apart from the field bindings because
   * getDependencies reports them in a different set.
   */
  private Binding<AuthenticationProvider> authenticationProviderParam;
  private Binding<SignalFactory> signalFactoryParam;

  public LibraryModel$$InjectAdapter() {
    // The first key provides instances and the second injects members into an existing instance;
    // the true flag marks the binding as a singleton, matching @Singleton on LibraryModel.
    super("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", "members/pl.evdedex.kuchnia.google.play.library.model.LibraryModel", true, LibraryModel.class);
  }

  /**
   * Used internally by Dagger to link the bindings of the injected dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")  // Casts for binding fields 
  public void attach(Linker linker) {
    // Both SignalFactory requests use the same key, so the constructor argument and the
    // _signalFactory field are resolved from that one key.
    signalFactoryParam = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", LibraryModel.class);
    authenticationProviderParam = (Binding<AuthenticationProvider>) linker.requestBinding("pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", LibraryModel.class);
  }

  /**
   * Used internally by Dagger to collect the dependencies of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go in getBindings, which get needs; field dependencies go in
    // injectMembersBindings, which injectMembers needs.
    getBindings.add(signalFactoryParam);
    getBindings.add(authenticationProviderParam);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Used internally by Dagger to get the instance based on the annotated constructor.
   */
  @Override
  public LibraryModel get() {
    // Constructor arguments are resolved first, and the injected fields stay null until
    // injectMembers runs on the next line, so the LibraryModel constructor can rely only on its
    // two parameters.
    LibraryModel result = new LibraryModel(signalFactoryParam.get(), authenticationProviderParam.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally by Dagger to inject all fields and methods from the given object.
   */
  @Override
  public void injectMembers(LibraryModel object) {
		// Each field is filled from its binding in turn; a LibraryModel created elsewhere can be
		// passed here to receive the same seven values without calling the constructor.
		object._persistenceManager = persistenceManagerBinding.get();
		object._operationFactory = operationFactoryBinding.get();
		object._executor = executorBinding.get();
		object._signalFactory = signalFactoryBinding.get();
		object._folioFactory = folioFactoryBinding.get();
		object._assetUtils = assetUtilsBinding.get();
		object._settingsService = settingsServiceBinding.get();
  }
}
