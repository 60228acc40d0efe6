/*
 * Builds a pan-and-zoom overlay. The constructor picks the asset and initial viewport for the
 * orientation and wraps the asset in a content view: an AssetView for raster images, or a
 * crossfade from thumbnail to viewport rendering for PDFs. It places that view in a ScrollView2D,
 * derives scale limits and a starting scroll point from the overlay and asset sizes, and starts
 * hidden. A single tap shows the content and enables gestures. A double tap or losing focus hides
 * it and resets scale and scroll. Lifecycle events and memory or layer queries are forwarded to
 * the content view.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.AssetView;
import pl.evdedex.kuchnia.google.play.content.CrossfadeView;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.content.RendererFactory;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.ImagePanOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

public class ImagePanOverlayView implements IOverlayView {

    private final ImagePanOverlay _overlay;
    private final Article _article;

    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    private final ScrollView2D _scrollView;
    private final int _initialScrollX;
    private final int _initialScrollY;
    private final boolean _scalingEnabled;

    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        // signalFactory is not checked here and is passed on as is.
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }
        // Injection must come first, because _rendererFactory, _viewFactory and _folioViewUtils
        // are used further down in this constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        // Pick the asset and initial viewport for the orientation
        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE) {
            asset = _overlay.landscapeAsset;
            // With no stored viewport, the whole asset is the viewport, e.g. Rect(0, 0, 1000, 800)
            // for a 1000x800 asset.
            initialViewport = _overlay.landscapeInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }
        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (asset instanceof PdfAsset) {
            // Crossfade from the thumbnail to the viewport rendering of the PDF
            AssetView thumbnail = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            // Both views show the same asset, but the full image uses the PDF renderer and the
            // OVERLAY_VIEWPORT priority, while the thumbnail uses the generic renderer.
            AssetView fullImage = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, thumbnail, fullImage, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Lifecycle event callbacks propagate the event to the `_contentView`.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override public void onNear(int pixels, WindowLocation windowLocation) {
                super.onNear(pixels, windowLocation);
                _contentView.getLifecycleDelegate().onNear(pixels, windowLocation);
            }

            @Override public void onFar(int pixels, WindowLocation windowLocation) {
                super.onFar(pixels, windowLocation);
                _contentView.getLifecycleDelegate().onFar(pixels, windowLocation);
            }

            @Override public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override public void onFocus() {
                super.onFocus();
            }

            @Override public void onUnfocus() {
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            @Override public ReadyState getReadyState() {
                return ReadyState.FULL;
            }
        };

        // Initialize the scrollview
        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        // Get the overlay bounds for the current orientation
        Rect overlayRect = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);

        final float overlayWidth = overlayRect.width();
        final float overlayHeight = overlayRect.height();
        // Ratio of asset pixels to overlay pixels, e.g. 1000 / 500 = 2. The float division gives
        // Infinity or NaN for a zero-sized overlay rather than throwing.
        final float contentDpiX = asset.size.width / overlayWidth;
        final float contentDpiY = asset.size.height / overlayHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayRect.width(), contentDpiX, overlayRect.height(), contentDpiY);

        // Set scaling limits. If the full image is larger than the overlay, `minScale` is below 1.0 and scaling
        // is enabled. Otherwise the minimum scale is 1.0 and scaling stays disabled.
        // Both the minimum and the initial scale are capped at 1.0.
        float minScale = Math.min(Math.max(overlayWidth / asset.size.width, overlayHeight / asset.size.height), 1.0f);
        // Worked example: a 500x400 overlay on a 1000x800 asset gives minScale min(max(0.5, 0.5),
        // 1) = 0.5, so scaling is enabled. With the default full-asset viewport, maxScale is also
        // 0.5. A 400x300 asset gives min(max(1.25, 1.33), 1) = 1, so scaling stays off.
        float maxScale = Math.max(Math.max(overlayWidth / initialViewport.width(), overlayHeight / initialViewport.height()), minScale);
        maxScale = Math.min(maxScale, 1.0f);

        // Set up the image view as the content view
        ViewGroup.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(asset.size.width, asset.size.height);
        _scrollView.addView(_contentView.getView(), 0, contentViewParams);
        // Kept in a field so that setOverlayEnabled(true) can restore this value after hiding has
        // forced scaling off.
        _scalingEnabled = minScale != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, 1.0f, maxScale, true);
        _scrollView.setDoubletapEnabled(false); // All doubletaps are handled via a manual override

        // Compute the initial scroll position
        final float anchorX = overlay.anchorPoint.x;
        final float anchorY = overlay.anchorPoint.y;
        // maxScale is at most 1, so the anchor term is zero or negative. Example: left 100,
        // overlay width 500, anchor 0.5 and maxScale 0.5 give 100 + 500 * 0.5 * -0.5 = -25. With
        // maxScale 1, the scroll is just the viewport's left edge.
        _initialScrollX = (int) (initialViewport.left + overlayWidth * anchorX * (maxScale - 1.0f));
        _initialScrollY = (int) (initialViewport.top + overlayHeight * anchorY * (maxScale - 1.0f));

        // Set up the scrollview
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            // Allow for show/hide via tap
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // Returns true only when the tap changed state, so a tap on visible content is not
                // consumed.
                boolean ret = false;
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    ret = true;
                }
                return ret;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // This listener is the only double-tap handling, because the scroll view's own
                // double tap is switched off above. It hides only visible content.
                boolean ret = false;
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    ret = true;
                }
                return ret;
            }
        });

        // Reset scrollView state naturally
        setOverlayEnabled(false);
    }

    /**
     * Showing or hiding the content also turns gestures on or off. Hiding also returns scale and
     * scroll to their starting values, so each show begins at the initial viewport.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (enabled) {
            // Update the visibilities of the various views in the overlay
            _scrollView.getContentView().setVisibility(View.VISIBLE);

            // Show and enable scroll gestures
            _scrollView.setScrollingEnabled(true);
            // Restores the computed setting rather than forcing true, so an asset that fits inside
            // the overlay still cannot be zoomed.
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            // Update the visibilities of the various views in the overlay
            _scrollView.getContentView().setVisibility(View.INVISIBLE);

            // Hide and disable scroll gestures
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            // Uses the precomputed starting point each time, so later panning is discarded
            // whenever the overlay hides.
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The layer type and the memory estimate come from the wrapped content, since the scroll
        // view adds no content of its own.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState variant) {
        return _contentView.getMemoryEstimate(variant);
    }

    @Override public Overlay getData() {
        return _overlay;
    }

    @Override public Article getArticle() {
        return _article;
    }
}
