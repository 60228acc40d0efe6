/*
 * Builds LibraryViewModel instances for the dependency graph and fills their injected fields.
 * attach looks up one binding per dependency through the Linker. getDependencies reports the two
 * constructor arguments apart from the five field dependencies. get calls the two-argument
 * constructor and then injectMembers. attach must run first, because every binding field stays
 * null until it does and get or injectMembers would fail.
 */
package pl.evdedex.kuchnia.google.play.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.operation.OperationManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.RenditionUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@code LibraryViewModel} used to create instances of the type through its
 * {@code @Inject} constructor and inject its non-static fields.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
        implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel>
{
    /**
     * These two bindings supply the constructor arguments. The five below supply fields that are
     * set after construction.
     */
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<LibraryModel> parameterLibraryModelBinding;

    // Injected fields
    private Binding<LibraryModel> fieldLibraryModelBinding;
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<RenditionUtils> renditionUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<OperationManager> operationManagerBinding;

    public LibraryViewModel$$InjectAdapter()
    {
        // The arguments are the provide key, the members-injection key, true to mark the binding
        // as a singleton, and the class that requires it.
        super("pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel", "members/pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel", true, LibraryViewModel.class);
    }

    @Override
    public void attach(Linker linker)
    {
        signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", LibraryViewModel.class);
        parameterLibraryModelBinding = (Binding<LibraryModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", LibraryViewModel.class);
        // This is the same key as the constructor's LibraryModel argument, looked up a second time
        // so that the field has its own binding reference.
        fieldLibraryModelBinding = (Binding<LibraryModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.model.LibraryModel", LibraryViewModel.class);
        executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
        renditionUtilsBinding = (Binding<RenditionUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.RenditionUtils", LibraryViewModel.class);
        settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", LibraryViewModel.class);
        operationManagerBinding = (Binding<OperationManager>)linker.requestBinding("pl.evdedex.kuchnia.google.play.library.operation.OperationManager", LibraryViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Constructor arguments are listed as get-dependencies, and field bindings as
        // members-injection dependencies, so the graph can validate each kind separately.
        getBindings.add(signalFactoryBinding);
        getBindings.add(parameterLibraryModelBinding);
        injectMembersBindings.add(fieldLibraryModelBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(renditionUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
        injectMembersBindings.add(operationManagerBinding);
    }

    @Override
    public LibraryViewModel get()
    {
        // The constructor runs before any field is assigned here, so a value the constructor gives
        // these fields is replaced by injectMembers.
        LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), parameterLibraryModelBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryViewModel object)
    {
        // The fields are package-private, which is why the adapter can write them directly without
        // reflection.
        object._libraryModel = fieldLibraryModelBinding.get();
        object._executor = executorBinding.get();
        object._renditionUtils = renditionUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
        object._operationManager = operationManagerBinding.get();
    }
}
