/*
 * Tracks overlay lifetimes inside a folio and emits overlay stop events through a single dispatch
 * handler. Start, stop and query calls are routed by overlay type to one monitor per type.
 * Hyperlinks get no stop event of their own, so their start events are buffered instead. A
 * FolioPosition remembers the folio, stack and screen being read; leaving it, closing the app or
 * finishing the folio activity makes the buffered hyperlinks and the non-video monitors send their
 * pending stops. initWithHandler must run before any other method, since the monitors and the
 * buffer are created there.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.analytics.overlays.monitors.AudioOverlayMonitor;
import pl.evdedex.kuchnia.google.play.analytics.overlays.monitors.OverlayStopMonitor;
import pl.evdedex.kuchnia.google.play.analytics.overlays.monitors.VideoOverlayMonitor;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.signal.Signal;

@Singleton
public class AnalyticsOverlayTrackingMonitor {
	
	/**
	 * Stays null until initWithHandler, and once it is non-null any later initWithHandler call
	 * does nothing.
	 */
	private Signal.Handler<TrackEvent> _handler = null;

	/**
	 * Hyperlink start events in arrival order; on a flush they are resent as FOLIO_OVERLAY_STOP
	 * events and then dropped.
	 */
	private List<TrackEvent> _startOnlyOverlayEvents;
	
	private OverlayStopMonitor _slideshowMonitor;
	
	private VideoOverlayMonitor _videoMonitor;
	
	private OverlayStopMonitor _scrollableFrameMonitor;
	private OverlayStopMonitor _webMonitor;
	
	private OverlayStopMonitor _imageSequenceMonitor;
	
	private OverlayStopMonitor _audioMonitor;
	
	/**
	 * Starts with all ids null, so the first overlay start or content view seeds it; replaced by a
	 * fresh instance on app close or folio finish.
	 */
	private FolioPosition _currentPosition;
	
	@Inject
	public AnalyticsOverlayTrackingMonitor() {
		_handler = null;
		_currentPosition = new FolioPosition();
	}
	
	/**
	 * Only the first call takes effect, and every monitor shares the given handler, so all stop
	 * events leave through it.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		if (_handler == null) {
			_handler = handler;
			_startOnlyOverlayEvents = new LinkedList<TrackEvent>();
			_slideshowMonitor = new OverlayStopMonitor(handler);
			_videoMonitor = new VideoOverlayMonitor(handler);
			_scrollableFrameMonitor = new OverlayStopMonitor(handler);
			_webMonitor = new OverlayStopMonitor(handler);
			_imageSequenceMonitor = new OverlayStopMonitor(handler);
			_audioMonitor = new AudioOverlayMonitor(handler);
		}
	}
	
	public VideoOverlayMonitor getVideoOverlayMonitor() {
		return _videoMonitor;
	}
	
	public void monitorOverlayStarted(TrackEvent startEvent) {
		// Records the position only if none is set yet, so later starts on other screens do not
		// move it.
		_currentPosition.setPositionIfNeeded(startEvent);
		switch (startEvent.overlayType) {
		case HYPERLINK:
			_startOnlyOverlayEvents.add(startEvent);
			break;
		case VIDEO:
			_videoMonitor.monitorOverlayStarted(startEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStarted(startEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStarted(startEvent);
			break;
		case WEBVIEW:
			_webMonitor.monitorOverlayStarted(startEvent);
			break;
		case IMAGE_SEQUENCE:
			_imageSequenceMonitor.monitorOverlayStarted(startEvent);
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStarted(startEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * Hyperlinks are absent here, because their stop comes only from dispatchOverlayStoppedEvents.
	 */
	public void monitorOverlayStopped(TrackEvent stopEvent) {
		switch (stopEvent.overlayType) {
		case VIDEO:
			_videoMonitor.monitorOverlayStopped(stopEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStopped(stopEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStopped(stopEvent);
			break;
		case WEBVIEW:
			_webMonitor.monitorOverlayStopped(stopEvent);
			break;
		case IMAGE_SEQUENCE:
			_imageSequenceMonitor.monitorOverlayStopped(stopEvent);
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStopped(stopEvent);
			break;
		default:
			break;
		}
	}

	public void monitorContentView(TrackEvent contentViewEvent) {
		// && binds tighter than ||, so this flushes when the folio or stack changes, or in a
		// HORIZONTAL layout when the screen changes within the same stack. Example: in a
		// horizontal folio, moving from screen a to screen b in one stack flushes, while the same
		// move in another layout does not. With an unseeded position the stored ids are null,
		// equals fails, and the first view flushes and seeds. The event ids must be non-null,
		// since equals is called on them.
		if (!_currentPosition.isSameStackAs(contentViewEvent) ||
				contentViewEvent.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(contentViewEvent)) {
			dispatchOverlayStoppedEvents(contentViewEvent);
			// Updated after the flush, so the new view becomes the reference for the next
			// comparison.
			_currentPosition.setPositionFrom(contentViewEvent);
		}
	}
	
	public void monitorAppClose(TrackEvent appCloseEvent) {
		dispatchOverlayStoppedEvents(appCloseEvent);
		// A fresh position lets the next start or content view reseed it rather than compare
		// against the closed folio.
		_currentPosition = new FolioPosition();
	}
	
	public void monitorFolioActivityIsFinishing(TrackEvent finishingEvent) {
		dispatchOverlayStoppedEvents(finishingEvent);
		_currentPosition = new FolioPosition();
	}
	
	/**
	 * Mutates and resends the cached hyperlink start events, then hands the same triggering event
	 * to the slideshow, scrollable frame, web, image sequence and audio monitors so they send
	 * their pending stops.
	 */
	private void dispatchOverlayStoppedEvents(TrackEvent matchingEvent) {
		// send only a folio status event of FolioOverlayStop for each of the only start overlays
		for (TrackEvent event : _startOnlyOverlayEvents) {
			event.eventTypes.clear();
			event.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, matchingEvent);
			_handler.onDispatch(event);
		}
		// Clearing keeps a second flush from resending the same hyperlinks.
		_startOnlyOverlayEvents.clear();
		// send folio overlay stop events
		_slideshowMonitor.dispatchOverlayStoppedEvents(matchingEvent);
		_scrollableFrameMonitor.dispatchOverlayStoppedEvents(matchingEvent);
		_webMonitor.dispatchOverlayStoppedEvents(matchingEvent);
		_imageSequenceMonitor.dispatchOverlayStoppedEvents(matchingEvent);
		_audioMonitor.dispatchOverlayStoppedEvents(matchingEvent);
	}
	
	/**
	 * Returns false for hyperlinks and for any type without a monitor.
	 */
	public boolean isOverlayMonitored(TrackEvent event) {
		boolean overlayIsMonitored = false;
		switch (event.overlayType) {
		case VIDEO:
			overlayIsMonitored = _videoMonitor.isOverlayMonitored(event.overlayName);
			break;
		case SLIDESHOW:
			overlayIsMonitored = _slideshowMonitor.isOverlayMonitored(event.overlayName);
			break;
		case SCROLLABLE_FRAME:
			overlayIsMonitored = _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
			break;
		case WEBVIEW:
			overlayIsMonitored = _webMonitor.isOverlayMonitored(event.overlayName);
			break;
		case IMAGE_SEQUENCE:
			overlayIsMonitored = _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
			break;
		case AUDIO:
			overlayIsMonitored = _audioMonitor.isOverlayMonitored(event.overlayName);
			break;
		default:
			break;
		}
		return overlayIsMonitored;
	}

	/**
	 * Defaults to true, so hyperlinks and unrouted types always allow a stop event.
	 */
	public boolean shouldSendOverlayStop(TrackEvent overlayStopEvent) {
		boolean shouldSend = true;
		switch (overlayStopEvent.overlayType) {
		case VIDEO:
			shouldSend = _videoMonitor.shouldSendOverlayStop(overlayStopEvent.overlayName);
			break;
		case SLIDESHOW:
			shouldSend = _slideshowMonitor.shouldSendOverlayStop(overlayStopEvent.overlayName);
			break;
		case SCROLLABLE_FRAME:
			shouldSend = _scrollableFrameMonitor.shouldSendOverlayStop(overlayStopEvent.overlayName);
			break;
		case WEBVIEW:
			shouldSend = _webMonitor.shouldSendOverlayStop(overlayStopEvent.overlayName);
			break;
		case IMAGE_SEQUENCE:
			shouldSend = _imageSequenceMonitor.shouldSendOverlayStop(overlayStopEvent.overlayName);
			break;
		case AUDIO:
			shouldSend = _audioMonitor.shouldSendOverlayStop(overlayStopEvent.overlayName);
			break;
		default:
			break;
		}
		return shouldSend;
	}
	
	/**
	 * Returns null when the matching monitor does not know the triggering overlay or when its type
	 * has no monitor.
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
		EngagementType result = null;
		switch (event.triggeringOverlayType) {
		case HYPERLINK:
			// A hyperlink counts as user initiated only while its start event is still buffered
			// under a name equal to the triggering id; after a flush the result is null.
			for (TrackEvent ev : _startOnlyOverlayEvents) {
				if (ev.overlayName != null && ev.overlayName.equals(event.triggeringOverlayId)) {
					return EngagementType.USER_INITIATED;
				}
			}
			break;
		case VIDEO:
			result = _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			break;
		case SLIDESHOW:
			result = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			break;
		case SCROLLABLE_FRAME:
			result = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			break;
		case WEBVIEW:
			result = _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			break;
		case IMAGE_SEQUENCE:
			result = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			break;
		case AUDIO:
			result = _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Non-static inner class holding the last folio, stack and screen ids; all three are null
	 * until setPositionFrom runs.
	 */
	private class FolioPosition {
		private String stackId;
		private String screenId;
		private String folioFulfillmentId;
		
		public boolean isSameStackAs(TrackEvent event) {
			return event.folioFulfillmentId.equals(folioFulfillmentId) && event.stackId.equals(stackId);
		}
		
		public boolean isSameScreenAs(TrackEvent event) {
			// Screen equality also requires the same stack, so an equal screen id in another stack
			// does not match.
			return event.screenId.equals(screenId) && isSameStackAs(event);
		}
		
		public void setPositionFrom(TrackEvent event) {
			folioFulfillmentId = event.folioFulfillmentId;
			stackId = event.stackId;
			screenId = event.screenId;
		}
		
		public void setPositionIfNeeded(TrackEvent event) {
			if (folioFulfillmentId == null) {
				setPositionFrom(event);
			}
		}
	}

}
