/*
 * Holds the settings for a video overlay: its source uri and playback flags, all public and
 * mutable, with defaults set here.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
	public Uri uri;
	/**
	 * With these defaults the video plays in context, hides when finished and can be paused.
	 */
	public boolean playInContext = true;
	public boolean showControlsByDefault = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean hideWhenFinishedPlaying = true;
	public boolean allowPause = true;
	
	public VideoOverlay(String identifier) {
		super(identifier);
	}
}
