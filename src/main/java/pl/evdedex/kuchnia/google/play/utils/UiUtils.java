/*
 * Static view helpers: they post work to a view's thread, convert dp and sp to whole pixels,
 * invalidate on the next animation frame where the platform allows it, and map a parent's viewport
 * into a child's coordinates.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Helpers for views and screen units.
 */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * Sets the visibility on the view's own thread.
     */
    public static void postVisibility(final View view, final int visibility) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    public static int dpToPx(DisplayMetrics metrics, int dp) {
        // applyDimension scales by screen density, and rounding gives the nearest pixel; for
        // example, 10 dp at density 1.5 gives 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int spToPx(DisplayMetrics metrics, int sp) {
        // Same as dpToPx, except that the user's font scale is applied as well.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
    }

    public static void postInvalidateWithCompatibility(View view) {
        // postInvalidateOnAnimation exists from API 16. Older devices are asked to redraw as soon
        // as possible instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Writes into outChildViewport the part of the parent's viewport that the child covers, in the
     * child's own coordinates; empty when they do not meet.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childPositionInParent, Rect parentViewport,
                                                                        Rect outChildViewport) {
        // setIntersect leaves the rect unchanged when there is no overlap, so it has to be emptied
        // explicitly.
        if (!outChildViewport.setIntersect(childPositionInParent, parentViewport)) {
            outChildViewport.setEmpty();
            return;
        }
        // Shifts by the child's top-left corner; for example, a child at (100,50) with overlap
        // (120,60,200,90) gives (20,10,100,40).
        outChildViewport.offset(-childPositionInParent.left, -childPositionInParent.top);
    }
}
