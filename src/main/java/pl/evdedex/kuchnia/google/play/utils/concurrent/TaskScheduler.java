package pl.evdedex.kuchnia.google.play.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Class that allows for scheduling tasks into some Executor with a set queue where
 * at most maxSimultaneousTasks tasks will be executed simultaneously, the rest of the
 * tasks will be added to the queue.
 */
public class TaskScheduler {

    private final Set<Runnable> _runningTasks;
    private final Executor _executor;
    private boolean _isPaused;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;

    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper;

    /**
     * The size check runs after the collections are assigned. A value below 1 would let no task
     * run, and every scheduled task would sit in the queue forever.
     */
    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
        _runningTasks = new LinkedHashSet<Runnable>();
        _isPaused = false;
        _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Attempts to schedule tasks for running but if can't then adds it to the given queue.
     * If queue also has no more capacity then adding the task fails.
     */
    public synchronized void schedule(Runnable task) {
        // A paused scheduler never starts a task, even when it has free slots, so the task is
        // queued instead.
        if (hasCapacityToRun() && !_isPaused) {
            ListenableFutureTask<Void> f = wrap(task);
            // The wrapper is recorded before execute so that cancel can find it at once. The
            // completion listener removes it again.
            _taskToWrapper.put(task, f);
            _runningTasks.add(task);
            _executor.execute(f);
        } else {
            // The add call throws IllegalStateException when a bounded queue is full, so the
            // caller sees the failure.
            _queue.add(task);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Resuming starts at most one queued task. Every other queued task is started by the
            // completion of an earlier one.
            runNextTask();
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    /**
     * Cancels given task if it was running at the time when cancel was called
     */
    public synchronized void cancel(Runnable task) {
        // A task that is only queued has no wrapper, so cancelling it does nothing and it will
        // still run later.
        ListenableFuture<Void> future = _taskToWrapper.get(task);
        if (future != null) {
            future.cancel(true);
        }
    }

    public synchronized void cancelAll() {
        // The queue is cleared first. Otherwise a cancelled task's completion listener could start
        // a queued task.
        _queue.clear();
        Iterator<Runnable> iter = _runningTasks.iterator();
        while (iter.hasNext()) {
            ListenableFuture<Void> future = _taskToWrapper.get(iter.next());
            // The entry is removed before the future is cancelled. Cancelling fires the listener
            // in this same thread, and that listener also removes from this set.
            iter.remove();
            future.cancel(true);
        }
    }

    synchronized Set<Runnable> getRunningTasks() {
        // A copy is returned so callers never iterate the live set while worker threads change it.
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        // Each finished task, whether it ran or was cancelled, frees one slot and pulls one task
        // from the queue.
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        ListenableFutureTask<Void> result = ListenableFutureTask.create(task, (Void)null);
        // The listener runs in the thread that completes the future. The scheduler lock is
        // reentrant, so the listener also works when the completion comes from cancel.
        result.addListener(new Runnable() {

            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            Runnable next = _queue.poll();
            if (next != null) {
                schedule(next);
            }
        }
    }
}
