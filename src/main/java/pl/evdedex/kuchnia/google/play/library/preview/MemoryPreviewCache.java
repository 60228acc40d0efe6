/*
 * Keeps reference-counted preview bitmaps in memory, grouped by folio id. Each entry is matched by
 * orientation, width, height and the folio's preview version for that orientation. cachePreview
 * retains a bitmap once when it adds an entry, and trimCache releases that reference when a
 * folio's entries are dropped, so the cache holds exactly one reference per stored entry. Lookups
 * scan the folio's short list linearly. All public methods and the private removal helper
 * synchronize on the instance, so the map is only touched under that lock.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;

/**
 * Simple in-memory cache of {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap} with {@link pl.evdedex.kuchnia.google.play.library.preview.PreviewDescriptor} as a lookup key.
 */
class MemoryPreviewCache implements PreviewCache {

    /**
     * Maps a folio id to that folio's entries. A list is created only on a first cache, where it
     * at once gets an entry, and it is removed as a whole, so a present id always has at least one
     * entry.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    /**
     * Matches on all four key parts. The version is read from the folio's portrait or landscape
     * preview version, so a changed version on the folio makes older entries stop matching.
     * Returns the stored bitmap itself, or null when the folio has no entries or none of them
     * matches.
     */
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor previewDescriptor) {
        Folio folio = previewDescriptor.folio;
        Orientation orientation = previewDescriptor.orientation;
        int width = previewDescriptor.dimensions.width;
        int height = previewDescriptor.dimensions.height;
        int version = (previewDescriptor.orientation == Orientation.PORTRAIT ?
                previewDescriptor.folio.getPortraitPreviewVersion() :
                previewDescriptor.folio.getLandscapePreviewVersion());

        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());
        if (cacheEntries != null) {
            for (CacheEntry cacheEntry : cacheEntries) {
                if (cacheEntry.width == width &&
                    cacheEntry.height == height &&
                    cacheEntry.orientation == orientation &&
                    cacheEntry.version == version) {
                    return cacheEntry.bitmapRefCounter;
                }
            }
        }

        return null;
    }

    /**
     * Adds an entry unless one with the same width, height, orientation and version exists. A
     * duplicate is not retained again and is not added, and the call still returns true, as it
     * does on every path.
     */
    @Override
    public synchronized boolean cachePreview(RefCountedBitmap imageToCache, PreviewDescriptor previewDescriptor) {
        Folio folio = previewDescriptor.folio;
        Orientation orientation = previewDescriptor.orientation;
        int width = previewDescriptor.dimensions.width;
        int height = previewDescriptor.dimensions.height;
        int version = (previewDescriptor.orientation == Orientation.PORTRAIT ?
                previewDescriptor.folio.getPortraitPreviewVersion() :
                previewDescriptor.folio.getLandscapePreviewVersion());

        String folioId = folio.getId();
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folioId);

        boolean entryAlreadyCached = false;
        if (cacheEntries != null) {
            for (CacheEntry cacheEntry : cacheEntries) {
                if ((height == cacheEntry.height) &&
                    (width == cacheEntry.width) &&
                    (orientation == cacheEntry.orientation) &&
                    (version == cacheEntry.version)) {
                    entryAlreadyCached = true;
                    break;
                }
            }
        } else {
            cacheEntries = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, cacheEntries);
        }

        if (!entryAlreadyCached) {
            // The cache takes its own reference here, which is matched by the release in
            // uncachePreviewsByFolioId.
            imageToCache.retain();
            cacheEntries.add(new CacheEntry(imageToCache, orientation, width, height, version));
        }

        return true;
    }

    /**
     * Reuses getPreview; Java monitors are reentrant, so calling another synchronized method here
     * does not block.
     */
    @Override
    public synchronized boolean isCached(PreviewDescriptor previewDescriptor) {
        return getPreview(previewDescriptor) != null;
    }

    /**
     * Example: cached ids A, B and C with folios to retain whose ids are A and C leaves only A and
     * C, and B's bitmaps are released. An empty collection drops everything.
     */
    @Override
    public synchronized void trimCache(Collection<Folio> foliosToRetain) {
        Set<String> folioIdsToRetain = new HashSet<String>(foliosToRetain.size());
        for (Folio folio : foliosToRetain) {
            folioIdsToRetain.add(folio.getId());
        }

        // Ids are collected first and removed afterwards, because removing from a HashMap while
        // iterating its key set would throw ConcurrentModificationException.
        List<String> folioIdsToExclude = new ArrayList<String>();
        for (String folioId : _folioIdToCacheEntries.keySet()) {
            if (!folioIdsToRetain.contains(folioId)) {
                folioIdsToExclude.add(folioId);
            }
        }

        for (String folioIdToExclude : folioIdsToExclude) {
            uncachePreviewsByFolioId(folioIdToExclude);
        }
    }

    private synchronized void uncachePreviewsByFolioId(String folioId) {
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(folioId);
        if (cacheEntries != null) {
            for (CacheEntry cacheEntry : cacheEntries) {
                cacheEntry.bitmapRefCounter.release();
            }
        }
    }

    private static class CacheEntry {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}
