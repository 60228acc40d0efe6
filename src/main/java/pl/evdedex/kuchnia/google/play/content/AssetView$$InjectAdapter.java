package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.MembersInjector} implementation which injects the
 * {@code javax.inject.Inject} annotated fields of {@code AssetView}.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  /**
   * Bindings resolved by attach; they are null until the linker has run attach.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  /** Constructs an unlinked {@link dagger.internal.Binding}.  */
  public AssetView$$InjectAdapter() {
    super(null, "members/pl.evdedex.kuchnia.google.play.content.AssetView", false, pl.evdedex.kuchnia.google.play.content.AssetView.class);
  }

  /** Links injection dependencies, which are accessible from the provided Linker.  */
  @Override public void attach(Linker linker) {
    // The keys are fully qualified class names and must match what the object graph provides.
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", pl.evdedex.kuchnia.google.play.content.AssetView.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MemoryManager", pl.evdedex.kuchnia.google.play.content.AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.BitmapUtils", pl.evdedex.kuchnia.google.play.content.AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", pl.evdedex.kuchnia.google.play.content.AssetView.class);
  }

  /** Adds the dependencies of this binding to the given set.  */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /** Injects the {@code javax.inject.Inject} annotated fields in the given instance. */
  @Override public void injectMembers(pl.evdedex.kuchnia.google.play.content.AssetView object) {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
