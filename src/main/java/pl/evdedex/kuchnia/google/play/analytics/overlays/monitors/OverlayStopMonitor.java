package pl.evdedex.kuchnia.google.play.analytics.overlays.monitors;

import java.util.HashMap;
import java.util.Map;

import pl.evdedex.kuchnia.google.play.analytics.AnalyticsEventHelper;
import pl.evdedex.kuchnia.google.play.analytics.EngagementType;
import pl.evdedex.kuchnia.google.play.analytics.TrackEvent;
import pl.evdedex.kuchnia.google.play.analytics.TrackEventType;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Class for monitoring overlay stop events.
 * In case when stop event came without start, it cannot be sent because
 * non of start values. Monitors solves this problem by caching start event.
 *
 */
public class OverlayStopMonitor {

	/*Fields*/
	//Map of overlay names->start events
	protected Map<String,TrackEvent> _overlayStartEvents;
	//Key for overlay which stop events are currently running
	private String _currentOverlayBeingStopped;
	//Handler which create calls when start/stop event came
	protected Signal.Handler<TrackEvent> _handler;

	/**
	 * Create new monitor for overlays with default handler for TrackEvents
	 *
	 * @param dispatchHandler Default handler for TrackEvents
	 */
	public OverlayStopMonitor(Signal.Handler<TrackEvent> dispatchHandler){		
		_handler = dispatchHandler;
		_overlayStartEvents = new HashMap<String,TrackEvent>();
	}


	/*Public methods*/
	/**
	 * Checks if given overlay is monitored for start/stop events
	 *
	 * @param overlayName Id of overlay
	 * @return True if given track contains in map
	 */
	public boolean isOverlayMonitored(String overlayName){
		
		return _overlayStartEvents.containsKey(overlayName);
	}

	/**
	 * Checks if stop event for given overlay is currently being dispatched
	 *
	 * @param overlayName Id of overlay
	 * @return True if current overlay being stopped is equal to given
	 */
	public boolean shouldSendOverlayStop(String overlayName){
		
		return (_currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName));
	}	

	/**
	 * Dispatches stop events for all monitored overlays using given trackEvent
	 *
	 * @param trackEvent Track event which is used as stop event
	 */
	public void dispatchOverlayStoppedEvents(TrackEvent trackEvent){		
		// Keys are copied to an array because each dispatch removes its entry from the map during
		// the loop.
		String[] overlayKeys = _overlayStartEvents.keySet().toArray(new String[]{}); 

		for(String overlayName : overlayKeys){
			dispatchOverlayStoppedEvent(overlayName,trackEvent);
		}


	}	

	/**
	 * Monitors start event by caching it in {@link #_overlayStartEvents}
	 *
	 * @param trackEvent Generated track event
	 */
	public void monitorOverlayStarted(TrackEvent trackEvent){		

		if(!isOverlayMonitored(trackEvent.overlayName)){
			// The first start wins; later starts for the same name do not replace the cached
			// values.
			_overlayStartEvents.put(trackEvent.overlayName, trackEvent);
		}
	}

	/**
	 * Monitors stop event by dispatching it
	 *
	 * @param trackEvent Generated track event
	 */
	public void monitorOverlayStopped(TrackEvent trackEvent){

		if(isOverlayMonitored(trackEvent.overlayName)){
			dispatchOverlayStoppedEvent(trackEvent.overlayName,trackEvent);
		}
	}

	/**
	 * Dispatches single stop event for given key from {@link #_overlayStartEvents}.
	 *
	 * @param overlayName Id of overlay
	 * @param trackEvent Generated track event
	 */
	protected void dispatchOverlayStoppedEvent(String overlayName,
			TrackEvent trackEvent){

		TrackEvent event = _overlayStartEvents.get(overlayName);

		if(event != null){	
			// The cached start object itself is changed into the stop event and is not reused
			// afterwards.
			event.eventTypes.clear();
			event.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, trackEvent);

			// Removed before dispatch, so a handler that calls back sees the overlay as no longer
			// monitored.
			_overlayStartEvents.remove(overlayName);	
			// Lets the handler ask shouldSendOverlayStop for this name during onDispatch; it is
			// cleared after, and stays set if the handler throws.
			_currentOverlayBeingStopped = overlayName;

			_handler.onDispatch(event);
			_currentOverlayBeingStopped = null;
		}
	}

	/**
	 * Finds engagement type of triggering track event
	 *
	 * @param overlayKey Id of overlay
	 * @return Engagement type or null
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayKey){
		TrackEvent event = _overlayStartEvents.get(overlayKey);
		if(event != null){
			return event.engagementType;
		}		

		// Null when no start is cached for the key.
		return null;
	}
}
