/*
 * Extends the platform gesture detector so that a two-finger scale gesture goes to a scale
 * detector instead of the ordinary gesture callbacks. Each event reaches the scale detector first.
 * The base detector sees the event only when no two-pointer scale is in progress. Two flags are
 * kept for callers: _dpsHandlingPointer is true from a down until an up or cancel, and _isScaling
 * is set during a pinch and cleared on the next down or by a delayed reset.
 */
package pl.evdedex.kuchnia.google.play.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    private FolioViewGestureListener _gestureListener;
    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private boolean _dpsHandlingPointer = false;

    private boolean _isScaling = false;
    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public FolioViewGestureDetector(Context context,
            FolioViewGestureListener folioViewGestureListener) {
        super(context, folioViewGestureListener);
        if (folioViewGestureListener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // Long press is disabled, so the base detector never delivers onLongPress to the listener.
        setIsLongpressEnabled(false);
        _gestureListener = folioViewGestureListener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        _scaleGestureDetector.onTouchEvent(event);

        boolean handled = false;
        // With three or more pointers, the event falls through to the base detector even while
        // scaling.
        if(_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
            _isScaling = true;
            handled =  true;
        } else {
            handled |= super.onTouchEvent(event);
        }

        final int action = event.getActionMasked();
        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());


            if(action == MotionEvent.ACTION_DOWN) {
                _dpsHandlingPointer = true;
                _isScaling = false;
                mainLooperHandler.removeCallbacks(_resetIsScaling);
            } else if(action == MotionEvent.ACTION_UP) {
                // The up event reaches the listener's onUp whichever branch handled the event
                // above.
                handled |= _gestureListener.onUp(event);
                _dpsHandlingPointer = false;
                // After the last finger lifts, isScaling keeps reporting true for about 100 ms
                // unless a new down clears it first.
                mainLooperHandler.postDelayed(_resetIsScaling, 100);
            } else if(action == MotionEvent.ACTION_CANCEL) {
                _dpsHandlingPointer = false;
            }

        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }
}
