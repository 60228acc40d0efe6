/*
 * Turns gestures into MotionEvent sequences dispatched to the activity at window coordinates,
 * which inWindow computes through the views' parents. Between events it draws the decor view into
 * one shared bitmap and advances the main looper's clock 16 ms a frame, so that scroll animations
 * move only as frames pass. colourAt reads from that same bitmap right after drawing a fresh
 * frame. Taps idle a second around them so gesture detectors confirm a single tap rather than join
 * taps. Drags and pinches end with tens of frames so flings and animations settle.
 */
package pl.evdedex.kuchnia.google.play.folioview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Touches as a finger gives them, sent through the activity's window at window coordinates, with
 * the window drawn between events as a display draws frames (scroll animations advance only then).
 */
public class Finger {

    private final Activity _activity;
    /**
     * Sized once, from the decor view's size at construction, with at least 1x1 because
     * createBitmap rejects a zero dimension.
     */
    private final Bitmap _frame;

    public Finger(Activity activity) {
        _activity = activity;
        View decor = activity.getWindow().getDecorView();
        _frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    }

    /** Draws the window and lets 16 ms pass, this many times. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame draws the whole window into the shared bitmap.
            _activity.getWindow().getDecorView().draw(new Canvas(_frame));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The colour that the screen shows at this point of the view, drawn now. */
    public int colourAt(View view, float x, float y) {
        frames(1);
        float[] point = inWindow(view, x, y);
        // The window point is rounded to the nearest pixel of the last frame.
        return _frame.getPixel(Math.round(point[0]), Math.round(point[1]));
    }

    /** A tap at the view's centre, a second apart from what came before and after. */
    public void tap(View view) {
        // A second of idling first keeps this tap apart from any earlier one.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] center = inWindow(view, view.getWidth() / 2f, view.getHeight() / 2f);
        tapAt(center[0], center[1]);
    }

    /** A tap at this point; a second later it is confirmed as a single tap. */
    public void tapAt(float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x, y);
        // Down and up share one down time and no frames pass between them, so this is a quick tap.
        send(down, MotionEvent.ACTION_UP, x, y);
        // The second afterwards lets the delayed single-tap confirmation fire.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two taps 100 ms apart at this point. */
    public void doubleTapAt(float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x, y);
        // Three frames (48 ms) pass between each pair of events, so the two downs are about 96 ms
        // apart.
        frames(3);
        send(down, MotionEvent.ACTION_UP, x, y);
        frames(3);
        // The second tap gets its own down time, as a separate gesture.
        long second = SystemClock.uptimeMillis();
        send(second, MotionEvent.ACTION_DOWN, x, y);
        frames(3);
        send(second, MotionEvent.ACTION_UP, x, y);
    }

    /** A quick horizontal swipe across the view, between these fractions of its width. */
    public void swipe(View view, float fromX, float toX) {
        float[] from = inWindow(view, view.getWidth() * fromX, view.getHeight() / 2f);
        float[] to = inWindow(view, view.getWidth() * toX, view.getHeight() / 2f);
        drag(from[0], from[1], to[0], to[1]);
    }

    /** A drag in eight moves a frame apart, lifted as it ends; then frames until things settle. */
    public void drag(float fromX, float fromY, float toX, float toY) {
        drag(fromX, fromY, toX, toY, false);
    }

    /** A drag that holds still before it lifts, so nothing flings on. */
    public void dragAndHold(float fromX, float fromY, float toX, float toY) {
        drag(fromX, fromY, toX, toY, true);
    }

    private void drag(float fromX, float fromY, float toX, float toY, boolean hold) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, fromX, fromY);
        // With hold there are 16 steps. The fraction is capped at 1, so steps 9 to 16 repeat the
        // end point for about 128 ms and the velocity falls near zero.
        for (int step = 1; step <= (hold ? 16 : 8); step++) {
            frames(1);
            // For example, step 4 of 8 puts the finger halfway along.
            float part = Math.min(1f, step / 8f);
            send(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * part, fromY + (toY - fromY) * part);
        }
        send(down, MotionEvent.ACTION_UP, toX, toY);
        // 40 frames, about 640 ms, let flings and animations finish.
        frames(40);
    }

    /**
     * A pinch: one finger down at (x, y) and a second one down at "from", moving to "to" (the
     * framework scales only at a span of about 27 mm).
     */
    public void pinch(float x, float y, float[] from, float[] to) {
        long down = SystemClock.uptimeMillis();
        // Two finger pointers, ids 0 and 1.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        properties[0].toolType = properties[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        send(down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 0; step <= 8; step++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = x;
            coords[0].y = y;
            // Only the second pointer moves, linearly, in eighths of the way from "from" to "to".
            coords[1].x = from[0] + (to[0] - from[0]) * step / 8;
            coords[1].y = from[1] + (to[1] - from[1]) * step / 8;
            coords[0].pressure = coords[1].pressure = coords[0].size = coords[1].size = 1;
            // The first event puts pointer index 1 down, the last lifts it, and the seven in
            // between move it, nine events in all.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 8 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // A two-pointer event with metaState, buttonState, deviceId, edgeFlags, source and
            // flags at 0 and both precisions at 1.
            _activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            frames(1);
        }
        // The first pointer lifts last with a single-pointer UP.
        send(down, MotionEvent.ACTION_UP, x, y);
        frames(20);
    }

    private void send(long downTime, int action, float x, float y) {
        // A single-pointer event with metaState 0, sent with the shared down time and the current
        // time.
        _activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A point of the view in window coordinates, through its ancestors' positions, scrolls and transformations. */
    public static float[] inWindow(View view, float x, float y) {
        float[] point = {x, y};
        for (View at = view; ; ) {
            // The view's own transform (scale, rotation, translation) is applied first, then its
            // position in its parent is added.
            at.getMatrix().mapPoints(point);
            point[0] += at.getLeft();
            point[1] += at.getTop();
            // The walk stops at the root, whose parent is not a View.
            if (!(at.getParent() instanceof View)) {
                return point;
            }
            at = (View) at.getParent();
            // The parent's scroll is subtracted because it draws its children shifted by that
            // amount.
            point[0] -= at.getScrollX();
            point[1] -= at.getScrollY();
        }
    }
}
