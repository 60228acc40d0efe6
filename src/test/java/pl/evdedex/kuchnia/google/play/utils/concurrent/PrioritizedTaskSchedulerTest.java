/*
 * Gives PrioritizedTaskScheduler FutureTasks that write their names into a shared list, and reads
 * the run order from that list. In the expected orders a lower number is more urgent: 0 runs
 * before 1, which runs before 5, and a task scheduled with a null priority runs last. A latch
 * holds the first task on the executor's only thread, so the others queue up behind it. The second
 * test gives the scheduler two threads with preemption allowed and checks that a running
 * background task is interrupted.
 */
package pl.evdedex.kuchnia.google.play.utils.concurrent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class PrioritizedTaskSchedulerTest {

    /**
     * The list is written from executor threads and read by the test thread, so the tasks and
     * awaitRuns lock on it.
     */
    private final List<String> _ran = new ArrayList<String>();

    private FutureTask<Void> task(final String name, final CountDownLatch release) {
        return new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                synchronized (_ran) {
                    _ran.add(name);
                }
                try {
                    if (release != null) {
                        release.await();
                    }
                } catch (InterruptedException e) {
                    synchronized (_ran) {
                        _ran.add(name + " interrupted");
                    }
                }
            }
        }, null);
    }

    /**
     * Polls every 50 ms for up to 100 rounds, about five seconds in all, and returns quietly on
     * timeout, leaving the assertion to show what actually ran.
     */
    private void awaitRuns(int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            synchronized (_ran) {
                if (_ran.size() >= count) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void queuedTasksRunMostUrgentFirstAndRescheduleMovesThem() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(executor, 1);
        CountDownLatch release = new CountDownLatch(1);
        scheduler.schedule(task("blocker", release), 0);
        scheduler.schedule(task("late", null), 5);
        scheduler.schedule(task("none", null), null);
        FutureTask<Void> moved = task("moved", null);
        scheduler.schedule(moved, 9);
        scheduler.schedule(task("early", null), 1);
        // Scheduling the same queued task again with priority 0 moves it ahead of early (1), so it
        // runs right after blocker instead of at 9, and it runs only once.
        scheduler.schedule(moved, 0);
        release.countDown();
        awaitRuns(5);
        executor.shutdown();
        assertEquals("[blocker, moved, early, late, none]", _ran.toString());
    }

    @Test
    public void moreUrgentTaskPreemptsTheLeastUrgentRunningOne() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(executor, 1,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        CountDownLatch never = new CountDownLatch(1);
        scheduler.schedule(task("background", never), 5);
        // The sleep lets background start running before urgent arrives, so urgent has to preempt
        // a running task rather than just jump a queue.
        Thread.sleep(200);
        scheduler.schedule(task("urgent", null), 1);
        awaitRuns(3);
        executor.shutdown();
        // background never gets past its latch on its own; the interrupt is what ends it, and only
        // then does urgent run.
        assertEquals("[background, background interrupted, urgent]", _ran.toString());
    }
}
