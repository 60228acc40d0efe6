/*
 * Dagger member-injection adapter for ImagePanOverlayView: attach looks up one binding per
 * injected field through the Linker, getDependencies reports those bindings so the graph can link
 * them, and injectMembers copies each binding's current value into the matching field. attach must
 * run before injectMembers, since the binding fields stay null until then.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.RendererFactory;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * A {@code Binding<ImagePanOverlayView>} implementation which injects the
 * annotated fields of ImagePanOverlayView.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
    implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // Registered under the "members/" key only, with no provide key and not as a singleton, so it
    // serves field injection rather than construction.
    super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  /**
   * Requests the bindings for the injected fields.
   */
  @Override public void attach(Linker linker) {
    // Each request is keyed by the dependency's class name, and ImagePanOverlayView is passed as
    // the class that needs it.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.content.RendererFactory", ImagePanOverlayView.class);
  }

  /**
   * Adds the bindings needed for member injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set, because they are used only by injectMembers.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  /**
   * Injects the fields of the given ImagePanOverlayView.
   */
  @Override public void injectMembers(ImagePanOverlayView object) {
    // get() is called on every injection, so each view receives whatever instance each binding
    // supplies at that moment.
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
