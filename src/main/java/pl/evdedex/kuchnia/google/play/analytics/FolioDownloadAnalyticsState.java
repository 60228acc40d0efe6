/*
 * Describes whether a folio download is running or paused; toString gives the report string, for
 * example "DownloadPaused".
 */
package pl.evdedex.kuchnia.google.play.analytics;

public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");
    
    String _downloadState;
    
    FolioDownloadAnalyticsState(String s) {
        _downloadState = s;
    }
    
    public String toString() {
        return _downloadState;
    }
}
