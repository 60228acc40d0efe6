/*
 * Dagger binding that builds StorageSelectorFragment and fills its four injected fields, so the
 * application graph can both create the fragment and inject an existing one. The linker first
 * calls attach to resolve one binding per dependency by its key, then reads getDependencies while
 * checking the graph. Only after that can get or injectMembers run, since they call get() on each
 * resolved binding. The false flag passed to the superclass means the binding is not a singleton,
 * so every get() returns a new fragment.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Binding for field injection of StorageSelectorFragment.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
        implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The first key provides the fragment itself; the "members/" key is the one used when only
    // field injection is asked for, such as the fragment's constructor calling inject(this).
    super("pl.evdedex.kuchnia.google.play.library.settings.StorageSelectorFragment", "members/pl.evdedex.kuchnia.google.play.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the type by its full class name and passes StorageSelectorFragment as the
    // requester, so a missing binding can be reported against this class.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Used internally to get dependencies for the different injection bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into the members set and none into getBindings, because the fragment's
    // constructor takes no arguments and every dependency is a field.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns a fully injected instance of StorageSelectorFragment.
   */
  @Override
  public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    // injectMembers must follow the constructor here, because the fields are only written by
    // injectMembers.
    injectMembers(result);
    return result;
  }

  /**
   * Each field gets whatever its binding returns, so a singleton dependency hands out its one
   * shared instance and any other kind yields a new object per call.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
