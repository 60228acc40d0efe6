package pl.evdedex.kuchnia.google.play.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;

/**
 * Binding that provides {@link BitmapFactory} instances and injects their members.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
  /**
   * Each binding supplies one injected field of BitmapFactory and is resolved in attach.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The final true argument marks the binding as a singleton, matching the class annotation.
    super("pl.evdedex.kuchnia.google.play.image.BitmapFactory", "members/pl.evdedex.kuchnia.google.play.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Requests the bindings needed by {@link #get} and {@link #injectMembers}.
   *
   * @param linker the linker to use to link dependent bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified key, so renaming or moving a dependency class
    // requires updating these strings.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * Adds the member bindings to {@code injectMembersBindings}.
   *
   * @param getBindings bindings required by get
   * @param injectMembersBindings bindings required by injectMembers
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled because get uses the no-argument constructor and needs no
    // bindings of its own.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Creates an instance and injects its dependencies.
   *
   * @return a non null value.
   */
  @Override
  public BitmapFactory get() {
    // The constructor also injects through the application graph, so the fields are assigned
    // twice, with the second assignment coming from these bindings.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects {@code object}'s members.
   *
   * @param object the instance whose members should be injected.
   */
  @Override
  public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
