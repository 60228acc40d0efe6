/*
 * Declares a single accessor that returns the listener, of this package's own OnGestureListener
 * type, through which such a view receives its gestures.
 */
package pl.evdedex.kuchnia.google.play.folioview.gesture;

/**
 * A view that takes part in the reading screen's gestures: taps, scrolls and flings reach it
 * through its listener.
 */
public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
