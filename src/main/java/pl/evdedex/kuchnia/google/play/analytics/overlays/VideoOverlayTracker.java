package pl.evdedex.kuchnia.google.play.analytics.overlays;

import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.model.Article;

/**
 * Class which expands {@link OverlayTracker} logic for Video overlays
 *
 */
public class VideoOverlayTracker extends OverlayTracker {
	
	
	/**
	 * True until a start is sent; reset by stop, so pause and resume never resend the start.
	 */
	private boolean _shouldSendVideoStart;
	
	/**
	 * Creates tracker for video overlay
	 *
	 * @param overlay Video overlay
	 * @param article Associated article
	 */
	public VideoOverlayTracker(Overlay overlay,Article article){
		super(overlay,article,OverlayType.VIDEO);
		// The first trackVideoStart after creation is always sent.
		_shouldSendVideoStart = true;
	}
	
	/**
	 * Tracks video overlay start, once until the next stop
	 *
	 * @param position Playback position
	 * @param totalTime Total video time
	 */
	public void trackVideoStart(int position,int totalTime){
				
		if(_shouldSendVideoStart){
			_shouldSendVideoStart = false;
			// Position and totalTime are passed through unchanged; the later events carry only the
			// position.
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex,position,totalTime);
		}		
	}	
	
	/**
	 * Tracks video overlay stop event
	 *
	 * @param position Playback position
	 */
	public void trackVideoStop(int position){
		// Stop is always sent, even if no start was, and re-arms the next start.
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex,position);
	}
	
	/**
	 * Tracks video overlay pause event
	 *
	 * @param position Playback position
	 */
	public void trackVideoPause(int position){
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex,position);
	}
	
	/**
	 * Tracks video overlay resume event
	 *
	 * @param position Playback position
	 */
	public void trackVideoResume(int position){
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex,position);
	}
	
}
