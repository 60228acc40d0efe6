/*
 * Decides which touch gestures a DpsAbstractWebView consumes. A down event starts tracking on web
 * overlays. It is consumed when the view is hidden or, when shown, only if user interaction is
 * enabled. A confirmed single tap on a hidden view asks it to load content and may record a URL
 * click. Scrolls pass through unchanged with a debug log.
 */
package pl.evdedex.kuchnia.google.play.webview;

import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.analytics.UrlDestination;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.WebviewOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;

/**
 * Gesture listener of a DpsAbstractWebView: a tap on the view while it is
 * not visible loads its content.
 */
public class DpsWebViewGestureListener
	extends OnGestureListener.SimpleOnGestureListener {

	@Inject TrackerService _trackerService;

	private final DpsAbstractWebView _dpsWebView;

	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
		_dpsWebView = dpsWebView;
		// _trackerService stays null until this injection returns.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (_dpsWebView instanceof WebOverlayView) {
			((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
		}

		if (_dpsWebView.getVisibility() != View.VISIBLE) {
			// When the view is not visible, we consume the event
			return true;
		} else {
			// When the view is visible, the event is consumed only if user interaction is enabled
			return _dpsWebView.isUserInteractionEnabled();
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (_dpsWebView.getVisibility() != View.VISIBLE) {
			// A click is tracked only when loadContent reports success, the view is a web overlay
			// and the overlay URI is http.
			if (_dpsWebView.loadContent() && (_dpsWebView instanceof WebOverlayView)) {
					WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
					if (UriUtils.isHttpUri(overlay.uri)) {
						_trackerService.trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, overlay.id, OverlayType.WEBVIEW);
					}
			}
			// A tap on a hidden view is consumed whether or not loading succeeded; taps on visible
			// views return false and pass on.
			return true;
		}
		return false;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scroll) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scroll.x, scroll.y);

		// Returning the vector unchanged leaves both scroll axes unrestricted.
		return scroll;
	}
}
