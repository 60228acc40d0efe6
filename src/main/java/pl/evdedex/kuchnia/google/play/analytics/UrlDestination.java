/*
 * Kinds of place a clicked URL opens in. toString yields the label reported for each, e.g.
 * "InWebViewer".
 */
package pl.evdedex.kuchnia.google.play.analytics;

public enum UrlDestination
{
    IN_APP_VIEWER("InAppViewer"),
    IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer");

    private String _destination;

    private UrlDestination(String destination)
    {
        _destination = destination;
    }

    @Override
    public String toString()
    {
        return _destination;
    }
}
