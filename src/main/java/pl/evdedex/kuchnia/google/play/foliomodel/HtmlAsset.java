/*
 * Asset type marking HTML content; it adds nothing to Asset's URI and size.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
    public HtmlAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
