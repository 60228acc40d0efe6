/*
 * Wraps checks against the main looper and one Handler bound to it, so callers can run, post,
 * delay or withdraw Runnables on the UI thread. It also builds thread factories that give each
 * pool thread a numbered name.
 */
package pl.evdedex.kuchnia.google.play.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Various utility methods for doing tasks using threading
 */
@Singleton
public class ThreadUtils {

    /**
     * Each factory keeps its own counter, so threads from "BackgroundExecutor" are named
     * "BackgroundExecutor-Thread-0", then "BackgroundExecutor-Thread-1", and so on; all other
     * thread settings come from the default factory.
     */
    public static ThreadFactory getNamedThreadFactory(final String nameFormat) {
        return new ThreadFactory() {

            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                final Thread result = Executors.defaultThreadFactory().newThread(r);
                result.setName(nameFormat + "-" + "Thread" + "-" + count++);
                return result;
            }
        };
    }

    /**
     * Static, so every instance shares this Handler, and posts and removals from any instance
     * reach the same main-thread queue.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runOnUiThread(Runnable task) {
        // On the main thread the task runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            task.run();
        } else {
            _uiHandler.post(task);
        }
    }

    public void postOnUiThread(Runnable task, long delayMillis, boolean cancelPrevious) {
        // removeCallbacks matches by Runnable identity, so only earlier pending posts of this
        // exact object are dropped before it is queued again.
        if (cancelPrevious) {
            removeUiThreadRunnable(task);
        }
        // A delay of zero or less takes the plain post path.
        if (delayMillis > 0) {
            _uiHandler.postDelayed(task, delayMillis);
        } else {
            _uiHandler.post(task);
        }
    }

    public void post(View view, Runnable task) {
        view.post(task);
    }

    public void removeUiThreadRunnable(Runnable task) {
        _uiHandler.removeCallbacks(task);
    }
}
