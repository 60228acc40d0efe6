/*
 * Lists the overlay kinds, each tied to the exact string used for it in folio data. toString
 * returns that string and fromString looks a value up by it.
 */
package pl.evdedex.kuchnia.google.play.foliomodel.parser;

public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	/**
	 * Its string is "360", not "image_sequence", so lookups must pass "360" to get this value.
	 */
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	/**
	 * Its string contains a space, so "scrollable frame" must match exactly, space included.
	 */
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");
	
	private String _name;
	private OverlayType(String typeStr) {
		_name = typeStr;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	public static OverlayType fromString(String val) {
		if (val != null) {
			OverlayType[] allOverlayTypeValues = OverlayType.values();
			for (OverlayType align : allOverlayTypeValues) {
				// equals is case-sensitive and exact, so "Video" matches nothing; both that and a
				// null value end in the IllegalArgumentException below.
				if (val.equals(align.toString())) {
					return align;
				}
			}
		}

		throw new IllegalArgumentException("Unknown overlay type");
	}
}
