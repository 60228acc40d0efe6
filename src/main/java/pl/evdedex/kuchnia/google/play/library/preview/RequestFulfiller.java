/*
 * Loads the preview for one descriptor on behalf of a changing set of request futures. It tries
 * the memory cache on the calling thread first, then a disk-cache task, then a remote-provider
 * task, and schedules each task at the most urgent priority among the waiting futures. Adding a
 * more urgent future, or removing the most urgent one, replaces the running task with a new one at
 * the new priority and cancels the old one. A listener on each task, holding this object's
 * monitor, acts only if its task is still current: it moves from disk to remote on a null result,
 * or finishes. Finishing sets the result on every future, dispatches the done signal, releases one
 * bitmap reference and clears all state, after which new futures are refused.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;

class RequestFulfiller
{
    /**
     * Payload of the done signal: the fulfiller that finished and its bitmap, which is null when
     * nothing loaded or every request was withdrawn.
     */
    public static class Result
    {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap)
        {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    public RequestFulfiller(PreviewDescriptor descriptor,
                            PreviewCache memoryCache, PreviewCache diskCache, PreviewProvider remoteProvider,
                            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
                            SignalFactory signalFactory)
    {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;

        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;

        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Returns false if loading already finished or the future is already in the set. The best
     * priority is read before adding, so the newcomer is compared with the set as it was. The
     * first future starts the memory/disk/remote chain. A later future whose priority sorts lower,
     * and so is more urgent (getHighestRequestPriority keeps the minimum), reschedules the current
     * task.
     */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture future)
    {
        PreviewLoadPriority oldRequestPriority = getHighestRequestPriority();
        boolean requestFutureAdded = true;
        if (_state == State.DONE || !_requestFutures.add(future))
            requestFutureAdded = false;
        else if (_requestFutures.size() == 1)
            beginWork();
        else if (oldRequestPriority != null && future.getPriority().compareTo(oldRequestPriority) < 0)
        {
            // We need to reschedule the load task with the new priority.
            updateCurrentLoadTask();
        }
        return requestFutureAdded;
    }

    /**
     * Once the last future is gone, loading stops and completes with null.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future)
    {
        synchronized (this)
        {
            if (_state == State.DONE)
                return;

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.",
                     _descriptor, future.getPriority().toString());
            // Unknown futures are ignored, so removing twice has no effect.
            if (_requestFutures.remove(future))
            {
                // Despite its name, this is the best priority of the futures that remain after
                // removal.
                PreviewLoadPriority oldRequestPriority = getHighestRequestPriority();
                if (oldRequestPriority == null)
                {
                    if (_requestFutures.size() != 0)
                        throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                    // No listeners remain, so finish with null; cleanUp then cancels any running
                    // task.
                    handleCompletion(null);
                }
                else if (future.getPriority().compareTo(oldRequestPriority) < 0)
                {
                    // We need to reschedule the load task with the new priority.
                    updateCurrentLoadTask();
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * Linear scan that keeps the priority whose compareTo is smallest; returns null for an empty
     * set.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority()
    {
        PreviewLoadPriority highestRequestPriority = null;
        for (FolioPreviewProvider.RequestFuture requestFuture : _requestFutures)
        {
            PreviewLoadPriority priority = requestFuture.getPriority();
            if (highestRequestPriority == null || priority.compareTo(highestRequestPriority) < 0)
                highestRequestPriority = priority;
        }
        return highestRequestPriority;
    }

    /**
     * Runs only when no load task exists yet; a memory-cache hit completes immediately without
     * scheduling anything.
     */
    private synchronized void beginWork()
    {
        if (_currentTask == null)
        {
            RefCountedBitmap previewBitmap = null;
            try
            {
                previewBitmap = _memoryCache.getPreview(_descriptor);
            }
            catch (InterruptedException e)
            {
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!");
                previewBitmap = null;
            }
            if (previewBitmap != null)
            {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.",
                         android.os.Process.myTid(), _descriptor);
                // handleCompletion releases one reference after handing the bitmap out, so this
                // retain supplies the reference it releases.
                previewBitmap.retain();
                handleCompletion(previewBitmap);
            }
            else
            {
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }            
        }
    }

    /**
     * Must be called in a loading state, and throws in any other. It builds a fresh task for the
     * state's provider, attaches the completion listener, schedules it at the current best
     * priority, makes it current and cancels the previous task.
     */
    private synchronized void updateCurrentLoadTask()
    {
        PreviewProvider provider = null;
        PrioritizedTaskScheduler<PreviewLoadPriority> scheduler = null;
        if (_state == State.LOADING_FROM_DISK)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.",
                     android.os.Process.myTid(), _descriptor);
            provider = _diskCache;
            scheduler = _diskLoadScheduler;
        }
        else if (_state == State.LOADING_REMOTE_RESOURCE)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.",
                     android.os.Process.myTid(), _descriptor);
            provider = _remoteProvider;
            scheduler = _remoteLoadScheduler;
        }
        else
        {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        final AtomicReference<RefCountedBitmap> resultHolder = new AtomicReference<RefCountedBitmap>(null);
        final PreviewProvider localProvider = provider;
        final ListenableFutureTask<RefCountedBitmap> localTask = ListenableFutureTask.create(
            new Callable<RefCountedBitmap>()
            {
                @Override
                public RefCountedBitmap call() throws Exception
                {
                    // Runs on the scheduler's thread without this object's lock.
                    resultHolder.set(localProvider.getPreview(_descriptor));
                    return resultHolder.get();
                }
            });
        localTask.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                // directExecutor runs this on whichever thread completed or cancelled the task, so
                // the monitor serialises it with add, remove and reschedule.
                synchronized (RequestFulfiller.this)
                {
                    // Stale tasks, which were replaced or finished after completion, must not
                    // touch state.
                    if (_state == State.DONE || _currentTask != localTask)
                        return;
                    if (!localTask.isCancelled())
                    {
                        // Retrieve a bitmap from the provider.
                        RefCountedBitmap loadedBitmap = null;
                        try
                        {
                            // The task has already completed, so get does not block; a failure
                            // surfaces as an ExecutionException whose cause is the provider's
                            // exception.
                            loadedBitmap = localTask.get();
                        }
                        catch (Exception e)
                        {
                            Throwable actualException = e.getCause();
                            // Only an InterruptedException from the remote provider, while the
                            // task is not cancelled and futures still wait, retries with a fresh
                            // remote task. Every other failure counts as no bitmap.
                            if (!(actualException instanceof InterruptedException) || localTask.isCancelled() ||
                                _state != State.LOADING_REMOTE_RESOURCE || _requestFutures.size() <= 0)
                            {
                                loadedBitmap = null;
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                                         android.os.Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                                return;
                            }
                        }
                        // A null result from disk moves on to the remote provider. A null result
                        // from remote, or any bitmap, finishes the request; for example, disk null
                        // followed by remote null ends with handleCompletion(null).
                        if (loadedBitmap == null && _state == State.LOADING_FROM_DISK)
                        {
                            // The bitmap must not have been cached on disk. Now try to load it from remote.
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        }
                        else
                        {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                     android.os.Process.myTid(), _descriptor, System.identityHashCode(loadedBitmap), _state);
                            handleCompletion(loadedBitmap);
                        }
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                 android.os.Process.myTid(), _descriptor, System.identityHashCode(this));
                        // The task was cancelled. This is okay, as long as there's still requests.
                        // If there are futures, it was likely preempted by a higher priority task.
                        if (_currentTask == localTask)
                        {
                            if (_requestFutures.size() > 0)
                            {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                                         android.os.Process.myTid(), _descriptor);
                                // There's pending futures: We'd like to get that image.
                                updateCurrentLoadTask();
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.",
                                         android.os.Process.myTid(), _descriptor);
                                // There's no pending futures. We might as well stop altogether.
                                handleCompletion(null);
                            }
                        }
                    }
                }
            }

        }, MoreExecutors.directExecutor());

        // Schedule the listening task.
        PreviewLoadPriority priority = getHighestRequestPriority();
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]",
                 android.os.Process.myTid(), _descriptor, System.identityHashCode(localTask));
        // Scheduling before the swap is harmless: even if the task finishes at once, its listener
        // blocks on this monitor until this method returns, and by then the task is current.
        scheduler.schedule(localTask, priority);

        // Swap and clean up the current task.
        FutureTask<RefCountedBitmap> oldTask = _currentTask;
        // The new task must be current before the old one is cancelled. cancel runs the old
        // listener synchronously on this thread, and only the mismatch makes it return instead of
        // rescheduling again.
        _currentTask = localTask;
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]",
                 android.os.Process.myTid(), _descriptor, System.identityHashCode(localTask));
        if (oldTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]",
                     android.os.Process.myTid(), _descriptor, System.identityHashCode(oldTask));
            oldTask.cancel(true);
        }
    }

    /**
     * State becomes DONE first, so the listener that runs when cleanUp cancels the task, and any
     * later add or remove, return early. The futures and the signal receive the bitmap before the
     * fulfiller's own reference is released.
     */
    private synchronized void handleCompletion(RefCountedBitmap result)
    {
        _state = State.DONE;
        for (FolioPreviewProvider.RequestFuture requestFuture : _requestFutures)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                     android.os.Process.myTid(), _descriptor, System.identityHashCode(result), System.identityHashCode(requestFuture));
            requestFuture.setFinalResult(result);
        }
        _doneSignal.dispatch(new Result(this, result));
        if(result != null)
            result.release();
        cleanUp();
    }

    /**
     * _currentTask is nulled before cancel so the cancelled task's listener also fails the
     * currency check.
     */
    private synchronized void cleanUp()
    {
        _requestFutures.clear();
        if (_currentTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                     android.os.Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
            FutureTask<RefCountedBitmap> task = _currentTask;
            _currentTask = null;
            task.cancel(true);
        }
    }

    /**
     * Moves forward only: INITIALIZED, then LOADING_FROM_DISK, then LOADING_REMOTE_RESOURCE, with
     * a jump to DONE possible from any state.
     */
    private enum State
    {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }

    private State _state = State.INITIALIZED;

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;

    /**
     * Rejects duplicates by equals and keeps insertion order, so futures are notified in the order
     * they were added.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<FolioPreviewProvider.RequestFuture>();

    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /**
     * The only task whose completion is acted on; it is null before disk loading begins and after
     * clean-up.
     */
    private FutureTask<RefCountedBitmap> _currentTask = null;
}
