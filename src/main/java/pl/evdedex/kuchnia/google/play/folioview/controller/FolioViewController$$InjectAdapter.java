/*
 * Injects the dependencies of FolioViewController through Dagger's runtime binding model. attach
 * looks up one binding for each dependency, using the dependency's fully qualified type name as
 * the key. getDependencies reports those bindings to the linker as members-injection dependencies.
 * injectMembers then takes an instance from each binding and writes it into the controller's
 * matching package-private field. attach must run before the other two methods, because until it
 * does every binding field is null.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // The "members/" key marks this as a members-only binding. The null provide key and the false
    // singleton flag mean it only fills the fields of an existing controller and never supplies
    // one.
    super(null, "members/pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Every request passes FolioViewController.class as the requesting type. A new @Inject field
    // needs four changes to work: a binding field, a request here, an add in getDependencies and
    // an assignment in injectMembers. Without them the field stays null.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", FolioViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because the adapter
    // passes nothing to a constructor.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  @Override
  public void injectMembers(FolioViewController object) {
    // FolioViewController's constructor reaches this method through the application graph's
    // inject(this). That call happens before the constructor reads _viewFactory or
    // _settingsService. No assignment here depends on another, so their order does not matter.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }

}
