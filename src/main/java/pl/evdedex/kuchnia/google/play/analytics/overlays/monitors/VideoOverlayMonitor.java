package pl.evdedex.kuchnia.google.play.analytics.overlays.monitors;

import pl.evdedex.kuchnia.google.play.analytics.AnalyticsEventHelper;
import pl.evdedex.kuchnia.google.play.analytics.TrackEvent;
import pl.evdedex.kuchnia.google.play.analytics.TrackEventType;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Class to monitor video overlays
 *
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {

	/**
	 * Creates monitor for video overlays
	 *
	 * @param handler Handler class for track events
	 */
	public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}

	/**
	 * Update video track event with engagement type from start overlay
	 *
	 * @param trackEvent Track event to update
	 * @return Track event for method chaining
	 */
	public TrackEvent updateEventFromStart(TrackEvent trackEvent){
		 // Only video events take the engagement type of the cached start; other types pass
		 // through untouched.
		 if(trackEvent.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(trackEvent.overlayName)){
			 TrackEvent startEvent = _overlayStartEvents.get(trackEvent.overlayName);
			 trackEvent.engagementType = startEvent.engagementType;
		}
		return trackEvent;
	}

	/**
	 * Method to get video milestone event
	 *
	 * @param overlayName Id of the overlay
	 * @param eventType Event type
	 * @return Milestone track event
	 */
	public TrackEvent getMilestoneVideoEvent(String overlayName,TrackEventType eventType){
		// Null is returned when no start was cached, so callers must check it.
		TrackEvent resultEvent = null;

		if(!_overlayStartEvents.containsKey(overlayName))
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)",overlayName);		
		else{
			resultEvent = _overlayStartEvents.get(overlayName);
			// The cached start object is changed in place and stays in the map, so its event types
			// are overwritten for later users too.
			resultEvent.eventTypes.clear();
			resultEvent.eventTypes.add(eventType);
			// The event is passed as both target and source, updating it from its own values.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(resultEvent, resultEvent);
		}

		return resultEvent;
	}

}
