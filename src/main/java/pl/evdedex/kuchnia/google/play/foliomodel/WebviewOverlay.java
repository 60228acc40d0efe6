/*
 * Holds the settings for a web view overlay: the uri it loads and display and interaction flags,
 * all public and mutable.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
	public Uri uri;
	/**
	 * Every flag starts false except userInteractionEnabled, so callers turn on only the
	 * behaviours the folio asks for.
	 */
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false ;

	public WebviewOverlay(String identifier) {
		super(identifier);
	}
}
