/*
 * Decodes a raster asset's file into a ref-counted bitmap; unlike the PDF renderer it keeps no
 * viewport or scaling state, only the asset and the bitmap factory.
 */
package pl.evdedex.kuchnia.google.play.content;

import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;

/**
 * The @class RasterAssetRenderer obtains a bitmap from an input file
 */
public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;

    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> scheduler, BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Each call decodes from the asset URI's path; the renderer itself holds no bitmap between
        // calls.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
