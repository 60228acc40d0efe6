/*
 * Loads preview bitmaps for folios and keeps them in a memory cache and a disk cache. submit
 * attaches each RequestFuture to one RequestFulfiller per PreviewDescriptor, kept in a concurrent
 * map; the fulfiller draws on the two caches and the remote provider through two schedulers. When
 * a fulfiller finishes, its done handler removes it from the map. If the bitmap's width matches
 * the configured width for its orientation, the handler also copies it, on the executor, into each
 * cache whose folio list contains that folio. The synchronized setters change this configuration
 * and restart prefetchers, which run only after an orientation, a non-empty folio list and a
 * positive width are set.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Main access point for the {@link PreviewProvider} subsystem.
 */
@Singleton
public class FolioPreviewProvider {

	/**
	 * Replaced on every reset; the old prefetcher is always cancelled before a new one is created.
	 */
	private PreviewPrefetcher _memoryCachePrefetcher;
	private PreviewPrefetcher _diskCachePrefetcher;
	/**
	 * Null until a setter runs; while null, the done handler writes nothing to that cache.
	 */
	private List<Folio> _foliosToCacheInMemory = null;
	private List<Folio> _foliosToCacheOnDisk = null;
	/**
	 * 0 means the width is not set; descriptorMatchesCurrentConfiguration compares descriptor
	 * widths against these values.
	 */
	private int _portraitWidth = 0;
	private int _landscapeWidth = 0;
	private Orientation _highPriorityOrientation = null;

