/*
 * DrawerLayout that takes touch input only when a gesture starts near the left screen edge or the
 * left drawer is visible, and reports drawer opening to a DpsDrawerListener. _forceConsumeGesture
 * carries the consume decision across the events of one gesture until it ends with up or cancel.
 * The listener must be a DpsDrawerListener and should be set before openDrawer runs.
 */
package pl.evdedex.kuchnia.google.play.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;

public class FolioDrawerLayout extends DrawerLayout {

    /**
     * Pixel width of the edge zone, read once at class load from the application resources and
     * rounded.
     */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.swipe_gesture_threshold));

    private DpsDrawerListener _drawerListener = null;
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        // The opening callback runs after the open has been started.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        super.setDrawerListener(listener);
        // The cast requires a DpsDrawerListener; any other listener throws ClassCastException.
        _drawerListener = (DpsDrawerListener)listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //we consume gestures rooted at the drawer and the edge-swipe to open it
        boolean swipeOpen = (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getRawX() < SWIPE_OPEN_THRESHOLD);
        if(swipeOpen) {
            _forceConsumeGesture = true;
        }
        // With a threshold of 40, a down at raw x 10 sets the flag; moves keep it true; up clears
        // it, but that up is still passed to super and consumed.
        if(_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                _forceConsumeGesture = false;
            } else {
                _forceConsumeGesture = true;
            }
            super.onTouchEvent(ev);
            return true;
        }
        // Returning false lets gestures outside the edge zone reach other views while the drawer
        // is hidden.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children get every gesture while the left drawer is hidden; DrawerLayout's own
        // interception applies only when it is visible.
        if(!isDrawerVisible(Gravity.LEFT)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //always measure with exact specs of the given sizes
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));

    }

    /**
     * Adds an opening callback, which openDrawer invokes in addition to the usual drawer events.
     */
    public static abstract class DpsDrawerListener extends DrawerLayout.SimpleDrawerListener {
        public abstract void onDrawerOpening(int gravity);
    }
}
