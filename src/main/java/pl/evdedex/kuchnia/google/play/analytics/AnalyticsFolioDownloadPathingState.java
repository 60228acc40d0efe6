/*
 * Folio download pathing states, each with a readable label returned by toString. fromString maps
 * a label back to its state, ignoring case.
 */
package pl.evdedex.kuchnia.google.play.analytics;

public enum AnalyticsFolioDownloadPathingState {

	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),

	// These states share their names with AnalyticsFolioDownloadErrorType.
	NETWORK_ERROR(AnalyticsFolioDownloadErrorType.NETWORK_ERROR.toString()),
	DISK_ERROR(AnalyticsFolioDownloadErrorType.DISK_ERROR.toString()),
	VIEWER_ERROR(AnalyticsFolioDownloadErrorType.VIEWER_ERROR.toString()),
	FULFILLMENT_ERROR(AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR.toString());

	String _downloadStatus;

	AnalyticsFolioDownloadPathingState(String status) { _downloadStatus = status; }

	public String toString() { return _downloadStatus; }

	public static AnalyticsFolioDownloadPathingState fromString(String text) {
		if (text != null) {
			for (AnalyticsFolioDownloadPathingState type : AnalyticsFolioDownloadPathingState.values()) {
				// Labels are compared through toString, so "network error" gives NETWORK_ERROR.
				// The first match in declaration order is returned.
				if (text.equalsIgnoreCase(type.toString())) {
					return type;
				}
			}
		}
		// Reached for null text and for any label that matches no state.
		throw new IllegalArgumentException("Unknown Pathing State");
	}
}
