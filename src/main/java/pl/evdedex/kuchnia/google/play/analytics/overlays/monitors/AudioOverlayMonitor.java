package pl.evdedex.kuchnia.google.play.analytics.overlays.monitors;

import pl.evdedex.kuchnia.google.play.analytics.TrackEvent;
import pl.evdedex.kuchnia.google.play.analytics.TrackEventType;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Class for general-type of audio-based overlays.
 * It is responsible for sending start/stop audio event and monitoring caused
 * by it track data.
 *
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {	

	/**
	 * Creates monitor for audio overlays
	 *
	 * @param handler Handler class for track events
	 */
	public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);		
	}
	
	/* (non-Javadoc)
	 * @see pl.evdedex.kuchnia.google.play.analytics.overlays.monitors.OverlayStopMonitor#monitorOverlayStarted(pl.evdedex.kuchnia.google.play.analytics.TrackEvent)
	 *
	 * If overlay is not already monitored, it
	 * dispatches extra audio-play event.
	 */
	@Override
	public void monitorOverlayStarted(TrackEvent trackEvent){		
		// Checked before super caches the event, since afterwards the overlay is always monitored.
		boolean shouldAddAudioStartEvent = !isOverlayMonitored(trackEvent.overlayName);
		
		super.monitorOverlayStarted(trackEvent);
		
		if(shouldAddAudioStartEvent){	
			// The audio start is dispatched only for the first start of a name, after the generic
			// start is cached.
			TrackEvent audioStartEvent = 
					TrackEvent.duplicateEventWithAllProperties(trackEvent,
							TrackEventType.AUDIO_STARTED);
			_handler.onDispatch(audioStartEvent);
		}
	}

	/* (non-Javadoc)
	 * @see pl.evdedex.kuchnia.google.play.analytics.overlays.monitors.OverlayStopMonitor#dispatchOverlayStoppedEvent(java.lang.String, pl.evdedex.kuchnia.google.play.analytics.TrackEvent)
	 *
	 * The same logic as above but with stop events
	 */
	@Override
	public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent trackEvent){		
		// Read before super removes the cached start; after the call it is gone.
		TrackEvent startTrackEvent = _overlayStartEvents.get(overlayName);
		
		super.dispatchOverlayStoppedEvent(overlayName, trackEvent);
		
		if(startTrackEvent != null){	
			// The audio stop copies the cached start, not the incoming event, so it keeps the
			// start values.
			TrackEvent audioStopEvent = 
					TrackEvent.duplicateEventWithAllProperties(startTrackEvent,
							TrackEventType.AUDIO_STOPPED);
			_handler.onDispatch(audioStopEvent);
		}
	}

}
