/*
 * A WebView base class for folio content that decides, gesture by gesture, whether touches go to
 * the page itself, to the shared central gesture detector, or to both. The constructor injects
 * dependencies, then initViews applies settings, the JavaScript interface and the web clients, and
 * finally the local gesture listener is created. loadContent issues the load once and subscribes
 * to activity pause and resume signals. unloadContent blanks the page and unsubscribes, and
 * onPageFinished must be called before any touch is accepted. onTouchEvent starts fresh gesture
 * state on each DOWN and passes every event to routeEvent, which chooses the receiver from
 * _gestureTarget; on API 15 unanswered events are cached and replayed to the central detector.
 */
package pl.evdedex.kuchnia.google.play.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.IScalableContent;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnDoubleTapListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.VisibilityOverrider;
import pl.evdedex.kuchnia.google.play.jsapi.JsApiMediator;
import pl.evdedex.kuchnia.google.play.jsapi.ReadingApiMediator;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.web.DpsWebChromeClient;
import pl.evdedex.kuchnia.google.play.web.WebViewUtils;

/**
 * An {@link android.webkit.WebView} subclass supporting the capabilities shared by the web
 * views appearing within a folio.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView
                                        implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    /**
     * These fields are filled by the application graph inside the constructor, before initViews
     * runs. Nothing that uses them may be called earlier.
     */
    @Inject
    protected FolioViewGestureListener _centralGestureListener;
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    WebViewUtils _webViewUtils;

    /**
     * Created at the end of the constructor. It is returned both as the gesture listener and as
     * the double-tap listener.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Dereferenced by loadContent, unloadContent, makeVisible and, on API 19+,
     * onCreateInputConnection, so it must be assigned before any of those run.
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    /**
     * Read only when loadContent starts a load. A change takes effect only after forceNextReload
     * or unloadContent has cleared _hasLoaded.
     */
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    /**
     * When false, onTouchEvent returns false for every event and routes nothing.
     */
    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;
    /**
     * An anchor to apply as the URL fragment on the next load. loadContent consumes it with
     * getAndSet(null), so it applies to one load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * True once loadUrl has been issued for _uri. While it is set, loadContent issues no new load,
     * until forceNextReload or unloadContent clears it.
     */
    protected boolean _hasLoaded = false;
    /**
     * Set once the {@link android.webkit.WebViewClient} reports onPageFinished; touch input is
     * only processed by this web view after that.
     */
    protected boolean _loadCompleted = false;

    /**
     * Both handlers react only to a FolioActivity and forward to the WebView's own onResume and
     * onPause. They are added in loadContent and removed in unloadContent.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onResume();
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onPause();
            }
        }
    };

    // We use the following when ICS JS fails to intercept most touchevents
    private volatile boolean _downReturned;
    /**
     * Raw screen coordinates of the last event that reached routing, exposed through getLatestX
     * and getLatestY.
     */
    private float _latestX;
    private float _latestY;
    /**
     * Posted with a 100 ms delay after an UP on API 15 while the target is still UNKNOWN.
     * setDownReturned removes it, so it only runs when no answer arrived in time; it then feeds
     * every cached event to the central detector.
     */
    private Runnable _replayToCentral = new Runnable() {
        @Override
        public void run() {
            if (!_downReturned) {
                for (MotionEvent event : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(event);
                }
            }
        }
    };

    /**
     * _gestureTarget is reset to UNKNOWN on each DOWN and later set to WEBVIEW or CENTRAL;
     * routeEvent reads it for every event.
     */
    protected boolean _hasSentDownToWebView = false;
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /**
     * These are owned copies made with MotionEvent.obtain. resetGestureState recycles the previous
     * pair on each DOWN, unless a retrieve method has already handed a copy to a caller and
     * cleared the field.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;

    /**
     * Both grow together and are both cleared on each DOWN, so the count always equals the cache
     * size.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    private int _numUnansweredEvents = 0;
    /**
     * _viewLocation is a reusable buffer for getLocationOnScreen, so tracking MOVE events
     * allocates nothing.
     */
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    private final int[] _viewLocation = new int[2];

    protected final ActivityLifecycleService _activityLifecycleService;

    /**
     * The direction is that of this view's own on-screen movement, as seen through
     * getLocationOnScreen, not that of the finger.
     */
    private enum Direction {
        NONE, LEFT, RIGHT
    }

    /**
     * The application context must be a MainApplication. Injection has to come before initViews,
     * because initViews uses _webViewUtils.
     */
    public DpsAbstractWebView(final Context context, final String productId,
                              final ActivityLifecycleService activityLifecycleService) {
        super(context);

        final MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);

        _activityLifecycleService = activityLifecycleService;

        initViews(productId);

        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    /**
     * On API 19+, when the content is in view and the input method is accepting text, the layer is
     * switched to software and then back to hardware before delegating. This leaves the view
     * hardware-layered whatever its layer type was before.
     */
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        // This code is called when "the system informs an active View that it accepts text
        // input, by returning a non-null InputConnection
        if (Build.VERSION.SDK_INT >= 19) {
            if (IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && inputMethodManager.isAcceptingText()) {
                    DpsLog.w(DpsLogCategory.WEBVIEW,
                            "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // On API 16+, a scroll notification with identical old and new positions is sent before
        // every event, whether or not it is then accepted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
        boolean consumed = false;

        // Events are refused until onPageFinished has set _loadCompleted and interaction is
        // enabled. A refused event returns false, meaning not consumed.
        if (_userInteractionEnabled && _loadCompleted) {

            final int action = event.getActionMasked();

            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                // A further finger went down while a pointer is already being handled. It is
                // ignored so that no DOWN event is sent to the web layer.
            } else {
                // A second pointer hands the rest of the gesture to the WebView, for example for a
                // pinch. On API 15 the WebView is first sent a CANCEL copy of the stored DOWN and
                // then that DOWN again.
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                    /* On Android 4.0.3 to 4.0.4 problems can occur when DOWN and UP events aren't in
                     * subsequent pairs. The following hack makes this sequence subsequent.
                     */
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        final MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancelEvent);
                        super.onTouchEvent(_latestDownEvent);
                    }
                }

                final int[] position = new int[2];
                getLocationOnScreen(position);

                // DOWN claims the pointer in the central detector and starts fresh gesture state.
                // UP and CANCEL release the claim, and UP also keeps an owned copy for
                // retrieveLatestUpEventForConsumption.
                if (action == MotionEvent.ACTION_DOWN) {
                    _centralGestureDetector.setDpsHandlingPointer(true);
                    resetGestureState(event, position);
                } else if (action == MotionEvent.ACTION_UP) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                    setLatestUpEvent(MotionEvent.obtain(event));
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    _centralGestureDetector.setDpsHandlingPointer(false);
                }
                /* HACK
                 *
                 * Events are sent to the JavaScript layer in order to receive a response before we
                 * decide whether we have a paging or scroll event occurring. If the JS layer cannot
                 * handle these events, the cached events are replayed to the Viewer.
                 */

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getGestureTarget() == GestureTarget.UNKNOWN) {
                    // This cache is scoped by object ownership and setDownReturned. The intention is to cache motion events
                    // so that they can be re-played to the central gesture detector if the JS layer is unable to consume them
                    // (if this is the case, then _downReturned will remain false)
                    if (_numUnansweredEvents > 3) {
                        DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");


                        // The counter and cache grow together and are reset on DOWN, so the cache
                        // holds at least four events here and both indexes are valid. The deltas
                        // are first minus latest. Example: first (300, 500), latest (300, 380)
                        // gives dx 0 and dy 120, a vertical upward swipe that stays with the
                        // WebView if content remains below.
                        int totalXDistance = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
                        int totalYDistance = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
                        boolean canWebViewScroll = canWebViewScroll(totalXDistance, totalYDistance);
                        if (canWebViewScroll) {
                            setGestureTarget(GestureTarget.WEBVIEW);
                        } else {
                            // If the WebView cannot scroll, the whole cache is replayed to the
                            // central detector. A CANCEL copy of the stored DOWN then ends the
                            // WebView's own gesture.
                            setGestureTarget(GestureTarget.CENTRAL);
                            for (MotionEvent ev : _motionEventCache) {
                                DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].",
                                        action, ev.getRawX(), ev.getRawY());
                                _centralGestureDetector.onTouchEvent(ev);
                            }
                            if(_latestDownEvent != null){
                                final MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                consumeTouchEvent(cancelEvent);
                            }
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // This means we have come to the end of a finger swipe and propogating according to logic above
                        // is not happening. We now need to wait to see if JS fires a down event and if it doesnt then a fail safe
                        // will kick in
                        postDelayed(_replayToCentral, 100);
                    }


                    // Events are cached and counted only while no answer has arrived, so once
                    // setDownReturned(true) is called the cache stops growing. The check runs
                    // after the threshold test, so the current event counts toward the next test
                    // only.
                    if (!_downReturned) {
                        _numUnansweredEvents++;
                        _motionEventCache.add(MotionEvent.obtain(event));
                    }
                }

                // These are recorded for every accepted event, even one later sent only to the
                // central detector.
                _latestX = event.getRawX();
                _latestY = event.getRawY();

                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s",
                        action, event.getRawX(), event.getRawY(), _gestureTarget);

                // The event is reported as consumed whichever receiver routeEvent chooses.
                routeEvent(event);

                consumed = true;
            }
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
        }
        return consumed;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Only LAYER_TYPE_HARDWARE and LAYER_TYPE_SOFTWARE are applied. Any other value, including
     * LAYER_TYPE_NONE, returns false and leaves the layer unchanged.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        final boolean success;

        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE) {
            super.setLayerType(layerType, null);
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Reports zero for every lifecycle state.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * Acts only on API 15. When the two factors differ, the view switches to a software layer if
     * it is not already one, and nothing here switches it back.
     */
    @Override
    public void setScalingFactor(final float currentScalingFactor, final float deltaScalingFactor,
                                 final Rect visibleRect, final boolean gestureProcessing) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (Float.compare(currentScalingFactor, deltaScalingFactor) != 0) {
                if (getLayerType() != LAYER_TYPE_SOFTWARE) {
                    DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                }
            }
        }
    }

    /**
     * Returns the stored copy and clears the field, so a second call returns null. The caller
     * takes ownership, because resetGestureState will no longer recycle that copy.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        final MotionEvent motionEvent = getLatestDownEvent();
        setLatestDownEvent(null);
        return motionEvent;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        final MotionEvent motionEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        return motionEvent;
    }
    public float getLatestX(){
        return _latestX;
    }
    public float getLatestY(){
        return _latestY;
    }

    /**
     * Called when the JavaScript layer answers. It cancels any pending replay whatever the value
     * passed; a true value also stops further caching in onTouchEvent.
     */
    public void setDownReturned(final boolean downReturned) {
        _downReturned = downReturned;
        removeCallbacks(_replayToCentral);
    }

    /**
     * Calls the WebView's handler directly and bypasses routeEvent. A null event is logged and
     * dropped.
     */
    public void consumeTouchEvent(final MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True only when the content is scrolled past its origin; the same holds for isOffsetY.
     */
    public boolean isOffsetX() {
        return (getScrollX() > 0);
    }

    public boolean isOffsetY() {
        return (getScrollY() > 0);
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(final GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    //
    // Public accessors for the protected scroll computations of the view.
    //

    public int getVerticalScrollExtent() {
        // canWebViewScroll uses these accessors to compare the scroll offset and visible extent
        // with the total range.
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    /**
     * Returns true only when a load was started, which happens on the first call after
     * construction, forceNextReload or unloadContent. Later calls return false but still remove
     * the visibility blocker and set the ready state to FULL. If the URI is not resolvable, no URL
     * is loaded and _hasLoaded stays false, so the next call tries again.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // Remember the current layer type so that it can be restored afterwards.
        final int layerType = getLayerType();

        // Zoom is enabled with the on-screen controls hidden, on every call.
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        final boolean contentLoaded;

        if (!_hasLoaded) {
            // Overview mode together with a wide viewport opens the page zoomed out to fit the
            // view's width.
            if (_scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground) {
                setBackgroundColor(0x00000000);

                // For ICS Webviews with transparent backgrounds, we need to ensure software layer type.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                // The same is done from KitKat on.
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                final Uri.Builder uriBuilder = _uri.buildUpon();
                uriBuilder.encodedFragment(_namedAnchor.getAndSet(null));
                final String url = uriBuilder.build().toString();

                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
                loadUrl(url);
                _hasLoaded = true;
            }

            // Subscriptions are paired with the removals in unloadContent.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

            contentLoaded = true;
        } else {
            contentLoaded = false;
        }
        makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        // On KitKat+, the layer type saved at entry is restored, undoing the software switch made
        // for a transparent background. On API 15 that software layer stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(layerType, null);
        }

        return contentLoaded;
    }

    /**
     * Nothing is unloaded here; the next loadContent issues the load again.
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        _hasLoaded = false;
    }

    /**
     * The visibility blocker is added before the page is blanked. Clearing _loadCompleted makes
     * touches be refused until the next onPageFinished.
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        _lifecycleDelegate.addVisibilityBlocker(this);
        loadUrl("about:blank");
        _hasLoaded = false;
        _loadCompleted = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
    }

    /**
     * Gates onTouchEvent; it stays true until unloadContent clears it.
     */
    public void onPageFinished() {
        _loadCompleted = true;
    }

    //
    // Convenience methods
    //

    void makeVisible() {
        // Removes the blocker that unloadContent adds, then sends a scroll notification with
        // unchanged positions.
        _lifecycleDelegate.removeVisibilityBlocker(this);

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    /**
     * Utility call that initializes the web view with our most often used config settings
     *
     * @param productId Product this view belongs to
     */
    @SuppressLint("NewApi")
    void initViews(final String productId) {
        // The JavaScript interface forwards page events to gesture handling for this view and
        // receives productId. The two clients are installed last, after the settings are applied.
        _webViewUtils.applyViewerConfig(this);

        // Allow content loaded from file URLs to access content from any origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Applied only on Jelly Bean and later.
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

        addJavascriptInterface(
                new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), productId),
                "_adobedps_native_overlay"
        );
        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }

    /**
     * Attach a JS api interface to the web view.
     */
    protected void setReadingApiEnabled(final boolean isEnabled) {
        // Both mediators register under the same name, so each call replaces the previous one. In
        // a WebView, a newly added interface becomes visible to the page only after the next load.
        if (isEnabled) {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        } else {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }

    }


    private void setLatestDownEvent(final MotionEvent motionEvent) {
        _latestDownEvent = motionEvent;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(final MotionEvent motionEvent) {
        _latestUpEvent = motionEvent;
    }


    /**
     * Only the CENTRAL target is re-examined per event. Each MOVE compares this view's screen x
     * with the x it had at DOWN (offsetXPos). If the view crosses back over that point and the
     * WebView can still scroll that way, the target switches to WEBVIEW. Example: offset 0, view
     * at 40 moving left to -5: 40 > 0 and -5 <= 0, so if not at the right edge the target becomes
     * WEBVIEW.
     */
    private void routeEvent(final MotionEvent event) {
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);
                // Set the direction of gesture
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                if (_gestureMotionState.direction == Direction.LEFT &&
                        _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                        _viewLocation[0] <= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                } else if (_gestureMotionState.direction == Direction.RIGHT &&
                        _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                        _viewLocation[0] >= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                // This is updated on every MOVE, so crossing is judged against the immediately
                // previous position.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // EXIT AND CHECKS :
            // Need to check _gestureTarget once more instead of simple else
            // because if above we toggled GestureMotionState, don't want to miss one event....
            if (_gestureTarget == GestureTarget.CENTRAL) {
                // The central detector gets every event. UP and CANCEL also reach the WebView so
                // that its own gesture ends.
                sendToCentral(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }

    }

    /**
     * The passed event is changed in place to raw screen coordinates, independent of this view's
     * position. A caller that passes the same event on afterwards, as routeEvent does on UP and
     * CANCEL, forwards the changed coordinates.
     */
    private void sendToCentral(final MotionEvent event) {
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    /**
     * offsetXPos is this view's screen x at DOWN, and prevXPos is its x at the last MOVE. reset
     * writes through the single outer instance and clears the direction.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    /**
     * The deltas are first minus latest, so a positive value means the finger moved left or up. A
     * slope above 1 is treated as vertical. A slope of exactly 1, or both deltas zero, takes the
     * horizontal branch. Example: dx 30, dy -90 gives slope 3 and a vertical finger-down gesture,
     * which is true only if the content is scrolled below its top.
     */
    private boolean canWebViewScroll(final int deltaX, final int deltaY) {
        float slope = 1.0f;
        if (deltaX != 0) {
            slope = Math.abs((float)deltaY / deltaX);
        } else if (deltaY != 0) {
            slope = Float.MAX_VALUE;
        }
        if (slope > 1) {
            // in this case the scroll gesture should be performed in a vertical (y) direction
            final int scrollOffset = getVerticalScrollOffset();

            if (deltaY < 0) { // this means the finger is going down, webView scrolls UP
                // given that the scrollOffset is > 0 webView can scroll UP
                if (scrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", scrollOffset);
                    return true;
                }
            } else if (deltaY > 0) { // his means the finger is going up, webView scrolls DOWN
                // check if it is possible to scroll DOWN
                final int scrollExtent = getVerticalScrollExtent();
                final int scrollRange = getVerticalScrollRange();
                // Example: range 2000, extent 800, offset 1200 gives 2000, which is not less than
                // 2000, so the content is at the bottom and the method falls through to false.
                if (scrollExtent + scrollOffset < scrollRange) {
                    int availableY = scrollRange - (scrollExtent + scrollOffset);
                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                        return true;
                    }
                }

            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        } else { // gesture can be performed in a horizontal (x) direction
            final int scrollOffset = getHorizontalScrollOffset();

            // The horizontal checks mirror the vertical ones, using the horizontal offset, extent
            // and range.
            if (deltaX < 0) {// this means the finger is going right, webView scrolls LEFT
                // given that the scrollOffset is > 0 webView can scroll LEFT
                if (scrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", scrollOffset);
                    return true;
                }

            } else if (deltaX > 0) {
                // his means the finger is going left, webView scrolls RIGHT
                // check if it is possible to scroll RIGHT
                final int scrollExtent = getHorizontalScrollExtent();
                final int scrollRange = getHorizontalScrollRange();
                if (scrollExtent + scrollOffset < scrollRange) {
                    int availableX = scrollRange - (scrollExtent + scrollOffset);
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
                    return true;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }

        }
        // if we are here it means the web view cannot scroll in the gesture's direction
        return false;
    }

    /**
     * LEFT is true unless width plus scrollX exactly equals the horizontal range, that is the
     * right edge. RIGHT is true unless scrollX is 0. Example: width 800, scrollX 1200, range 2000
     * gives false for LEFT.
     */
    private boolean willWebViewScroll(final GestureMotionState state) {
        boolean willWebViewScroll = false;
        final int scrollRange = computeHorizontalScrollRange();
        final int currentWidth = getWidth();
        final int scrollOffset = getScrollX();
        if (state.direction == Direction.LEFT) {
            if (currentWidth + scrollOffset != scrollRange) {
                willWebViewScroll = true;
            }
        } else if (state.direction == Direction.RIGHT) {
            if (scrollOffset != 0) {
                willWebViewScroll = true;
            }
        }
        return willWebViewScroll;
    }

    /**
     * Recycles the previous UP and DOWN copies, unless a retrieve method has already handed them
     * out, and stores a copy of the new DOWN. It then sends a scroll notification with unchanged
     * positions and clears the target, the answer flag, the counter and the cache. Last, it
     * records the view's screen x as the new reference for routeEvent.
     */
    private void resetGestureState(final MotionEvent event, final int[] position) {
        final MotionEvent previousUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        if (previousUpEvent != null) {
            previousUpEvent.recycle();
        }
        final MotionEvent previousDownEvent = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));
        if (previousDownEvent != null) {
            previousDownEvent.recycle();
        }
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();
    }

}
