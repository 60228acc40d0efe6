/*
 * Supplies OverlayFactory instances to the Dagger object graph and fills their thirteen injected
 * fields. The linker first calls attach, which looks up one binding per dependency by its fully
 * qualified class key. getDependencies then reports those same bindings so the graph can be
 * checked. Later, get or injectMembers reads each binding's value into the matching field. attach
 * must run before any of the other methods, because the binding fields are null until then.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.RendererFactory;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.internal.Binding<OverlayFactory>} implementation
 * that injects the {@code @Inject} annotated fields of {@code OverlayFactory}.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
  /**
   * One binding per injected field of OverlayFactory, each named after the field it fills. All of
   * them stay null until attach runs.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // Registers under two keys: the plain class name for provision and the "members/" prefixed
    // name for members injection. The true flag marks the binding as a singleton, matching the
    // @Singleton annotation on OverlayFactory. The class is passed as the requiring source.
    super("pl.evdedex.kuchnia.google.play.content.overlays.OverlayFactory", "members/pl.evdedex.kuchnia.google.play.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and OverlayFactory.class is given
    // as the requester so an unresolved binding is reported against it. The unchecked cast is
    // needed because requestBinding returns an untyped binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.MediaUtils", OverlayFactory.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All thirteen are reported as members-injection dependencies and none as get dependencies,
    // because OverlayFactory takes no constructor arguments and receives everything through
    // fields.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns the fully-provisioned instance satisfying the contract for
   * {@code Provider<OverlayFactory>}.
   */
  @Override
  public OverlayFactory get() {
    // The no-argument constructor runs first and the fields are filled afterwards, so
    // OverlayFactory must not use its injected fields inside its constructor.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<OverlayFactory>}.
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // Fields are assigned in declaration order, each from its binding's get, so a dependency bound
    // as a singleton yields its shared instance. The fields are package-private on OverlayFactory,
    // which is why this adapter sits in the same package to write them directly.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
