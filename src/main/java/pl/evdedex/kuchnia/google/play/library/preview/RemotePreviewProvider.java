/*
 * Downloads the folio's preview for the requested orientation through the distribution service and
 * scales it to the descriptor's width and height, returning null when no image comes back.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;

/**
 * A simple {@link pl.evdedex.kuchnia.google.play.library.preview.PreviewProvider} that uses an {@link pl.evdedex.kuchnia.google.play.distribution.DistributionService} with a {@link
 * pl.evdedex.kuchnia.google.play.image.BitmapFactory} to provide previews of folios downloaded from a remote source.
 */
class RemotePreviewProvider implements PreviewProvider {

    /**
     * Both collaborators are fixed at construction and the provider keeps no other state, so calls
     * for different descriptors share nothing here.
     */
    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    //
    // INIT
    //

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) throws InterruptedException {
        Folio folio = previewDescriptor.folio;
        Orientation orientation = previewDescriptor.orientation;
        int width = previewDescriptor.dimensions.width;
        // The height comes from the descriptor, which derived it from the folio's target
        // dimensions or from a fixed ratio to the width.
        int height = previewDescriptor.dimensions.height;
        RefCountedBitmap unscaledBitmap = null;

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), previewDescriptor);

        unscaledBitmap = _distributionService.getLibraryPreview(folio, orientation);
        RefCountedBitmap scaledBitmap;
        if (unscaledBitmap != null) {
            scaledBitmap = _bitmapFactory.createScaledBitmap(unscaledBitmap, width, height);

            // When the factory produced a new bitmap, the downloaded one is no longer needed and
            // its reference is released. When the factory returned the same object, that reference
            // is handed to the caller unreleased.
            if (scaledBitmap != unscaledBitmap) {
                unscaledBitmap.release();
            } else {
                scaledBitmap = unscaledBitmap;
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), previewDescriptor);
        } else {
            // A null download is returned as null, with no scaling attempted and nothing released.
            scaledBitmap = unscaledBitmap;

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), previewDescriptor);
        }

        return scaledBitmap;
    }
}
