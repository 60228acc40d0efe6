/*
 * Passes pinch events to the shared FolioViewGestureListener, which must therefore also implement
 * the platform's scale-gesture callbacks for this constructor to accept it.
 */
package pl.evdedex.kuchnia.google.play.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Detects pinches on the reading screen for the central gesture listener.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);
    }
}
