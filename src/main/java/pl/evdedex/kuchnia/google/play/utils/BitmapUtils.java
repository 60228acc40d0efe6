/*
 * Builds decode options that let BitmapFactory decode into an existing bitmap. It also estimates a
 * bitmap's memory as width times height times bytes per pixel for a Bitmap.Config.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {
    @Inject
    public BitmapUtils() {
    }

    /**
     * inBitmap makes the decoder reuse that bitmap's memory instead of allocating new memory, and
     * inMutable is set because a reused bitmap must be mutable.
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = inBitmap;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return options;
    }

    /**
     * Assumes ARGB_8888, so 100 by 50 pixels gives 100 * 50 * 4 = 20000 bytes.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        return width * height * getBytesPerPixel(config);
    }

    /**
     * ARGB_4444 counts as 4 bytes per pixel from API 19 and as 2 below it. Any config not listed
     * here throws IllegalArgumentException.
     */
    public int getBytesPerPixel(Bitmap.Config config) {
        int bpp;
        switch (config) {
            case ALPHA_8:
                bpp = 1;
                break;
            case RGB_565:
                bpp = 2;
                break;
            case ARGB_4444:
                bpp = Build.VERSION.SDK_INT >= 19 ? 4 : 2;
                break;
            case ARGB_8888:
                bpp = 4;
                break;
            default:
            {
                throw new IllegalArgumentException("Unsupported config: " + config);
            }
        }
        return bpp;
    }
}
