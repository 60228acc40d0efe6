/*
 * Base asset pairing a URI with a size; the null-URI check is an assert, so it runs only when
 * assertions are enabled.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public abstract class Asset
{
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size)
    {
        assert(uri != null);

        this.uri = uri;
        this.size = size;
    }
}
