package pl.evdedex.kuchnia.google.play.analytics.overlays;

import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.model.Article;

/**
 * Expands {@link OverlayTracker} logic by ability to store track start event,
 * to prevent multiple track events.
 *
 */
public class OverlayStartTracker extends OverlayTracker {

	/**
	 * Set on the first start and cleared on stop, so only one start is sent per start/stop cycle
	 * and a stop without a start is dropped.
	 */
	private boolean _isStartAlreadyTracked;

	/**
	 * Default OverlayStartTracker constructor
	 *
	 * @param overlay Overlay to track
	 * @param article Associated article
	 * @param type Type of overlay
	 */
	public OverlayStartTracker(Overlay overlay,Article article,OverlayType type){
		super(overlay,article,type);
	}

	/* (non-Javadoc)
	 * @see pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker#trackStart(boolean)
	 *
	 * If tracking start event, it sets {@link #_isStartAlreadyTracked} flag
	 * to prevent multiple track events.
	 */
	@Override
	public void trackStart(boolean autoStarted){
		// The flag is set before calling super, so a start that re-enters this tracker while being
		// reported is ignored.
		if(!_isStartAlreadyTracked){
			_isStartAlreadyTracked = true;
			super.trackStart(autoStarted);
		}
	}

	/* (non-Javadoc)
	 * @see pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker#trackStop()
	 *
	 * Tracks stop event only for already started tracking
	 */
	@Override
	public void trackStop(){
		// A stop is forwarded only after a tracked start; a second stop in a row does nothing.
		if(_isStartAlreadyTracked){	
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}	
	/*Getters and setters*/
	public boolean isStartAlreadyTracked(){
		return _isStartAlreadyTracked;
	}

	/**
	 * Setting this to true makes the next start be skipped; false lets a later stop be dropped
	 * until a start comes.
	 */
	public void setStartAlreadyTracked(boolean startAlreadyTracked) {
		_isStartAlreadyTracked = startAlreadyTracked;
	}
}
