/*
 * Asset type marking raster images; it adds nothing to Asset's URI and size.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
