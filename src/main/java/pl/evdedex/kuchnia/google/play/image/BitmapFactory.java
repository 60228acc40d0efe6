package pl.evdedex.kuchnia.google.play.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;

/**
 * Creates, scales and copies bitmaps, drawing reusable buffers from the BitmapPool where the size
 * allows and decoding oversized images with a power-of-two sample size instead.
 */
@Singleton
public class BitmapFactory {
    /**
     * Computed once at class load from the system display metrics, so it never changes afterwards.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * Static, so it is filled by the static injection binding rather than by the members injector.
     */
    @Inject static DeviceUtils _deviceUtils;

    @Inject FileUtils _fileUtils;
    @Inject SettingsService _settingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BitmapPool _bitmapPool;
    @Inject FolioViewModel _model;
    @Inject MemoryManager _memoryManager;

    /**
     * The constructor injects itself through the application graph, so the fields are set even
     * when the class is built directly with new.
     */
    @Inject public BitmapFactory() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    /**
     * Decodes the given asset without using the BitmapPool. The bitmap held in
     * options.inBitmap is reused when its size matches the asset, otherwise it is recycled.
     *
     * @param article article of the asset (unused)
     * @param overlay overlay reported to the memory manager on OutOfMemoryError
     * @param lifecycleState lifecycle state reported to the memory manager on OutOfMemoryError
     * @param asset Asset content to decode
     * @param options options to reuse, or <code>null</code> to create new ones
     * @return the options with inBitmap set to the decoded bitmap, or <code>null</code> in inBitmap if decoding failed
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(
            Article article,
            Overlay overlay,
            IContentLifecycle.LifecycleState lifecycleState,
            Asset asset, android.graphics.BitmapFactory.Options options) {
        // Fresh options are mutable so the decoded bitmap can later be handed back as inBitmap for
        // reuse.
        if (options == null) {
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else if (options.inBitmap != null){
            // The old bitmap is reused only when no downsampling is requested and its size matches
            // the asset exactly; any other case could not decode into it.
            if (options.inSampleSize == 1 && asset.size.width == options.inBitmap.getWidth() && asset.size.height  == options.inBitmap.getHeight()) {
                // use options unmodified
            } else {
                // The mismatched bitmap is recycled here because nothing else holds it once
                // inBitmap is cleared.
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }
        final String path = asset.uri.getPath();
        Bitmap result = null;
        try {
            result = android.graphics.BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError err) {
            // An OutOfMemoryError is swallowed and reported, leaving result null so the caller
            // sees inBitmap as null.
            _memoryManager.onOutOfMemory(overlay, lifecycleState);
        }
        // The decoded bitmap travels back in inBitmap so the same options can be passed in on the
        // next call.
        options.inBitmap = result;
        return options;
    }

    /**
     * Decodes the bitmap at the given path and returns reference counted
     * android.graphics.Bitmap wrapper. This Bitmap can be used everywhere where
     * android.graphics.Bitmap is used.
     *
     * No render errors are checked.
     *
     * @param path Path to the Bitmap
     * @return {@link RefCountedBitmap} or <code>null</code> if failed to decode
     */
    public RefCountedBitmap decodeFile(String path) {
        RefCountedBitmap refCountedBitmap;

        // The path is normalised before both the bounds read and the decode so they open the same
        // file.
        path = _fileUtils.normalizeUnicodeInFilePath(path);

        // Don't pool oversized bitmaps, decode them in place.
        Dimension origDim = getDimensions(path);
        // When the image fits within MAX_BITMAP_SIZE the sample size is 1 and a pooled buffer of
        // the exact size is used.
        int inSampleSize = getMinimumInSampleSize(origDim);
        Dimension fileDim = getScaledDimensions(origDim, inSampleSize);
        if (inSampleSize == 1) {
            refCountedBitmap = _bitmapPool.getBitmap(
                    fileDim,
                    Bitmap.Config.ARGB_8888, false);

            // A null from the pool falls through to the failure log and a null return.
            if (refCountedBitmap != null){
                android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(
                        refCountedBitmap.getBitmap(), inSampleSize);
                Bitmap decodeResult = android.graphics.BitmapFactory.decodeFile(path,
                        options);
                // Success requires the decoder to have written into the pooled bitmap itself; a
                // different or null result means reuse failed, so the pooled reference is
                // released.
                if (decodeResult != null && decodeResult == refCountedBitmap.getBitmap())
                {
                    refCountedBitmap.setOptions(options);
                }
                else{
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        }
        else{
            // Downsampled images get no pooled buffer; the decoder allocates a new bitmap, which
            // is then wrapped for reference counting.
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null,
                    inSampleSize);

            Bitmap resultBmp = android.graphics.BitmapFactory.decodeFile(path, options);
            refCountedBitmap = _bitmapPool.refCountBitmap(resultBmp, options);
        }

        if (refCountedBitmap == null){
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Decodes the bitmap with given byte array and returns reference counted
     * android.graphics.Bitmap wrapper. This Bitmap can be used everywhere where
     * android.graphics.Bitmap is used.
     *
     * Bitmaps larger than MAX_BITMAP_SIZE are decoded directly with a sample size,
     * without taking a bitmap from the pool.
     *
     * @param imageData Content of the image, file.
     * @param offset byte array start offset
     * @param len byte array length
     * @return {@link RefCountedBitmap} or <code>null</code> if failed to decode
     */
    public RefCountedBitmap decodeByteArray(byte[] imageData, int offset, int len) {
        Bitmap decodeResult = null;
        RefCountedBitmap outRefCountedBitmap = null;

        Dimension origDim = getDimensions(imageData, offset, len);
        int inSampleSize = getMinimumInSampleSize(origDim);
        Dimension targetScaledDimension = getScaledDimensions(origDim, inSampleSize);
        if (inSampleSize == 1) {
            outRefCountedBitmap = _bitmapPool.getBitmap(
                    targetScaledDimension,
                    Bitmap.Config.ARGB_8888, false);
            if (outRefCountedBitmap != null) {
                android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(
                        outRefCountedBitmap.getBitmap(), 1);
                decodeResult = android.graphics.BitmapFactory.decodeByteArray(imageData, offset, len, options);
                // Same identity check as in decodeFile: only a decode into the pooled bitmap
                // counts as success.
                if (decodeResult != null && decodeResult == outRefCountedBitmap.getBitmap())
                {
                    outRefCountedBitmap.setOptions(options);
                }
                else {
                    // This path logs twice, once here and again through the null check below.
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    outRefCountedBitmap.release();
                    outRefCountedBitmap = null;
                }
            }
        }
        else{
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(
                    null,
                    inSampleSize);

            decodeResult = android.graphics.BitmapFactory.decodeByteArray(imageData, offset, len, options);
            outRefCountedBitmap = _bitmapPool.refCountBitmap(decodeResult, options);
        }

        if (outRefCountedBitmap == null){
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return outRefCountedBitmap;
    }

    /**
     * Returns the smallest power of two that brings the larger side within MAX_BITMAP_SIZE,
     * because the decoder works best with power-of-two sample sizes. Example with a limit of 2048:
     * width 5000 needs a ratio of ceil(5000/2048) = 3, rounded up to 4.
     */
    public int getMinimumInSampleSize(Dimension dimension) {
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE){
            // The integer cast of the log ratio can round down when the floating-point log is
            // slightly under a whole number; ceil is applied before the cast to keep the power
            // from falling short.
            return (int)Math.pow(2, (int)(Math.ceil(Math.log(((int)((dimension.width > dimension.height) ? Math.ceil(dimension.width / (double)MAX_BITMAP_SIZE) : Math.ceil(dimension.height / (double)MAX_BITMAP_SIZE)))) / Math.log(2))));
        }
        return 1;
    }

    /**
     * Integer division truncates, so 5000 / 4 gives 1250. The decoder may round differently, so
     * the result is a target size.
     */
    public Dimension getScaledDimensions(Dimension sourceDimensions, int inSample){
        if (inSample < 1){
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        // With a sample size of 1 the same Dimension instance is returned, not a copy.
        Dimension scaledDimensions = sourceDimensions;

        if (inSample != 1){
            scaledDimensions = new Dimension(sourceDimensions.width / inSample,
                    sourceDimensions.height / inSample);
        }
        return scaledDimensions;
    }

    /**
     * Draws the given bitmap scaled to the given size into a bitmap taken from
     * the BitmapPool.
     *
     * @param sourceBmp bitmap to scale
     * @param newWidth new Width
     * @param newHeight new Height
     * @return the scaled {@link RefCountedBitmap}, or <code>sourceBmp</code> if it already has the given size
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap sourceBmp,
                                                  int newWidth, int newHeight)
    {
        Bitmap smallBitmap = sourceBmp.getBitmap();
        final int oldBitmapWidth = smallBitmap.getWidth();
        final int oldBitmapHeight = smallBitmap.getHeight();

        // The target bitmap may be smaller or larger than the source; the names large and small do
        // not reflect the actual sizes.
        if (newWidth != oldBitmapWidth || newHeight != oldBitmapHeight) {
            RefCountedBitmap largeBitmap  = _bitmapPool.getBitmap(new Dimension(newWidth,newHeight),
                    Bitmap.Config.ARGB_8888, false);
            if (largeBitmap == null) {
                return null;
            }

            Canvas c = new Canvas();
            Paint paint = new Paint();
            // Filtering smooths the result when the source is stretched or shrunk onto the target
            // rectangle.
            paint.setFilterBitmap(true);
            c.setBitmap(largeBitmap.getBitmap());
            c.drawBitmap(smallBitmap,
                    null,
                    new Rect(0, 0, newWidth, newHeight), paint);
            // The options are cleared because this bitmap was drawn, not decoded, so no decode
            // options describe it.
            largeBitmap.setOptions(null);
            return largeBitmap;
        }
        // When the size already matches, the caller gets back the same reference it passed in.
        return sourceBmp;
    }

    /**
     * Creates a {@link RefCountedPdfBitmap} from a copy of the given Bitmap.
     * The pool is drained first if it cannot create a bitmap of that size.
     *
     * @param source Bitmap to copy
     * @return {@link RefCountedPdfBitmap} or <code>null</code> if source is <code>null</code>
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap source)
    {
        RefCountedPdfBitmap bitmap = null;
        if (source != null){
            // The pool is emptied first to free memory for the copy when the pool reports it
            // cannot create a bitmap of that size.
            if (!_bitmapPool.canCreateBitmap(source.getWidth(),
                    source.getHeight(),
                    source.getConfig())){
                _bitmapPool.drain();
            }

            // The copy keeps the source's config and mutability, so the source can be released
            // independently of the result.
            Bitmap copy = source.copy(source.getConfig(), source.isMutable());
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(copy, 1);
            bitmap = _bitmapPool.refCountPdfBitmap(copy, options);
        }
        return bitmap;
    }



    public void releaseResources(boolean initiallyCreateBuffers) {
        _bitmapPool.releaseResources(initiallyCreateBuffers);
    }

    private Dimension getDimensions(String path) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // Only the bounds are read; no pixel memory is allocated. A failed read leaves outWidth
        // and outHeight at -1.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    private Dimension getDimensions(byte[] imageData, int offset, int len) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(imageData, offset, len, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Returns 2048, or 4096 when the larger screen side exceeds 2048. Screens over 4096 are logged
     * as unsupported but still get 4096.
     */
    private static int getMaxBitmapSize(){
        int bitmapSize = 2048;
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int maxDimension = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        if (maxDimension > bitmapSize) {
            // The first half of this condition repeats the enclosing check, so only the upper
            // bound decides the branch.
            if (maxDimension > bitmapSize && maxDimension <= 2 * bitmapSize){
                bitmapSize = 2 * bitmapSize;
            }
            else{
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDimension);
                bitmapSize = 2 * bitmapSize;
            }
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", bitmapSize);
        return bitmapSize;
    }

}
