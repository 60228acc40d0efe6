/*
 * Dagger members-injection binding for TocListView that resolves three dependencies, the view
 * model, navigation controller and FolioViewUtils, through the Linker in attach and copies each
 * into the matching package-private field in injectMembers. getDependencies reports all three as
 * member bindings. attach must run before injectMembers, since the binding fields stay null until
 * then.
 */
package pl.evdedex.kuchnia.google.play.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;

/**
 * An adapter for TocListView members
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView>
    implements MembersInjector<TocListView> {
  /** The view model */
  private Binding<FolioViewModel> _viewModel;
  /** A controller for navigating folio articles */
  private Binding<NavigationController> _navController;
  /** FolioViewUtils */
  private Binding<FolioViewUtils> _folioViewUtils;

  /**
   * Constructor for TocListView$$InjectAdapter instances
   */
  public TocListView$$InjectAdapter() {
    super(null, "members/pl.evdedex.kuchnia.google.play.folioview.toc.TocListView", false,
        TocListView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(final Linker linker) {
    // Each key is a fully qualified class name, and TocListView.class is passed as the type that
    // requires it.
    _viewModel = (Binding<FolioViewModel>)linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>)linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(final TocListView object) {
    // Each get() call asks the resolved binding for an instance; the three assignments do not
    // depend on each other's order.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
