/*
 * Keeps a running byte count of every bitmap it creates or wraps, using BitmapUtils estimates, and
 * checks it against the budget before creating new ones. Bitmaps go out in RefCountedBitmap or
 * RefCountedPdfBitmap wrappers that hold this pool. recycle takes a bitmap back, parking a mutable
 * one in a free list for exact-match reuse and freeing an immutable one. Parked bitmaps still
 * count toward the budget until drain frees them. Every non-private method synchronizes on the
 * pool.
 */
package pl.evdedex.kuchnia.google.play.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;

/**
 * Lends mutable bitmaps, reusing released ones of the same size and config, within a memory
 * budget of a quarter of the heap.
 */
@Singleton
public class BitmapPool {

    private final BitmapUtils _bitmapUtils;
    private final List<Bitmap> _freeBitmaps = new ArrayList<Bitmap>();
    /**
     * Fixed at construction: a 256 MB heap gives a 64 MB budget.
     */
    private final long _budgetBytes;
    /**
     * Bytes of bitmaps created or wrapped and not yet freed, including those waiting in the free
     * list.
     */
    private long _allocatedBytes = 0;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils) {
        _bitmapUtils = bitmapUtils;
        _budgetBytes = Runtime.getRuntime().maxMemory() / 4;
    }

    /**
     * A mutable bitmap of exactly this size with one reference, or null when the size is not
     * positive or the budget has no room even after draining the free bitmaps.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean erase) {
        if (size == null || size.width <= 0 || size.height <= 0) {
            return null;
        }
        // Reuse comes before the budget check because a reused bitmap adds no bytes.
        Bitmap bitmap = takeFree(size, config);
        if (bitmap != null) {
            // Only a reused bitmap can hold old pixels, so erase applies only here.
            if (erase) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            return new RefCountedBitmap(bitmap, this);
        }
        if (!canCreateBitmap(size.width, size.height, config)) {
            // When over budget, the free list is freed first to make room; null is returned only
            // if the bitmap still does not fit.
            drain();
            if (!canCreateBitmap(size.width, size.height, config)) {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "No room in the pool for a %s bitmap", size);
                return null;
            }
        }
        try {
            bitmap = Bitmap.createBitmap(size.width, size.height, config);
        } catch (OutOfMemoryError e) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "Out of memory creating a %s bitmap", size);
            return null;
        }
        // Counted only after creation succeeds, so a failed allocation leaves the total unchanged.
        _allocatedBytes += bytesOf(bitmap);
        return new RefCountedBitmap(bitmap, this);
    }

    /**
     * Wraps a bitmap decoded elsewhere, counting its bytes with no budget check and keeping the
     * decode options on the wrapper.
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        _allocatedBytes += bytesOf(bitmap);
        RefCountedBitmap result = new RefCountedBitmap(bitmap, this);
        result.setOptions(options);
        return result;
    }

    /**
     * Same as refCountBitmap, but with the PDF wrapper type.
     */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        if (bitmap == null) {
            return null;
        }
        _allocatedBytes += bytesOf(bitmap);
        RefCountedPdfBitmap result = new RefCountedPdfBitmap(bitmap, this);
        result.setOptions(options);
        return result;
    }

    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        // With 10 MB allocated, a 4 MB estimate fits a 64 MB budget; an exactly full budget still
        // counts as fitting.
        return _allocatedBytes + _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) <= _budgetBytes;
    }

    /**
     * Frees every bitmap that nobody holds.
     */
    public synchronized void drain() {
        for (Bitmap bitmap : _freeBitmaps) {
            _allocatedBytes -= bytesOf(bitmap);
            bitmap.recycle();
        }
        _freeBitmaps.clear();
    }

    public synchronized void releaseResources(boolean initiallyCreateBuffers) {
        drain();
    }

    /**
     * Takes back a bitmap whose last reference was released. Immutable bitmaps cannot be reused,
     * so they are freed.
     */
    synchronized void recycle(Bitmap bitmap) {
        // An already-recycled bitmap can be neither reused nor freed again, so it is ignored.
        if (bitmap.isRecycled()) {
            return;
        }
        if (bitmap.isMutable()) {
            // A parked bitmap stays counted in the budget while it waits for reuse.
            _freeBitmaps.add(bitmap);
        } else {
            _allocatedBytes -= bytesOf(bitmap);
            bitmap.recycle();
        }
    }

    /**
     * Linear search for an exact width, height and config match; the first match is removed from
     * the list and returned.
     */
    private Bitmap takeFree(Dimension size, Bitmap.Config config) {
        Iterator<Bitmap> iterator = _freeBitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            if (bitmap.getWidth() == size.width && bitmap.getHeight() == size.height && bitmap.getConfig() == config) {
                iterator.remove();
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Uses the same estimate as canCreateBitmap, so the additions and subtractions for one bitmap
     * balance.
     */
    private long bytesOf(Bitmap bitmap) {
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }
}
