/*
 * Turns folio overlay model objects into view objects for one article and orientation.
 * contentForOverlay chooses a builder by the overlay's runtime type and passes each view the
 * shared services it needs from the injected fields. Image overlays may be wrapped in a crossfade
 * of thumbnail, fullscreen and viewport views, and hyperlinks are rewritten as button overlays
 * with a click binding. Multi-state views receive this factory and call back into createStateView
 * to build their states. Because the class is a singleton filled by field injection, none of these
 * methods should be called before injection completes.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.RendererFactory;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ButtonOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HyperlinkOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ImageOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ImagePanOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ImageSequenceOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.MultiStateOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OpenLinkAction;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.ScrollableFrameOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.WebviewOverlay;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.folioview.model.VideoOverlayViewModel;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

@Singleton
public class OverlayFactory {
	/**
	 * Set by field injection after construction. Until then, every builder would pass null
	 * services to the views it creates.
	 */
	@Inject RendererFactory					_rendererFactory;
	@Inject FolioViewUtils					_folioViewUtils;
	@Inject BitmapFactory					_bitmapFactory;
	@Inject PdfManager						_pdfManager;
	@Inject FolioViewModel 					_folioViewModel;
	@Inject ThreadUtils						_threadUtils;
	@Inject SignalFactory					_signalFactory;
	@Inject ActivityLifecycleService		_activityLifecycleService;
	@Inject OverlayBindingActionService 	_bindingService;
	@Inject BitmapUtils						_bitmapUtils;
	@Inject BackgroundExecutor 				_executor;
	@Inject MediaPlaybackManager			_mediaManager;
	@Inject MediaUtils						_mediaUtils;

	public OverlayFactory() {
		super();
	}

	/**
	 * Returns null for any overlay type not listed here, so callers must handle null. The
	 * instanceof checks run in order and stop at the first match. If one model class extends
	 * another, the subclass must be tested before its parent, and moving a branch can change which
	 * view is built.
	 */
	public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore ds, Orientation orientation) {
		IOverlayView result;

		if (overlay instanceof ImageOverlay) {
			ImageOverlay hotspot = (ImageOverlay)overlay;
			result = contentForImageOverlay(context, article, hotspot, orientation);
		}

		else if (overlay instanceof HyperlinkOverlay) {
			HyperlinkOverlay link = (HyperlinkOverlay)overlay;
			result = contentForHyperlinkOverlay(context, article, link, ds, orientation);
		}

		else if (overlay instanceof MultiStateOverlay) {
			MultiStateOverlay hotspot = (MultiStateOverlay)overlay;
			result = contentForContainerOverlay(context, article, hotspot, ds, orientation);
		}

		else if (overlay instanceof ButtonOverlay) {
			ButtonOverlay button = (ButtonOverlay)overlay;
			result = contentForButtonOverlay(context, article, button, ds, orientation);
		}

		else if (overlay instanceof WebviewOverlay) {
			WebviewOverlay webview = (WebviewOverlay)overlay;
			result = new WebOverlayView(context, article, webview, ds, _activityLifecycleService, _signalFactory);
		}

		else if (overlay instanceof VideoOverlay) {
			// Video views are built from the view model FolioViewModel holds for this overlay and
			// article, not from the overlay itself. The cast requires that model to be a
			// VideoOverlayViewModel.
			VideoOverlayViewModel viewModel = (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article);
			result = new VideoOverlayView(context, article, viewModel, orientation, _bindingService, _activityLifecycleService, _signalFactory);
		}

		else if (overlay instanceof ScrollableFrameOverlay) {
			ScrollableFrameOverlay scrollableOverlay = (ScrollableFrameOverlay)overlay;
			result = new ScrollableFrameOverlayView(context, article, scrollableOverlay, orientation, _signalFactory);
		}

		else if (overlay instanceof ImageSequenceOverlay) {
			ImageSequenceOverlay sequenceOverlay = (ImageSequenceOverlay)overlay;
			result = new ImageSequenceOverlayView(article, sequenceOverlay, context, orientation, _bitmapUtils, _activityLifecycleService);
		}

		else if (overlay instanceof ImagePanOverlay) {
			ImagePanOverlay overlayAsset = (ImagePanOverlay)overlay;
			result = new ImagePanOverlayView(context, article, overlayAsset, orientation, _signalFactory);
		}

		else if (overlay instanceof AudioOverlay) {
			AudioOverlay audioOverlay = (AudioOverlay) overlay;
			result = new AudioOverlayView(context, article, audioOverlay, orientation, _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
		}
		
		else {
			result = null;
		}

		return result;
	}

	/**
	 * Orientation selects both the asset and its PDF thumbnail, and any orientation other than
	 * PORTRAIT uses the landscape pair. Returns null after logging a warning when that orientation
	 * has no asset.
	 */
	private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation) {
		IOverlayView result;

		Asset asset, thumbnailAsset;

		if (orientation == Orientation.PORTRAIT) {
			asset = overlay.portraitAsset;
			thumbnailAsset = overlay.portraitPdfThumbnail;
		} else {
			asset = overlay.landscapeAsset;
			thumbnailAsset = overlay.landscapePdfThumbnail;
		}

		if (asset == null) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
			result = null;
		}
		else {
			// PDF assets get their fullscreen and viewport renderers from rendererForPdfAsset and
			// pass false as the last ImageOverlayView argument, while raster assets use
			// rendererForAsset and pass true.
			boolean isPdf = (asset instanceof PdfAsset);

			ImageOverlayView thumbnailView;
			if (thumbnailAsset != null) {
				// For non-PDF assets the thumbnail view uses the main asset's renderer.
				thumbnailView = new ImageOverlayView(context, article, overlay, thumbnailAsset, orientation,
						isPdf ? _rendererFactory.rendererForAsset(article, thumbnailAsset) : _rendererFactory.rendererForAsset(article, asset),
						LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isPdf);
			} else {
				thumbnailView = null;
			}

			ImageOverlayView fullscreenView;
			// The fullscreen view is always built and loads under the OVERLAY content type. The
			// thumbnail uses OVERLAY_BACKGROUND and the viewport uses OVERLAY_VIEWPORT.
			fullscreenView = new ImageOverlayView(context, article, overlay, asset, orientation,
					isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, false) : _rendererFactory.rendererForAsset(article, asset),
					LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdf);

			ImageOverlayView viewportView;
			if (isPdf) {
				// Only PDF assets get a viewport view. It uses the same rendererForPdfAsset call
				// as the fullscreen view, but with its last flag set to true.
				viewportView = new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isPdf);
			} else {
				viewportView = null;
			}

			// With a single view there is nothing to crossfade, so the fullscreen view is returned
			// directly. For example, a raster asset with no thumbnail leaves thumbnailView and
			// viewportView null and yields the plain fullscreen view. A PDF asset always has a
			// viewport, so it is always wrapped, with 200 passed as the crossfade's last argument.
			if (viewportView != null || thumbnailView != null) {
				result = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailView, fullscreenView, viewportView, _signalFactory, article, overlay, 200);
			}
			else {
				result = fullscreenView;
			}

			// The automation description goes on the outermost returned view, which is the
			// crossfade wrapper when one was built.
			if (overlay.contentDescriptionForAutomation != null) {
				result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
			}
		}

		return result;
	}

	/**
	 * Returns null when the link has no bounds for the current orientation. Otherwise the link is
	 * copied into a new ButtonOverlay with the same id and both orientations' bounds. A click then
	 * runs an OpenLinkAction built from the link's uri, confirmation flag and open-in-application
	 * flag.
	 */
	private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay link, IOverlayDataStore ds, Orientation orientation) {
		ButtonOverlayView result;

		Rect bounds;

		if (orientation == Orientation.PORTRAIT) {
			bounds = link.portraitBounds;
		} else {
			bounds = link.landscapeBounds;
		}

		if (bounds == null) {
			result = null;
		} else {
			ButtonOverlay buttonOverlay = new ButtonOverlay(link.id);

			buttonOverlay.portraitBounds = link.portraitBounds;
			buttonOverlay.landscapeBounds = link.landscapeBounds;

			buttonOverlay.contentDescriptionForAutomation = link.contentDescriptionForAutomation;

			OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			binding.action = new OpenLinkAction(link.uri, link.requestNavigationConfirmation, link.openInApplication);
			buttonOverlay.bindings.add(binding);

			if (link.upStateAssetUri != null) {
				// State images are sized from the current orientation's bounds, and one asset
				// fills both orientation slots. For example, portrait bounds from 0,0 to 300,100
				// give a 300 by 100 Dimension that is also used for landscape.
				RasterAsset asset = new RasterAsset(link.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));

				buttonOverlay.portraitNormalAsset = asset;
				buttonOverlay.landscapeNormalAsset = asset;
			}

			if (link.downStateAssetUri != null) {
				RasterAsset asset = new RasterAsset(link.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));

				buttonOverlay.portraitDownAsset = asset;
				buttonOverlay.landscapeDownAsset = asset;
			}

			// The synthesized button goes through the same builder as a real ButtonOverlay, so it
			// gets identical rendering and binding handling.
			result = contentForButtonOverlay(context, article, buttonOverlay, ds, orientation);
			// The button shares the hyperlink's id, so the ButtonOverlayView's own tracking is disabled.
			result.getTracker().setOwnTrackingEnabled(false);
		}

		return result;
	}

	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore ds, Orientation orientation) {
		return new ButtonOverlayView(article, overlay, ds, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}

	private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore ds, Orientation orientation) {
		// Passes this factory so the multi-state view can build its states through
		// createStateView, and gives each view its own new slideshow task factory.
		return new MultiStateOverlayView(article, overlay, ds, context, orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
	}

	StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore ds, Orientation orientation, OverlayTracker tracker) {
		// Each state receives the tracker it is given, along with this factory again.
		return new StateView(context, article, state, ds, orientation, this, _folioViewUtils, _threadUtils, tracker, _signalFactory);
	}

	RemoteViews getViewForAudioNotification() {
		// Takes the package name from the application context rather than from a caller's context,
		// so no Context argument is needed.
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), 2130903054);
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
		// Returns a new builder on every call, so nothing is shared between notifications.
		return new NotificationCompat.Builder(context);
	}
}
