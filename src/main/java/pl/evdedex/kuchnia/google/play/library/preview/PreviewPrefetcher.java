/*
 * Fills a preview cache with the missing previews for a list of folios, as a chain of asynchronous
 * steps in which each step's completion schedules the next. start trims the cache on the executor.
 * A task then finds the next uncached descriptor, the preview provider loads it, and a cache task
 * stores the bitmap before the lookup repeats. Folios are visited in the initial orientation and
 * then once more in the other one, and an orientation with a non-positive width is skipped. The
 * done signal fires when descriptors run out, a lookup fails, or a step is cancelled.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

class PreviewPrefetcher {

    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewCache _cache;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final Collection<Folio> _foliosToCache;
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /**
     * The iterator, the current orientation and the other-orientation flag together hold the walk
     * position; after construction they change only while this instance's lock is held.
     */
    private Iterator<Folio> _folioIterator;
    private Orientation _currentOrientationToFetch;
    private boolean _shouldCacheOtherOrientation;
    /**
     * Volatile because cancel writes it without the lock while executor threads read it before
     * scheduling each new step.
     */
    private volatile boolean _cancelled = false;
    BackgroundExecutor _executor;

    /**
     * The walk starts at the first folio in the given orientation, with the other orientation
     * still pending.
     */
    PreviewPrefetcher(PreviewCache cache,
                      FolioPreviewProvider previewProvider,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      int portraitWidth, int landscapeWidth,
                      List<Folio> foliosToCache, Orientation initialOrientationToCache,
                      SignalFactory signalFactory, BackgroundExecutor executor) {
        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = initialOrientationToCache;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = foliosToCache.iterator();
    }

    //
    // PUBLIC METHODS
    //

    public synchronized void start() {
        // Rejects a start after cancel. The trim runs first, so the later isCached checks see a
        // cache that holds only these folios.
        if (_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        Callable<Void> trimCacheTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        // done() runs when the trim finishes, throws or is cancelled. Anything but cancellation,
        // including a trim that threw, continues with the first descriptor lookup.
        FutureTask<Void> trimCacheFutureTask = new FutureTask<Void>(trimCacheTask) {
            @Override
            protected void done() {
                super.done();
                if (!this.isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(trimCacheFutureTask);
    }

    public void cancel() {
        _cancelled = true;
    }

    //
    // LOADING & CACHING
    //

    private synchronized boolean hasNextDescriptor() {
        // Example: with initial PORTRAIT, portrait width 300 and landscape width 0, this stays
        // true only while portrait folios remain, because the other orientation needs a positive
        // width. With an empty folio list it is false at once.
        return ((_folioIterator.hasNext() && (getCurrentWidth() > 0))
            || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && (getOtherWidth() > 0)));
    }

    /**
     * The positive-width checks keep PreviewDescriptor's constructor from throwing. The recursive
     * call happens at most once: switchToOtherOrientation clears the flag and restarts the
     * iterator, so the nested call takes the first branch.
     */
    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor nextDescriptor;

        if (_folioIterator.hasNext() && (getCurrentWidth() > 0)) {
            nextDescriptor = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && (getOtherWidth() > 0)) {
            switchToOtherOrientation();
            nextDescriptor = getNextDescriptor();
        } else {
            nextDescriptor = null;
        }

        return nextDescriptor;
    }

    private synchronized void scheduleGetNextPreviewTask() {
        if (!this._cancelled) {
            Callable<PreviewDescriptor> getNextPreviewDescriptorTask = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor nextDescriptor = null;

                    // Runs on an executor thread and skips descriptors already cached. An
                    // interrupt ends the scan with a null result, and Thread.interrupted clears
                    // the thread's flag.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        PreviewDescriptor candidateNextDescriptor = PreviewPrefetcher.this.getNextDescriptor();
                        if (!_cache.isCached(candidateNextDescriptor)) {
                            nextDescriptor = candidateNextDescriptor;
                            break;
                        }
                    }

                    return nextDescriptor;
                }
            };

            FutureTask<PreviewDescriptor> getNextPreviewDescriptorFutureTask = new FutureTask<PreviewDescriptor>(getNextPreviewDescriptorTask) {
                @Override
                protected void done() {
                    super.done();

                    // Locks the same monitor as the synchronized methods, so this decision does
                    // not interleave with other scheduling. A null descriptor, from either an
                    // exhausted walk or a task that threw, ends prefetching.
                    synchronized (PreviewPrefetcher.this) {
                        if (!this.isCancelled()) {
                            PreviewDescriptor nextDescriptor;
                            try {
                                nextDescriptor = this.get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
                                nextDescriptor = null;
                            }
                            if (nextDescriptor != null) {
                                PreviewPrefetcher.this.scheduleLoadTask(nextDescriptor);
                            } else {
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };

            _executor.execute(getNextPreviewDescriptorFutureTask);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
        if (!_cancelled) {
            FolioPreviewProvider.RequestFuture loadFutureTask = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());

            // The done handler is attached before the request is submitted, and it removes itself
            // when it fires.
            loadFutureTask.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
            _previewProvider.submit(loadFutureTask);
        }
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // This extra reference keeps the bitmap alive until the cache task ends. done() drops
            // it whether caching succeeded, threw or was cancelled; MemoryPreviewCache takes its
            // own reference when it stores the bitmap.
            bitmap.retain();

            Callable<Void> cachePreviewTask = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            FutureTask<Void> cachePreviewFutureTask = new FutureTask<Void>(cachePreviewTask) {
                @Override
                protected void done() {
                    super.done();
                    bitmap.release();
                    if (!this.isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };

            _executor.execute(cachePreviewFutureTask);
        }
    }

    /**
     * Any orientation other than PORTRAIT uses the landscape width.
     */
    private int getCurrentWidth() {
        return (_currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth);
    }

    private int getOtherWidth() {
        return (_currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth);
    }

    /**
     * Allowed once: it flips the orientation, restarts the iterator over the full folio list and
     * clears the flag, so a second call throws.
     */
    private void switchToOtherOrientation() {
        if (!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }

        _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }

    /**
     * One handler instance serves every load and detaches itself from each request's signal. A
     * load that threw or returned null moves on to the next descriptor, a loaded bitmap goes to
     * the cache task, and a cancelled load ends prefetching.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture loadFuture) {
            loadFuture.getDoneSignal().remove(this);
            if (!loadFuture.isCancelled()) {
                RefCountedBitmap result = null;

                try {
                    result = loadFuture.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", loadFuture.getDescriptor());
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", loadFuture.getDescriptor());
                }

                if (result == null) {
                    scheduleGetNextPreviewTask();
                } else {
                    scheduleCacheTask(result, loadFuture.getDescriptor());
                }
            } else {
                _doneSignal.dispatch(null);
            }
        }
    };
}
