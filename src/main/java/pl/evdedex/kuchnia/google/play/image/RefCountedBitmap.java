/*
 * Keeps one decoded bitmap alive while several holders use it, and hands its pixels back when the
 * last holder lets go. Every wrapper over the same pixels, including those made by toPdf, shares
 * one atomic counter. retain adds a holder and release removes one. The release that brings the
 * counter to zero returns the bitmap to its pool, or recycles it when there is no pool. Options,
 * viewport and scaling factor are plain per-wrapper fields that carry no reference counting.
 */
package pl.evdedex.kuchnia.google.play.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bitmap shared by reference count. It starts with one reference; when the last one is
 * released, the bitmap goes back to its pool (or is recycled when it has none). Wrappers made by
 * toPdf share the same count.
 */
public class RefCountedBitmap {

    private final Bitmap _bitmap;
    private final BitmapPool _pool;
    /**
     * One counter for all wrappers of _bitmap; it is passed in rather than created whenever a
     * wrapper is made for pixels that are already counted.
     */
    private final AtomicInteger _refCount;
    private android.graphics.BitmapFactory.Options _options;
    private Rect _viewport;
    private float _scalingFactor = 1.0f;

    RefCountedBitmap(Bitmap bitmap, BitmapPool pool) {
        // A fresh counter starts at 1, which is the reference held by whoever constructed this
        // wrapper.
        this(bitmap, pool, new AtomicInteger(1));
    }

    RefCountedBitmap(Bitmap bitmap, BitmapPool pool, AtomicInteger refCount) {
        _bitmap = bitmap;
        _pool = pool;
        _refCount = refCount;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public void retain() {
        _refCount.incrementAndGet();
    }

    public void release() {
        // decrementAndGet is atomic, so when two threads release at once each sees a different
        // count and only one of them reaches zero and frees the pixels.
        int count = _refCount.decrementAndGet();
        if (count == 0) {
            if (_pool != null) {
                _pool.recycle(_bitmap);
            } else {
                _bitmap.recycle();
            }
        } else if (count < 0) {
            throw new IllegalStateException("RefCountedBitmap released more often than retained");
        }
    }

    public void setOptions(android.graphics.BitmapFactory.Options options) {
        _options = options;
    }

    public android.graphics.BitmapFactory.Options getOptions() {
        return _options;
    }

    public Rect getViewport() {
        return _viewport;
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    public float getScalingFactor() {
        return _scalingFactor;
    }

    public void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    /**
     * A PDF wrapper of the same pixels that holds a reference of its own, so this one may be
     * released right after.
     */
    public RefCountedPdfBitmap toPdf() {
        // The retain comes before the wrapper exists, so the shared count already covers it: from
        // 1, toPdf makes 2, releasing this wrapper makes 1, and releasing the PDF wrapper makes 0
        // and frees the bitmap.
        retain();
        RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_bitmap, _pool, _refCount);
        // These copy references, not values: both wrappers hold the same Options and Rect objects,
        // so mutating the Rect is seen by both, while a later setViewport on one is not.
        pdfBitmap.setOptions(_options);
        pdfBitmap.setViewport(_viewport);
        pdfBitmap.setScalingFactor(_scalingFactor);
        return pdfBitmap;
    }
}