	/**
	 * This handler is called when a {@link RequestFulfiller} is done. The
	 * resulting {@link RefCountedBitmap} is cached according to the value of
	 * {@link #_foliosToCacheInMemory} and {@link #_foliosToCacheOnDisk}.
	 */
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
		@Override
		public void onDispatch(RequestFulfiller.Result result) {
			// Runs once per fulfiller: it unregisters itself, and the two-argument remove deletes
			// the map entry only if it still points to this fulfiller, so a newer fulfiller for
			// the same descriptor stays in place.
			final RequestFulfiller fulfiller = result.fulfiller;
			final PreviewDescriptor descriptor = fulfiller.getDescriptor();
			fulfiller.getDoneSignal().remove(this);
			_descriptorToFulfillerMap.remove(descriptor, fulfiller);

			final RefCountedBitmap previewBitmap = result.previewBitmap;
			if (previewBitmap != null) {
				// retain to make sure the bitmap doesn't get reclaimed while
				// we're using it
				previewBitmap.retain();
				// Reads the configuration under the same lock the setters use, so widths and folio
				// lists are seen together.
				synchronized (FolioPreviewProvider.this) {
					if (descriptorMatchesCurrentConfiguration(descriptor)) {
						if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
							// cacheInBackgroundThread takes its own retain, so the release below
							// only balances this handler's retain.
							cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
						}
						if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
						}
					}
				}
				previewBitmap.release();
			}
		}
	};

	/**
	 * Only cancelled futures need cleanup: the fulfiller is told to drop the future. If no
	 * fulfiller is mapped any more, nothing happens.
	 */
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
		@Override
		public void onDispatch(RequestFuture future) {
			if (future.isCancelled()) {
				final RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
				if (fulfiller != null) {
					fulfiller.removeRequestFuture(future);
				}
			}
		}
	};

	/**
	 * Holds at most one fulfiller per descriptor; lookups rely on PreviewDescriptor's equals and
	 * hashCode.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;

	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

	FolioPreviewProviderDependencyFactory _dependencyFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _executor;

	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor) {
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;
		_memoryCache = dependencyFactory.createMemoryCache();
		_diskCache = dependencyFactory.createDiskCache();
		_remoteProvider = dependencyFactory.createRemotePreviewProvider();

		// Remote and disk loads get separate schedulers on the same executor, each with size limit
		// 2 and preemption allowed.
		final int MAX_TASK_SIZE = 2;
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, MAX_TASK_SIZE, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, MAX_TASK_SIZE, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}

	/**
	 * Only creates the future; it does nothing until it is passed to submit and something later
	 * calls setFinalResult or cancels it.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
		return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
	}

	/**
	 * A lock-free retry loop. It finds or creates the fulfiller for the descriptor, and if another
	 * thread wins putIfAbsent it discards its own and retries with the winner. A false from
	 * addRequestFuture means the fulfiller has already finished, so that stale entry is removed
	 * and a fresh fulfiller is tried.
	 */
	public void submit(RequestFuture future) {
		// Added before the future reaches any fulfiller, so a cancellation at any later point is
		// seen by the cleanup handler.
		future.getDoneSignal().add(_requestFutureCleanupHandler);
		final PreviewDescriptor descriptor = future.getDescriptor();
		boolean success = false;
		RequestFulfiller fulfiller = null;
		while (!success) {
			while (fulfiller == null) {
				fulfiller = _descriptorToFulfillerMap.get(descriptor);
				if (fulfiller == null) {
					fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].", android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
					// The done handler is attached before the fulfiller is published in the map,
					// so no completion can be missed.
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					final RequestFulfiller existingFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
					if (existingFulfiller != null) {
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.", android.os.Process.myTid(), descriptor, System.identityHashCode(existingFulfiller));
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null;
					}
				} else {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.", android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				}
			}
			success = fulfiller.addRequestFuture(future);
			if (!success) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.", android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				_descriptorToFulfillerMap.remove(descriptor, fulfiller);
				fulfiller = null;
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].", android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
			}
		}
	}

	public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
		_highPriorityOrientation = orientation;
		resetBothPrefetchers();
	}

	/**
	 * With a stored width of 768, passing 768 does nothing and 1024 resets. With a stored width of
	 * 0, any value resets, including 0 again.
	 */
	public synchronized void setPortraitWidthToCache(int width) {
		if (_portraitWidth == 0 || _portraitWidth != width) {
			_portraitWidth = width;
			resetBothPrefetchers();
		}
	}

	/**
	 * The caller's list is wrapped, not copied, so later changes to it show through. Only the
	 * memory prefetcher restarts.
	 */
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
		_foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}

	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
		_foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}

	/**
	 * The memory list becomes empty and both prefetchers are cancelled without being restarted.
	 * trimCache receives the empty list, and an interruption is ignored, so the method still
	 * returns normally.
	 */
	public synchronized void stopCachingAndClearMemoryCache() {
		_foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}
		try {
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException e) {
			// do nothing
		}
	}

	private synchronized void resetMemoryPrefetcher() {
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		// Without an orientation, a non-empty folio list and at least one positive width, no new
		// prefetcher starts; the field then keeps pointing at the cancelled one.
		if (_highPriorityOrientation != null && _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
					_portraitWidth, _landscapeWidth, _foliosToCacheInMemory, _highPriorityOrientation);
			_memoryCachePrefetcher.start();
		}
	}

	private synchronized void resetDiskPrefetcher() {
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}
		if (_highPriorityOrientation != null && _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
			_diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE), _portraitWidth, _landscapeWidth,
					_foliosToCacheOnDisk, _highPriorityOrientation);
			_diskCachePrefetcher.start();
		}
	}

	private synchronized void resetBothPrefetchers() {
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}

	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
		// Example: with a portrait width of 768, a portrait descriptor of width 768 matches; a
		// landscape descriptor matches only if its width equals _landscapeWidth, which is 0 when
		// unset.
		return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
				|| (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
	}

	private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache) {

		// This retain keeps the bitmap alive after the caller releases it. FutureTask.done runs on
		// success, exception or cancellation, so the release always follows.
		bitmap.retain();

		final FutureTask<Void> cacheTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				cache.cachePreview(bitmap, descriptor);
				return null;
			}
		}) {
			@Override
			protected void done() {
				bitmap.release();
			}
		};
		_executor.execute(cacheTask);
	}

	/**
	 * A FutureTask whose value is not computed but pushed in through setFinalResult, with a signal
	 * fired when it completes.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {
		private volatile RequestCallable _callable;
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

		RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory) {
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = signalFactory.createSignal();
		}

		/**
		 * Stores the bitmap, then run() executes the callable on this thread and completes the
		 * future with it. If the future was already cancelled, run() leaves it unchanged. The
		 * callable reference is then dropped.
		 */
		public void setFinalResult(RefCountedBitmap bitmap) {
			_callable.setFinalResult(bitmap);
			run();
			_callable = null;
		}

		public PreviewLoadPriority getPriority() {
			return _priority;
		}

		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}

		public Signal<RequestFuture> getDoneSignal() {
			return _doneSignal;
		}

		/**
		 * Fires on normal completion and on cancellation alike, which lets the provider's cleanup
		 * handler react to cancels.
		 */
		@Override
		protected void done() {
			super.done();
			_doneSignal.dispatch(this);
		}
	}

	/**
	 * Returns whatever setFinalResult last stored, or null if nothing was set. volatile makes the
	 * stored value visible to whichever thread calls call().
	 */
	static class RequestCallable implements Callable<RefCountedBitmap> {
		private volatile RefCountedBitmap _refCountedBitmap = null;

		@Override
		public RefCountedBitmap call() throws Exception {
			return _refCountedBitmap;
		}

		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_refCountedBitmap = refCountedBitmap;
		}
	}
}
