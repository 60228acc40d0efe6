package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;

/**
 * Runs overlay action tasks on the executor, at most {@code limit} at once; the rest wait in
 * order. Each task is known by its overlay id and the event that started it, and can be cancelled
 * by them: a waiting task is dropped, a running one is interrupted. A task that ends by
 * cancellation is not an error.
 */
class OverlayActionTaskScheduler {

    private final Executor _executor;
    private final int _limit;
    private final LinkedList<Entry> _waiting = new LinkedList<Entry>();
    private final List<Entry> _running = new ArrayList<Entry>();

    private class Entry extends FutureTask<Void> {
        final String id;
        final OnEventOverlayBinding.Type event;

        Entry(final Runnable task, String id, OnEventOverlayBinding.Type event) {
            super(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (CancellationException e) {
                        // A cancelled action ends quietly.
                    }
                }
            }, null);
            this.id = id;
            this.event = event;
        }

        @Override
        protected void done() {
            onDone(this);
        }
    }

    OverlayActionTaskScheduler(Executor executor, int limit) {
        _executor = executor;
        _limit = limit;
    }

    public void schedule(Runnable task, String id, OnEventOverlayBinding.Type event) {
        Entry entry = new Entry(task, id, event);
        synchronized (_waiting) {
            _waiting.add(entry);
        }
        runNext();
    }

    public void cancelTasksById(String id) {
        cancel(id, null);
    }

    public void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        cancel(id, event);
    }

    public void cancelAll() {
        cancel(null, null);
    }

    private void cancel(String id, OnEventOverlayBinding.Type event) {
        List<Entry> cancelled = new ArrayList<Entry>();
        synchronized (_waiting) {
            for (Iterator<Entry> iterator = _waiting.iterator(); iterator.hasNext(); ) {
                Entry entry = iterator.next();
                if (matches(entry, id, event)) {
                    iterator.remove();
                }
            }
            for (Entry entry : _running) {
                if (matches(entry, id, event)) {
                    cancelled.add(entry);
                }
            }
        }
        for (Entry entry : cancelled) {
            entry.cancel(true);
        }
    }

    private static boolean matches(Entry entry, String id, OnEventOverlayBinding.Type event) {
        return (id == null || id.equals(entry.id)) && (event == null || event == entry.event);
    }

    private void onDone(Entry entry) {
        synchronized (_waiting) {
            _running.remove(entry);
        }
        runNext();
    }

    private void runNext() {
        Entry next = null;
        synchronized (_waiting) {
            if (_running.size() < _limit && !_waiting.isEmpty()) {
                next = _waiting.removeFirst();
                _running.add(next);
            }
        }
        if (next != null) {
            _executor.execute(next);
        }
    }
}
