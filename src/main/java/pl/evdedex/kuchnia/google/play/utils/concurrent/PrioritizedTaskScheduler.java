/*
 * Extends TaskScheduler by giving it a priority queue whose comparator reads each task's priority
 * from a shared map, so the base class drains tasks in that order. The map is weak-keyed, so an
 * entry can go once its task is no longer referenced anywhere else. Scheduling, cancelling and
 * preemption are synchronized methods of this object. Slot capacity and the set of running tasks
 * come from the base class through hasCapacityToRun and getRunningTasks.
 */
package pl.evdedex.kuchnia.google.play.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A TaskScheduler whose queued tasks run in priority order: the smallest priority (by compareTo)
 * first, a null priority last. Scheduling a queued task again moves it to its new priority. With
 * PreemptionOptions.ALLOWED, a task that arrives while every slot is busy interrupts the least
 * urgent running task when it is more urgent than that one, and takes its slot.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

    public enum PreemptionOptions {
        ALLOWED,
        NOT_ALLOWED
    }

    /**
     * Must hold a task's priority before the task enters the queue, because the comparator reads
     * it on insertion.
     */
    private final Map<Runnable, P> _priorities;
    private final PriorityBlockingQueue<Runnable> _queue;
    private final PreemptionOptions _preemptionOptions;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
        this(executor, maxSimultaneousTasks, preemptionOptions, new WeakHashMap<Runnable, P>());
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions,
                                     Map<Runnable, P> priorities) {
        // The chained constructors let the very same map be both kept in a field and captured by
        // the queue's comparator.
        this(executor, maxSimultaneousTasks, preemptionOptions, priorities, createQueue(priorities));
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions,
                                     Map<Runnable, P> priorities, PriorityBlockingQueue<Runnable> queue) {
        super(executor, queue, maxSimultaneousTasks);
        _priorities = priorities;
        _queue = queue;
        _preemptionOptions = preemptionOptions;
    }

    public synchronized void schedule(Runnable task, P priority) {
        // Stored first, so the queue re-sort, the running check and preemption all see the new
        // value.
        _priorities.put(task, priority);
        // PriorityBlockingQueue does not re-sort an element whose key changed, so a queued task is
        // taken out and put back.
        if (_queue.remove(task)) {
            // Re-adding sorts the task under its new priority.
            _queue.add(task);
            return;
        }
        // A running task keeps its slot. Only its stored priority changes, and later preemption
        // decisions use that priority.
        if (getRunningTasks().contains(task)) {
            return;
        }
        // Capacity is read before the task is handed over, because afterwards the task may already
        // occupy the last free slot.
        boolean mustWait = !hasCapacityToRun();
        schedule(task);
        if (mustWait && _preemptionOptions == PreemptionOptions.ALLOWED) {
            preemptLeastUrgentIfLessUrgentThan(priority);
        }
    }

    @Override
    public synchronized void cancelAll() {
        super.cancelAll();
        // Clears every stored priority after the base class has cancelled its tasks.
        _priorities.clear();
    }

    /**
     * Interrupting the running task frees its slot, and the queue's head (the most urgent task)
     * runs in it.
     */
    private void preemptLeastUrgentIfLessUrgentThan(P priority) {
        Runnable leastUrgent = null;
        for (Runnable running : getRunningTasks()) {
            // A larger priority is less urgent and null is the least urgent of all. On ties, the
            // first running task found is kept.
            if (leastUrgent == null || comparePriorities(_priorities.get(running), _priorities.get(leastUrgent)) > 0) {
                leastUrgent = running;
            }
        }
        // Preempts only when the new task is strictly more urgent. An equal priority waits, and a
        // null priority never preempts.
        if (leastUrgent != null && comparePriorities(priority, _priorities.get(leastUrgent)) < 0) {
            cancel(leastUrgent);
        }
    }

    private static <P extends Comparable<? super P>> PriorityBlockingQueue<Runnable> createQueue(final Map<Runnable, P> priorities) {
        // 11 is PriorityBlockingQueue's usual initial capacity. The comparator reads priorities at
        // the moment of each comparison.
        return new PriorityBlockingQueue<Runnable>(11, new Comparator<Runnable>() {
            @Override
            public int compare(Runnable lhs, Runnable rhs) {
                return comparePriorities(priorities.get(lhs), priorities.get(rhs));
            }
        });
    }

    private static <P extends Comparable<? super P>> int comparePriorities(P lhs, P rhs) {
        if (lhs == null) {
            // Null sorts after every non-null priority and ties with another null; for example
            // (null, 3) gives 1 and (3, null) gives -1.
            return rhs == null ? 0 : 1;
        }
        return rhs == null ? -1 : lhs.compareTo(rhs);
    }
}
