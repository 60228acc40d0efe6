package pl.evdedex.kuchnia.google.play.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;

/**
 * Delegate class for handling JS events fired by the DPS API and reporting them to the native part of the framework as touch events for the central gesture detector.
 *
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    @Inject FolioViewGestureDetector _centralGestureDetector;
    private final DpsAbstractWebView _webView;

    public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }


    /**
     * touchmove decides whether the web content or the central detector owns the gesture. The end
     * events replay or cancel the held native events. All MotionEvent work is posted to the main
     * looper because JS bridge calls arrive on another thread.
     */
    @Override
    /**
     * Method responsible for converting JS events into actual Android events sent to the framework.
     */
    public void onJSEvent(String type, int duration, int dX, int dY, int angle, final boolean consumed) {

        if ("touchstart".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // The down-returned flag on the WebView is set only on API level 15.
            if (Build.VERSION.SDK_INT == 15) {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // The page's bridge script (assets/webview/adobe_event_bridge.js) sends the scrollable
            // width and height, dx and dy in the duration, dX, dY and angle places, in the order
            // that canScroll takes them.
            if (consumed || canScroll(duration, dX, dY, angle)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // A move hands off to the central detector only while no target has been chosen yet,
            // so the first decision holds for the rest of the gesture.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        MotionEvent heldDown = _webView.retrieveLatestDownEventForConsumption();

                        // Checked again on the main thread because the pointer may have been
                        // released between posting and running.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {

                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);

                            if (heldDown != null) {
                                // The event is relocated to its raw screen coordinates so the
                                // central detector sees screen-space positions rather than
                                // WebView-local ones.
                                heldDown.setLocation(heldDown.getRawX(), heldDown.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", heldDown.hashCode(), heldDown.getAction(), heldDown.getX(),
                                         heldDown.getY(), heldDown.getRawX(), heldDown.getRawY());

                                _centralGestureDetector.onTouchEvent(heldDown);
                                heldDown.recycle();
                            }

                            // Down and event times of 0 build a synthetic move at the last
                            // recorded WebView position.
                            MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", moveEvent.hashCode(), moveEvent.getAction(), moveEvent.getX(),
                                     moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());

                            _centralGestureDetector.onTouchEvent(moveEvent);

                            // Cancel the gesture in the WebView
                            MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            moveEvent.recycle();
                        } else {
                            // The central gesture detector is no longer handling the pointer.
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (!consumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW) {
                        // Not consumed by the web content, so the held down and up events go through to the native framework.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                MotionEvent heldDown = _webView.retrieveLatestDownEventForConsumption();

                                if (heldDown != null) {
                                    _centralGestureDetector.onTouchEvent(heldDown);
                                    heldDown.recycle();
                                }

                                MotionEvent up = _webView.retrieveLatestUpEventForConsumption();

                                if (up != null) {
                                    _centralGestureDetector.onTouchEvent(up);
                                    up.recycle();
                                }
                            }
                        });
                    } else {

                        MotionEvent up = _webView.retrieveLatestUpEventForConsumption();

                        if (up != null) {
                            // The content took the gesture, so the central detector receives a
                            // cancel instead of an up. This event is not recycled here, unlike the
                            // other retrieved events.
                            up.setAction(MotionEvent.ACTION_CANCEL);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", up.hashCode(), up.getAction(), up.getX(), up.getY(), up.getRawX(),
                                     up.getRawY());

                            _centralGestureDetector.onTouchEvent(up);
                        }
                    }
                }
            });

        }

    }

    @Override
    /**
     * Returns true when the WebView is offset in the dominant direction of the move and the content and move in that direction are positive.
     */
    public boolean canScroll(int scrollableWidth, int scrollableHeight, int dX, int dY) {
        int rCanScroll;
        if (dX != 0) {
            // Integer division: for dX=10 and dY=5 the ratio is 0, which counts as horizontal; for
            // dY=10 and dX=10 it is 1, which counts as vertical. dX=0 is always treated as
            // vertical.
            rCanScroll = Math.abs(dY / dX);
        } else {
            rCanScroll = Integer.MAX_VALUE;
        }
        return (rCanScroll < 1 && _webView.isOffsetX() && scrollableWidth > 0 && dX > 0)
               || (rCanScroll >= 1 && _webView.isOffsetY() && scrollableHeight > 0 && dY > 0);
    }

}
