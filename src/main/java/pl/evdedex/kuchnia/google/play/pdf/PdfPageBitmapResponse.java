/*
 * Public-field result of a page render: status, page number, ref-counted bitmap and crop box.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.graphics.Rect;

import pl.evdedex.kuchnia.google.play.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
    /**
     * -1 marks the status and page as unset.
     */
    public int               status           = -1;
    public int               pageNum          = -1;
    public RefCountedPdfBitmap refPdfBitmap     = null;
    public Rect              cropBox          = null;
}
