/*
 * Forwards its size changes to one optional listener and copies every touch to the
 * application-wide gesture detector before normal dispatch. The detector is fetched from the
 * application graph on the first touch and then kept. The copy's location is replaced by raw
 * screen coordinates, so the detector sees positions that do not depend on this view's offset.
 */
package pl.evdedex.kuchnia.google.play.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;

/**
 * The reading view's root beside the table of contents. It reports every size change, and hands
 * each touch, in screen coordinates, to the central gesture detector before its children see it.
 */
public class FolioView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    private OnSizeChangedListener _onSizeChangedListener;
    private FolioViewGestureDetector _gestureDetector;

    public FolioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (_gestureDetector == null) {
            _gestureDetector = MainApplication.getApplication().getApplicationGraph().get(FolioViewGestureDetector.class);
        }
        // Only the obtained copy is moved and then recycled; the original keeps view-local
        // coordinates, which super needs to route the touch to the right child.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        _gestureDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();
        return super.dispatchTouchEvent(event);
    }
}
