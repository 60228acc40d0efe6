/*
 * Declares a single accessor that returns the platform's double-tap callback object, through which
 * such a view receives its taps.
 */
package pl.evdedex.kuchnia.google.play.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes confirmed single taps and double taps on the reading screen.
 */
public interface HasOnDoubleTapListener {
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
