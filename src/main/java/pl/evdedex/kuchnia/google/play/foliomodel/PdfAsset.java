/*
 * Asset for a PDF page chosen by pageIndex, which the constructor always sets.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset
{
    public int pageIndex = 0;

    public PdfAsset(Uri uri, int pageIndex, Dimension size)
    {
        super(uri, size);
        this.pageIndex = pageIndex;
    }
}
