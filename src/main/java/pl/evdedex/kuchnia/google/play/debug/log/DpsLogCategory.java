/*
 * Logging categories, each carrying the tag DpsLog passes to android.util.Log and a flag that
 * turns its output on or off. The flag defaults to true; PREVIEW_IMAGES and RENDERER are created
 * disabled, and BITMAP_POOLING and PERFORMANCE are enabled explicitly.
 */
package pl.evdedex.kuchnia.google.play.debug.log;

public enum DpsLogCategory {
	
	ACTIVITY("ACTIVITY"), ANALYTICS("ANALYTICS"), AUDIO("AUDIO"), AUTHENTICATION("AUTHENTICATION"), AUTH_VIEW("AUTH VIEW"), BACKGROUND_SERVICE(
			"BACKGROUND SERVICE"), BITMAP_POOLING("BITMAP POOLING", true), CONFIG("CONFIG"), CONTENT_LIFECYCLE("CONTENT LIFECYCLE"), DATABASE("DATABASE"), DISTRIBUTION(
			"DISTRIBUTION"), DOWNLOAD("DOWNLOAD"), ENTITLEMENT("ENTITLEMENT"), EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"), FOLIO_ARCHIVE("FOLIO ARCHIVE"), FOLIO_CACHE_STRATEGY(
			"FOLIO CACHE STRATEGY"), FOLIO_CONTROLLER("FOLIO CONTROLLER"), FOLIO_PROCESSING("FOLIO PROCESSING"), FOLIO_VIEW("FOLIO VIEW"), FOLIO_VIEWMODEL("FOLIO VIEWMODEL"), GESTURE(
			"GESTURE"), PURCHASING("PURCHASING"), HYPERLINKS("HYPERLINKS"), IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"), JS_BRIDGE("JS BRIDGE"), LIBRARY_UPDATE("LIBRARY_UPDATE"), LIBRARY_VIEW(
			"LIBRARY VIEW"), LOG_TEST("LOG TEST"), MEMORY("MEMORY"), MODEL("MODEL"), MSO("MSO"), NETWORK("NETWORK"), OPERATIONS("OPERATIONS"), OVERLAYS("OVERLAYS"), PDF("PDF"), PREVIEW_IMAGES(
			"PREVIEW IMAGES", false), REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"), RENDERER("RENDERER", false), SDK("SDK"), SETTINGS("SETTINGS"), TOC("TOC"), TEMPORARY("TEMPORARY"), PERFORMANCE(
			"PERFORMANCE", true), UTILS("UTILS"), VIDEO("VIDEO"), WEBVIEW("WEBVIEW"), LOGGING("LOGGING"), HTML("HTML");

	/**
	 * The two-argument constructor overwrites this default after delegating to the one-argument
	 * constructor. No setter is shown, so the flag stays as set at construction.
	 */
	private boolean		_isEnabled	= true;

	private final String	_tag;

	private DpsLogCategory(String tag) {
		if (tag == null)
			tag = "INVALIDTAG";
		// Tags are capped at Android's 23-character log tag length. The longest tag here,
		// "EXTERNAL INTENT HANDLER", is exactly 23 characters and is kept whole.
		_tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
	}

	private DpsLogCategory(String tag, boolean enabled) {
		this(tag);
		_isEnabled = enabled;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	public String getTag() {
		return _tag;
	}
}
