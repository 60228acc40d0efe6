/*
 * Base class for renderers: subclasses implement render, and renderAsync wraps it in a future task
 * queued on a priority scheduler. At most one task is pending at a time, so repeated renderAsync
 * calls return the same future until it completes or is cancelled. setLoadPriority must be called
 * before renderAsync, and changing the priority hands any pending task to the scheduler again. The
 * remaining methods are empty defaults for subclasses to override.
 */
package pl.evdedex.kuchnia.google.play.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HorizontalJustification;
import pl.evdedex.kuchnia.google.play.foliomodel.ScalingBehavior;
import pl.evdedex.kuchnia.google.play.foliomodel.VerticalJustification;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Renderers render content into a bitmap asynchronously, scheduled by load priority.
 */
public abstract class AbstractRenderer {
    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * A listener is attached only when a new task is created. When the pending task is reused, the
     * listener passed in is not registered.
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> listener) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }
        ListenableFutureTask<RefCountedBitmap> task;
        if (_renderTask != null) {
            task = _renderTask;
        } else {
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            // Callback to clear stored task
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable e) {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            if (listener != null) {
                Futures.addCallback(task, listener, MoreExecutors.directExecutor());
            }
            // Scheduling and storing happen under the same lock, so a concurrent setLoadPriority
            // sees either no task or the one already scheduled.
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }
        return task;
    }

    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        // Compared by reference, so setting the same priority again does not reschedule.
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    public synchronized void cancel() {
        if (_renderTask != null) {
            // Passing true interrupts render if it is running. The stored task is cleared even
            // when none was pending.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * Default is false. Subclasses that return true are expected to override the viewport and
     * scaling setters below.
     */
    public boolean isViewportScalable() { return false; }

    public void setScalingFactor(float zoom, float dpi) { }

    public void setViewport(Rect viewport) {}

    public Rect getViewport() { return null; }

    public void setContentDeclaredSize(Dimension contentSize) {}

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {}

    public void unload() {}

    public void setWindowSize(Dimension windowSize) {}

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {}

    public void setVerticalJustification(VerticalJustification verticalJustification) {}

    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
}
