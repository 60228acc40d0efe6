/*
 * Supplies ContentFactory instances to the dependency graph. attach looks up one binding per
 * injected field by its fully qualified class name. getDependencies reports all of those bindings
 * as member-injection dependencies. get builds a bare instance and fills its fields through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until it does.
 */
package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;

/**
 * A {@code Binding} for {@code pl.evdedex.kuchnia.google.play.content.ContentFactory}.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key is used to provide instances, the second to inject members into existing ones;
    // the true flag marks the binding as a singleton, matching the @Singleton annotation on
    // ContentFactory.
    super("pl.evdedex.kuchnia.google.play.content.ContentFactory", "members/pl.evdedex.kuchnia.google.play.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified name, and ContentFactory.class
    // names the class that requires it.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Used internally to collect dependencies; all bindings needed for
   * member injection are added to injectMembersBindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because the
    // constructor takes no arguments and each dependency arrives through a field.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public ContentFactory get() {
    // The no-argument constructor leaves all seven fields null until injectMembers runs on the
    // next line.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the bound dependencies into the given instance's fields.
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // Each get() asks the linked binding for its value, which may be a shared instance when that
    // binding is a singleton; the fields are filled one by one with no ordering dependency between
    // them.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
