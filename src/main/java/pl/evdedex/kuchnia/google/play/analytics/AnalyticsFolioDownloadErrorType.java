/*
 * Folio download error kinds whose toString returns a readable label, which
 * AnalyticsFolioDownloadPathingState reuses.
 */
package pl.evdedex.kuchnia.google.play.analytics;

public enum AnalyticsFolioDownloadErrorType {
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");

	String _errorType;

	private AnalyticsFolioDownloadErrorType(String name) {
		_errorType = name;
	}

	public String toString() { return _errorType; }
}
