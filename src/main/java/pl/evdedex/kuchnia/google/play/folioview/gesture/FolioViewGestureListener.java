/*
 * Passes the gesture detectors' callbacks on to views in the current activity's hierarchy. onDown
 * hit-tests the event's screen point down from the decor view and keeps the matching views as
 * targets for the whole gesture. Later callbacks rebuild the listener lists from those targets on
 * each call, so a view that stops exposing a listener mid-gesture is skipped. Taps, flings and
 * double taps stop at the first listener that takes them, while show-press, long press, up and
 * cancel go to every listener. The tap and scroll flags are reset on each onDown and read back by
 * onSingleTapConfirmed and through isScrollTaken.
 */
package pl.evdedex.kuchnia.google.play.folioview.gesture;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * The reading screen's central gesture router. Events arrive in screen coordinates; each goes to
 * the views under the point that take part in gestures (HasOnGestureListener,
 * HasOnDoubleTapListener), innermost first, until one consumes it. Views that are hidden count
 * when they act visible (VisibilityOverrider). A scroll is offered to each view in turn, and what
 * one does not take goes on to the next. A tap that nobody takes, neither when the finger lifts nor
 * when it is confirmed, is dispatched on the unhandled tap signal (the reading screen shows or
 * hides its HUD on it).
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private final SignalFactory.SignalImpl<MotionEvent> _unhandledTapSignal;
    /**
     * Views found by the last onDown, innermost first; onCancel empties the list, so a cancelled
     * gesture reaches no view until the next onDown.
     */
    private List<Object> _targets = new ArrayList<Object>();
    /**
     * Set by onSingleTapUp, so that a tap taken when the finger lifts does not also fire the
     * unhandled signal when the detector confirms it.
     */
    private boolean _tapTaken;
    private boolean _scrollTaken;

    @Inject
    public FolioViewGestureListener(SignalFactory signalFactory) {
        _unhandledTapSignal = signalFactory.createSignal();
    }

    public Signal<MotionEvent> getUnhandledTapSignal() {
        return _unhandledTapSignal;
    }

    /**
     * Whether a view under the finger (a slideshow, an image sequence) took the current gesture's
     * scroll, which the scroll views around it then leave alone.
     */
    public boolean isScrollTaken() {
        return _scrollTaken;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The targets are fixed here for the whole gesture, and the flags left over from the
        // previous gesture are cleared.
        _targets = findTargets(e);
        _tapTaken = false;
        _scrollTaken = false;
        boolean handled = false;
        for (OnGestureListener listener : gestureListeners()) {
            handled |= listener.onDown(e);
        }
        return true;
    }

    /**
     * This is not part of the detector interfaces, so whatever forwards touch events must call it
     * when the finger lifts. Every listener sees the event, and any true makes the result true.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : gestureListeners()) {
            handled |= listener.onUp(e);
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : gestureListeners()) {
            if (listener.onSingleTapUp(e)) {
                _tapTaken = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Distances are rounded to whole pixels. remaining is what is still to scroll; total is
        // the gesture's full step and is passed unchanged to every doScroll.
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
        OnGestureListener.Vector2D total = new OnGestureListener.Vector2D(remaining);
        boolean handled = false;
        for (OnGestureListener listener : gestureListeners()) {
            // Stops once the whole distance has been used up.
            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
            // A listener declines with a null descriptor from canScroll or a null from
            // allowScroll, and the same remaining then moves on to the next view.
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(remaining);
            if (descriptor == null) {
                continue;
            }
            OnGestureListener.Vector2D allowed = listener.allowScroll(descriptor.consumed);
            if (allowed == null) {
                continue;
            }
            OnGestureListener.Vector2D overflow = listener.doScroll(allowed, total, descriptor);
            handled = true;
            _scrollTaken = true;
            // A listener's reported overflow is passed outward; without one, its allowed share is
            // subtracted. E.g. remaining (10,-4) with allowed (10,0) leaves (0,-4) for the outer
            // views.
            remaining = overflow != null ? overflow
                    : new OnGestureListener.Vector2D(remaining.x - allowed.x, remaining.y - allowed.y);
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener listener : gestureListeners()) {
            // The first view that takes a fling ends the search, and the outer views never see it.
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners()) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        // Reached only when no double-tap listener took the confirmation; a tap already taken at
        // lift still counts as handled and fires no signal.
        if (_tapTaken) {
            return true;
        }
        _unhandledTapSignal.dispatch(e);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners()) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : doubleTapListeners()) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is not a detector callback either. Every listener is told, then the targets are dropped
     * so nothing reaches them until the next onDown.
     */
    public void onCancel() {
        for (OnGestureListener listener : gestureListeners()) {
            listener.onCancel();
        }
        _targets = new ArrayList<Object>();
    }

    /**
     * Scaling is not routed to views: onScale and onScaleEnd do nothing, and onScaleBegin returns
     * true whatever the gesture.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Rebuilt from _targets on every call, keeping their innermost-first order.
     */
    private List<OnGestureListener> gestureListeners() {
        List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();
        for (Object target : _targets) {
            if (target instanceof HasOnGestureListener && ((HasOnGestureListener) target).getOnGestureListener() != null) {
                listeners.add(((HasOnGestureListener) target).getOnGestureListener());
            }
        }
        return listeners;
    }

    private List<GestureDetector.OnDoubleTapListener> doubleTapListeners() {
        List<GestureDetector.OnDoubleTapListener> listeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
        for (Object target : _targets) {
            if (target instanceof HasOnDoubleTapListener && ((HasOnDoubleTapListener) target).getOnDoubleTapListener() != null) {
                listeners.add(((HasOnDoubleTapListener) target).getOnDoubleTapListener());
            }
        }
        return listeners;
    }

    /**
     * The gesture-taking views under the event's screen point in the current activity, innermost
     * first.
     */
    private List<Object> findTargets(MotionEvent e) {
        List<Object> targets = new ArrayList<Object>();
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null && activity.getWindow() != null) {
            // The raw screen point is moved into the decor view's parent coordinates: the decor's
            // screen origin is subtracted and its left/top added, which collectTargets subtracts
            // again. E.g. raw (500,900) with the decor at screen (0,75) and left/top 0 becomes
            // (500,825).
            View decor = activity.getWindow().getDecorView();
            int[] origin = new int[2];
            decor.getLocationOnScreen(origin);
            collectTargets(decor, e.getRawX() - origin[0] + decor.getLeft(), e.getRawY() - origin[1] + decor.getTop(), targets);
        }
        return targets;
    }

    /**
     * x and y are in the parent's coordinates; they are moved into the view's own, through its
     * position, the parent's scroll and the view's transformation, as touch dispatch does.
     */
    private void collectTargets(View view, float x, float y, List<Object> targets) {
        // A view that is neither VISIBLE nor acting visible is skipped together with its whole
        // subtree.
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (!visible) {
            return;
        }
        float[] point = {x - view.getLeft(), y - view.getTop()};
        // Example: for a view scaled 2x about its origin, a point 200 px from its left maps to 100
        // in its own coordinates.
        if (!view.getMatrix().isIdentity()) {
            Matrix inverse = new Matrix();
            view.getMatrix().invert(inverse);
            inverse.mapPoints(point);
        }
        // A point outside the view's bounds ends the search for that view and all of its children,
        // even when a child draws beyond those bounds.
        if (point[0] < 0 || point[1] < 0 || point[0] >= view.getWidth() || point[1] >= view.getHeight()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first, which is topmost drawn first, and each view
            // adds itself only after its children; the list therefore comes out innermost and
            // topmost first. Every overlapping sibling under the point is collected, not only the
            // topmost.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                // The parent's scroll is added so the point moves from its visible frame into the
                // content coordinates where its children are laid out.
                collectTargets(group.getChildAt(i), point[0] + view.getScrollX(), point[1] + view.getScrollY(), targets);
            }
        }
        if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener) {
            targets.add(view);
        }
    }
}
