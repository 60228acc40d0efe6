package pl.evdedex.kuchnia.google.play.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * A binding injecting the {@code @Inject} fields of {@link ScrollableFrameOverlayView}.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {

	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<OverlayFactory> _overlayFactory;
	private Binding<ViewFactory> _viewFactory;


	public ScrollableFrameOverlayView$$InjectAdapter() {
		// Key prefixed with "members/" marks a members-only binding; false means it is not a
		// singleton.
		super(null, "members/pl.evdedex.kuchnia.google.play.content.overlays.ScrollableFrameOverlayView", false, pl.evdedex.kuchnia.google.play.content.overlays.ScrollableFrameOverlayView.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependencies.
	 *
	 * @param linker the linker used to install this binding.
	 */
    @Override @SuppressWarnings("unchecked")
	public void attach( Linker linker ) {
		// Bindings are looked up by class-name key, so renaming or moving these types breaks the
		// lookup.
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
		_overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
	}

	/**
	 * Adds this binding's dependencies.
	 *
	 * @param getBindings to collect linked bindings to.
	 *
	 * @param injectMembersBindings to collect linked {@code MembersInjector<T>} bindings to.
	 */
    @Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings ) {
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_overlayFactory);
		injectMembersBindings.add(_folioViewUtils);
	}

	/**
	 * Injects the members of {@code object}.
	 *
	 * @param object the view to inject
	 */
    @Override
	public void injectMembers( final ScrollableFrameOverlayView object ) {
		// Fields are set directly, so they must stay non-private and in the same package.
		object._viewFactory = _viewFactory.get();
		object._overlayFactory = _overlayFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
	}

}
