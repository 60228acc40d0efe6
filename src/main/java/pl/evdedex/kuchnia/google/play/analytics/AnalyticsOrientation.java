/*
 * Maps screen orientations to the strings sent in reports, and isFlipped marks the two flipped
 * ones.
 */
package pl.evdedex.kuchnia.google.play.analytics;

/*
 * Orientation: string, possible values:
 * - Portrait
 * - PortraitFlipped
 * - Landscape
 * - LandscapeFlipped
 */
public enum AnalyticsOrientation {
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	/**
	 * OTHER carries null, so its toString returns null instead of a string.
	 */
	OTHER(null);
    
	String _orientation;

    AnalyticsOrientation(String s) {
        _orientation = s;
    }

    public String toString() {
        return _orientation;
    }
    
    public boolean isFlipped() {
    	return (this == PORTRAIT_FLIPPED) || (this == LANDSCAPE_FLIPPED);
    }
}
