/*
 * Web view that shows one folio web overlay and copies the overlay's settings into the superclass
 * fields when it is constructed. The constructor also creates the lifecycle delegate and the
 * analytics tracker. During a pinch zoom, setScalingFactor scales the view around its top-left
 * corner and resizes its layout by the inverse ratio. Scrolling is suppressed while the central
 * gesture detector is scaling. unloadContent stops tracking after the superclass has unloaded.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.IScalableContent;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayDataStore;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.WebviewOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {

	@Inject ContentLifecycleDelegateFactory	_contentLifecycleDelegateFactory;
	/**
	 * The same object is returned by both getFolioOverlay and getData.
	 */
	private final WebviewOverlay			_overlay;

	/**
	 * Ratio currentScale / baseScale from the last setScalingFactor call; it is 0 until the first
	 * call, so the first non-zero ratio always differs from it.
	 */
	private float							_localScalingFactor;
	/**
	 * Layout size before any scaling, read from the layout params the first time they are seen
	 * while the stored value is below 1.
	 */
	private int								_origHeight;
	private int								_origWidth;
	private final Article					_article;
	private final OverlayTracker			_tracker;

	public WebOverlayView(Context context, final Article article, final WebviewOverlay overlay, final IOverlayDataStore overlayDataStore,
			ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		super(context, overlay.id, activityLifecycleService);
		
		_tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

		// set data
		_overlay = overlay;
		_article = article;

		// The overlay's settings are copied into fields inherited from DpsAbstractWebView.
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		if (_overlay.contentDescriptionForAutomation != null)
			setContentDescription(_overlay.contentDescriptionForAutomation);

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart,
                overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService, signalFactory);
        // The view registers itself with its own delegate as a visibility blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
        
		// The reading API is enabled only when the overlay is marked as trusted content.
		setReadingApiEnabled(_overlay.isTrustedContent);

		// align to the upper left corner
		setPivotX(0f);
		// A pivot of (0, 0) keeps the top-left corner in place when setScaleX and setScaleY are
		// applied below.
		setPivotY(0f);
	}

	public WebviewOverlay getFolioOverlay() {
		return _overlay;
	}
	
	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}
	
	@Override
	public void unloadContent() {
		super.unloadContent();
		
		// Tracking stops only after the superclass has finished unloading.
		_tracker.trackStop();
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void scrollBy(int x, int y) {
		// Scroll requests are dropped while a scale gesture is in progress, so the content does
		// not move during a pinch.
		if (!_centralGestureDetector.isScaling())
			super.scrollBy(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (!_centralGestureDetector.isScaling())
			super.scrollTo(x, y);
	}

	/**
	 * Scales the view by currentScale / baseScale and resizes its layout accordingly.
	 */
	@Override
	public void setScalingFactor(float baseScale, float currentScale, Rect visibleRect, boolean mayAnimate) {
		super.setScalingFactor(baseScale, currentScale, visibleRect, mayAnimate);
		
		float previousLocalScalingFactor = _localScalingFactor;
		_localScalingFactor = currentScale / baseScale;
		
		// Scale and layout are only touched when the ratio actually changes.
		if (Float.compare(_localScalingFactor, previousLocalScalingFactor) != 0) {
			setScaleX(_localScalingFactor);
			setScaleY(_localScalingFactor);
			if (getLayoutParams() != null) {
				if (_origHeight < 1)
					_origHeight = getLayoutParams().height;
				if (_origWidth < 1)
					_origWidth = getLayoutParams().width;
				// The layout is resized by the inverse of the scale so that the on-screen
				// footprint stays the original size. For example, baseScale 2 and currentScale 1
				// give a ratio of 0.5, so an original height of 400 becomes a layout height of
				// 800, which is drawn at 0.5 as 400.
				getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}
	
	@Override
	public void setViewportWhenScaled(Rect visibleRect, boolean mayAnimate) {
		// nothing - no onscreen position
	}
	
}
