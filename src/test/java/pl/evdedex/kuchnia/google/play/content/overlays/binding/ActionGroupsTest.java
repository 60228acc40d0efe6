/*
 * Checks that a parallel OverlayActionGroup run through OverlayActionTasks waits for every action
 * of a round before starting the next, and that interrupting the running thread ends an endless
 * group. SlowTarget stands in for an overlay. Each action it receives finishes on its own thread
 * after 200 ms and records the time, or cancels if that thread is interrupted. Its other
 * IOverlayView members return null, false or 0.
 */
package pl.evdedex.kuchnia.google.play.content.overlays.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.foliomodel.BaseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.NextStateOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayActionGroup;
import pl.evdedex.kuchnia.google.play.model.Article;

/**
 * A parallel action group runs its actions together, a round at a time: the next round starts
 * when every action of the last one is done, and an interrupt ends an endless group.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionGroupsTest {

    /** An overlay whose actions each take 200 ms before it reports them done. */
    private static class SlowTarget implements IOverlayView, IOverlayActionTarget {
        /**
         * Synchronized because the worker threads add to it concurrently.
         */
        final List<Long> _finished = Collections.synchronizedList(new ArrayList<Long>());

        @Override
        public void executeAction(OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupted worker reports cancel instead of done and records
                        // nothing.
                        delegate.cancel();
                        return;
                    }
                    // The time is recorded before done, so it is already in the list when the
                    // group sees the action complete.
                    _finished.add(System.currentTimeMillis());
                    delegate.done();
                }
            }.start();
        }

        @Override public Overlay getData() { return null; }
        @Override public Article getArticle() { return null; }
        @Override public View getView() { return null; }
        @Override public IContentLifecycle getLifecycleDelegate() { return null; }
        @Override public boolean setLayerType(int layerType) { return false; }
        @Override public int getMemoryEstimate(IContentLifecycle.LifecycleState state) { return 0; }
    }

    @Test
    public void parallelGroupRunsRoundAfterRoundAndStopsWhenInterrupted() throws Exception {
        SlowTarget target = new SlowTarget();
        OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
        // Each round holds two actions.
        group.actions = Arrays.<BaseOverlayAction>asList(new NextStateOverlayAction(true), new NextStateOverlayAction(true));
        // Two rounds of two actions give four finishes.
        group.loopCount = 2;
        long start = System.currentTimeMillis();
        // The task runs on the test thread and returns only after the last round, so all four
        // finishes are counted straight after.
        OverlayActionTasks.createTaskForAction(group, target, "pokaz", OnEventOverlayBinding.Type.CLICK, null).run();
        assertEquals(4, target._finished.size());
        // The third finish opens the second round. Two 200 ms waits in sequence put it at least
        // 400 ms after the start, which shows the rounds did not overlap.
        assertTrue(target._finished.get(2) - start >= 400);

        // A loop count of -1 makes the group endless, so only the interrupt can end it.
        group.loopCount = -1;
        Thread endless = new Thread(OverlayActionTasks.createTaskForAction(group, target, "pokaz", OnEventOverlayBinding.Type.CLICK, null));
        endless.start();
        // 500 ms lets about two rounds go by before the interrupt.
        Thread.sleep(500);
        endless.interrupt();
        // The join waits up to 2 s; a thread still alive after that means the interrupt did not
        // end the group.
        endless.join(2000);
        assertFalse(endless.isAlive());
    }
}
