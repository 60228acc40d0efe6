/*
 * Lets Dagger's runtime fill the six @Inject fields of OverlayActionTasks.OpenLinkActionTask on an
 * object that already exists. attach has to run first, because it asks the Linker for one binding
 * per dependency, keyed by fully qualified type name. getDependencies then reports those six
 * bindings as members-injection dependencies. injectMembers copies each binding's get() result
 * into the matching field of the task.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A {@link Binding} for {@link OverlayActionTasks.OpenLinkActionTask}. Note that this
 * only injects the fields and does not construct instances.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter
    extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  /**
   * Each binding field stays null until attach runs, and injectMembers dereferences all of them,
   * so injection depends on attach having completed.
   */
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The provide key is null and the members key starts with "members/", which matches a binding
    // that only serves field injection; the class literal is the type whose fields get filled.
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The task class is passed as the requiredBy argument, so the linker can attribute this
    // request to OpenLinkActionTask.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to obtain dependencies for members injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left untouched because nothing here is constructor-injected; only the six
    // field dependencies are reported.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Each get() is called at injection time, so whether instances are shared across tasks depends
    // on how those bindings are scoped, not on this adapter.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }
}
