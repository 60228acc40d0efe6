/*
 * Hyperlink overlay model: a target URI and its description, confirmation and in-app flags that
 * both default to false, and up and down state asset URIs.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public Uri uri;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public String uriDescription;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    public HyperlinkOverlay(String id)
    {
        super(id);
    }
}
