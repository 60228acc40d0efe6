package pl.evdedex.kuchnia.google.play.webview;

/**
 * Tells which receiver a touch event is routed to: the WebView, the central scroller, or neither
 * yet.
 */
public enum GestureTarget {

	/**
	 * The event need to be given to the WebView
	 */
	WEBVIEW,

	/**
	 * The event need to be given to the CentralScroller
	 */
	CENTRAL,

	/**
	 * Unknown target
	 */
	UNKNOWN
}
