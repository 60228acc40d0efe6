package pl.evdedex.kuchnia.google.play.analytics.overlays;

/**
 * Interface to be implemented by every overlay, which wants to add tracking info
 *
 */
public interface ITrackableOverlay {

	/**
	 * Method to get tracker for overlay
	 *
	 * @return Object to initialize for tracking purposes
	 */
	public OverlayTracker getTracker();
}
