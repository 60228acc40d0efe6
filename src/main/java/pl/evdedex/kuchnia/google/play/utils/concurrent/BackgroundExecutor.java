package pl.evdedex.kuchnia.google.play.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared cached thread pool.
 * It allows posting to some background thread from anywhere.
 */
@Singleton
public class BackgroundExecutor implements Executor {

    private Executor _instance;

    @Inject
    public BackgroundExecutor() {
        // The cached pool creates threads on demand and reuses idle ones, so there is no upper
        // bound on concurrent tasks.
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
