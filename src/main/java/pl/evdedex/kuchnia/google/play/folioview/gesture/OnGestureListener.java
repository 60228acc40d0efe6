package pl.evdedex.kuchnia.google.play.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {

	/**
	 * Reuses Point only to carry an integer x/y pair; here the fields hold scroll deltas, not a
	 * screen position.
	 */
	public static class Vector2D extends Point {
		public Vector2D(int deltaX, int deltaY) {
			super(deltaX, deltaY);
		}
		/**
		 * Copies the components so the new vector can be changed without altering the one passed
		 * in.
		 */
		public Vector2D(Vector2D delta) {
			super(delta.x, delta.y);
		}
	}

	/**
	 * Pairs the requested delta with the part of it a listener reports it can consume.
	 */
	public static class ScrollDescriptor {
		public Vector2D delta = new Vector2D(0, 0);
		public Vector2D consumed = new Vector2D(0, 0);
	}

	/**
	 * May return null, as the default implementation does, so callers must handle a null
	 * descriptor.
	 */
	public ScrollDescriptor canScroll(Vector2D delta);

	/**
	 * @return the overflow (the scroll that the view can't show/consume because the screen doesn't have enough space)
	 */
	public Vector2D doScroll(Vector2D allowedScrolled, Vector2D deltaTotal, ScrollDescriptor descriptor);

	public void onCancel();

	/**
	 * @param currentAllowedScroll the allowed scroll so far
	 * @return null to prohibit scrolling or the currentAllowedScroll (possibly modified by overflow)
	 */
	public Vector2D allowScroll(Vector2D currentAllowedScroll);

	/**
	 * Returns true if the event is consumed.
	 */
	public boolean onDown(MotionEvent e);

	public void onShowPress(MotionEvent e);

	/**
	 * Returns true if the event is consumed.
	 */
	public boolean onSingleTapUp(MotionEvent e);

	/**
	 * @return true if the event is consumed.
	 */
	public boolean onUp(MotionEvent e);

	public void onLongPress(MotionEvent e);

	/**
	 * Returns true if the event is consumed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2,
						   float velocityX, float velocityY);

	/**
	 * A convenience implementation of OnGestureListener which does
	 * nothing and consumes no events.
	 */
	public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
		/**
		 * Default listener reports no scroll capability and passes allowed scroll through
		 * unchanged, so it never blocks other listeners.
		 */
		@Override public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D desired) { return null; }
		@Override public OnGestureListener.Vector2D doScroll(Vector2D allowedScrolled, Vector2D deltaTotal, ScrollDescriptor descriptor) { return null; }
		@Override public void onCancel() { }
		/**
		 * Returning the argument unchanged keeps scrolling allowed; returning null here would
		 * prohibit it.
		 */
		@Override public Vector2D allowScroll(Vector2D currentAllowedScroll) { return currentAllowedScroll; }
		@Override public boolean onDown(MotionEvent e) { return false; }
		@Override public void onShowPress(MotionEvent e) { }
		@Override public boolean onUp(MotionEvent e) { return false; }
		@Override public boolean onSingleTapUp(MotionEvent e) { return false; }
		@Override public void onLongPress(MotionEvent e) { }
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
		@Override public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
		@Override public boolean onDoubleTap(MotionEvent e) { return false; }
		@Override public boolean onDoubleTapEvent(MotionEvent e) { return false; }
	}
}
