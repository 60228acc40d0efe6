/*
 * Action carrying a link URI plus confirmation and in-app flags, all set by the constructor, so
 * the field defaults are always overwritten.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction
{
    public Uri uri = null;
    public boolean requestConfirmation = false;
    public boolean openInApp = false;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
    {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}
