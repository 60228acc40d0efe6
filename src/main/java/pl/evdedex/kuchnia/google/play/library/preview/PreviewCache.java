package pl.evdedex.kuchnia.google.play.library.preview;

import java.util.Collection;

import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Folio;

/**
 * Represents a {@link pl.evdedex.kuchnia.google.play.library.preview.PreviewProvider} that may {@link #cachePreview(pl.evdedex.kuchnia.google.play.image.RefCountedBitmap,
 * pl.evdedex.kuchnia.google.play.library.preview.PreviewDescriptor) cache} previews for later use. Exposes a {@link #trimCache(java.util.Collection) method} that allows clearance of the
 * cache so that only items in the specified library of folios are kept in the cache.
 */
public interface PreviewCache extends PreviewProvider {

    /**
     * Attempts to cache the specified image for later use by a preview cache. The caller of this method must not
     * {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap#release() release} the image that's passed in.
     *
     * @param imageToCache      Image to cache. The caller must not release the bitmap ref counter.
     * @param previewDescriptor Description of the image.
     * @return A boolean indicating operation success/failure.
     */
    boolean cachePreview(RefCountedBitmap imageToCache, PreviewDescriptor previewDescriptor);

    /**
     * Indicates whether the cache contains a preview for the specified descriptor.
     *
     * @param previewDescriptor Descriptor of a preview.
     * @return A boolean indicating the caching status of the preview.
     */
    boolean isCached(PreviewDescriptor previewDescriptor);

    /**
     * Clears all cached previews of folios that are not in the specified collection.
     *
     * @param foliosToRetain Collection of folios that should not be removed from cache.
     * @throws InterruptedException Thrown when the thread running the preview cache was interrupted.
     */
    void trimCache(Collection<Folio> foliosToRetain) throws InterruptedException;
}
