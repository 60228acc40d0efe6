package pl.evdedex.kuchnia.google.play.library.preview;

import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;

/**
 * Represents an object that can provide {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap} previews for folios.
 */
interface PreviewProvider {

    /**
     * Provides a {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap} previews for a folio described by the specified {@link pl.evdedex.kuchnia.google.play.library.preview.PreviewDescriptor}.
     * Note: {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap} returned by reference counted and must thus be {@link
     * pl.evdedex.kuchnia.google.play.image.RefCountedBitmap#release() released} in order to not leak memory.
     *
     * @param previewDescriptor Description of the preview requested.
     * @return {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap} describes by the specified {@link pl.evdedex.kuchnia.google.play.library.preview.PreviewDescriptor}.
     */
    RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) throws InterruptedException;
}
