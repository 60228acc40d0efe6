/*
 * Adds a crop box to the reference-counted bitmap for rendered PDF page patches; counting and
 * freeing of the pixels are all inherited.
 */
package pl.evdedex.kuchnia.google.play.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rendered PDF page patch: the bitmap plus the page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _cropBox;

    RefCountedPdfBitmap(Bitmap bitmap, BitmapPool pool) {
        super(bitmap, pool);
    }

    /**
     * Used by toPdf to join an existing counter instead of starting a new one at 1.
     */
    RefCountedPdfBitmap(Bitmap bitmap, BitmapPool pool, AtomicInteger refCount) {
        super(bitmap, pool, refCount);
    }

    public Rect getCropBox() {
        return _cropBox;
    }

    public void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }
}
