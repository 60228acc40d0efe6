/*
 * Shows one decoded frame of an image sequence at a time, stretched to the view's bounds, and
 * changes frames by horizontal drag or by timed playback. Playback is a Runnable that re-posts
 * itself on the view's message queue, and auto-start is moved onto the UI thread, so _playing,
 * _frame and _loopsLeft change on the UI thread. The lifecycle delegate decides when a frame
 * bitmap exists: it decodes when the overlay comes near or into view and drops the bitmap when it
 * goes far or outside. Until then showFrame only records the index. Drags and taps arrive through
 * one listener that serves both gesture interfaces.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayStartTracker;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.ImageSequenceOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnDoubleTapListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A "360" overlay: a sequence of images shown one at a time. A horizontal swipe scrubs through
 * them (wrapping when the view is circular); a tap plays or stops the sequence at its frame rate,
 * looping loopCount extra times (forever when negative). It can start by itself when in view.
 */
public class ImageSequenceOverlayView extends View
        implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Horizontal drag distance that moves one frame; smaller movements build up in
     * _scrubRemainder.
     */
    private static final int SWIPE_PIXELS_PER_FRAME = 20;

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject BitmapFactory _bitmapFactory;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final List<Asset> _frames;
    private final BitmapUtils _bitmapUtils;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when onDraw scales it to the view size.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect _destination = new Rect();

    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * Index into _frames. play may set it to -1 so that its first tick lands on frame 0.
     */
    private int _frame = 0;
    /**
     * Wraps still allowed in the current playback, copied from loopCount at each play. A negative
     * value is never decremented and never reaches zero, so playback loops until it is stopped.
     */
    private int _loopsLeft;
    private boolean _playing = false;
    private float _scrubRemainder = 0;
    private Bitmap _bitmap;
    private boolean _loaded = false;

    /**
     * Runs once per frame: advances a frame, and at the end either wraps (using up a loop) or
     * stops. Example with three frames and loopCount 1: it shows 0,1,2, wraps with _loopsLeft
     * going from 1 to 0, shows 0,1,2, and the next tick finds 0 loops left and stops.
     */
    private final Runnable _playStep = new Runnable() {
        @Override
        public void run() {
            // Ends the tick chain if _playing was cleared after this tick was posted.
            if (!_playing) {
                return;
            }
            int next = _frame + 1;
            if (next >= _frames.size()) {
                if (_loopsLeft == 0) {
                    stop();
                    return;
                }
                if (_loopsLeft > 0) {
                    _loopsLeft--;
                }
                next = 0;
            }
            showFrame(next);
            // Re-posting keeps playback going; stop breaks the chain with removeCallbacks.
            postDelayed(this, frameDelay());
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        // Frames are fixed for the orientation the view was built in. A null list becomes empty,
        // so later size checks hold.
        List<Asset> frames = orientation == Orientation.LANDSCAPE ? overlay.landscapeAssets : overlay.portraitAssets;
        _frames = frames == null ? new ArrayList<Asset>() : new ArrayList<Asset>(frames);
        // After the reversal, every frame index below refers to the reversed order.
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        // Loading follows the distance callbacks. Near and in view decode the current frame. Far
        // and outside stop playback before unloading, so no tick decodes after the bitmap is
        // dropped.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor,
                activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                load();
                _tracker.trackView();
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                load();
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                stop();
                unload();
                super.onFar(distance, location);
            }

            @Override
            public void onOutside() {
                stop();
                unload();
                super.onOutside();
            }

            @Override
            public void onAutoStart() {
                // play posts to the view's queue and changes playback state, so auto-start runs it
                // on the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play(true);
                    }
                });
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stop();
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                // Only drags that are mostly horizontal are taken; vertical movement still goes to
                // the page.
                if (!_overlay.swipeEnabled || Math.abs(delta.x) < Math.abs(delta.y)) {
                    return null;
                }
                OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.delta = new OnGestureListener.Vector2D(delta);
                // Only the x part is claimed, which leaves y for whoever handles vertical
                // scrolling.
                descriptor.consumed = new OnGestureListener.Vector2D(delta.x, 0);
                return descriptor;
            }

            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D allowed, OnGestureListener.Vector2D total,
                                                       OnGestureListener.ScrollDescriptor descriptor) {
                scrub(allowed.x);
                // Returns the part of the total left after this view's share, for the next
                // handler.
                return new OnGestureListener.Vector2D(total.x - allowed.x, total.y - allowed.y);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!_overlay.tapEnabled) {
                    return false;
                }
                // A tap counts as a manual start for the lifecycle delegate before it toggles
                // playback.
                _lifecycleDelegate.manuallyStart();
                if (_playing) {
                    stop();
                } else {
                    play(false);
                }
                return true;
            }
        };
    }

    /**
     * Moves through the frames by a horizontal distance in pixels.
     */
    void scrub(int pixels) {
        // Dragging always cancels playback.
        stop();
        if (_frames.isEmpty()) {
            return;
        }
        // Example: a remainder of 0 plus 45 px gives 2 steps and leaves 5. Then -25 px gives
        // (int)(-1.25) = -1 step and leaves -5, because the cast truncates toward zero.
        _scrubRemainder += pixels;
        int steps = (int) (_scrubRemainder / SWIPE_PIXELS_PER_FRAME);
        _scrubRemainder -= steps * SWIPE_PIXELS_PER_FRAME;
        int next = _frame + steps;
        if (_overlay.circularViewEnabled) {
            // The double modulo keeps the result non-negative: with 10 frames, next = -1 becomes
            // ((-1 % 10) + 10) % 10 = 9.
            next = ((next % _frames.size()) + _frames.size()) % _frames.size();
        } else {
            // Without wrapping, the index clamps to the first or last frame.
            next = Math.max(0, Math.min(_frames.size() - 1, next));
        }
        showFrame(next);
    }

    void play(boolean autoStarted) {
        // None or a single frame has nothing to animate. A second play while one is running would
        // start a second tick chain.
        if (_frames.size() < 2 || _playing) {
            return;
        }
        _playing = true;
        _loopsLeft = _overlay.loopCount;
        // Playing from the last frame restarts at the beginning: -1 makes the first tick show
        // frame 0.
        if (_frame == _frames.size() - 1) {
            _frame = -1;
        }
        _tracker.trackStart(autoStarted);
        // The first frame change comes one frame delay after the call, not at once.
        postDelayed(_playStep, frameDelay());
    }

    void stop() {
        if (_playing) {
            _playing = false;
            removeCallbacks(_playStep);
            _tracker.trackStop();
            // Stopping by tap, by drag or by running out of loops jumps to the last frame when the
            // overlay asks for it. This happens after _playing is cleared.
            if (_overlay.autoPlayStopAtLast && !_frames.isEmpty()) {
                showFrame(_frames.size() - 1);
            }
        }
    }

    private long frameDelay() {
        // Float division, then rounding: 24 fps gives 41.67, so 42 ms. A rate below 1, including
        // 0, counts as 1 fps, which gives 1000 ms.
        return Math.round(1000 / Math.max(1f, _overlay.framesPerSecond));
    }

    public int getCurrentFrame() {
        return _frame;
    }

    private void showFrame(int frame) {
        // Out-of-range indexes are ignored, including the -1 that play may leave in _frame.
        if (frame < 0 || frame >= _frames.size()) {
            return;
        }
        _frame = frame;
        // Without a loaded bitmap, only the index is kept and load decodes that frame later.
        if (_loaded) {
            decode(frame);
        }
    }

    private void load() {
        if (!_loaded) {
            _loaded = true;
            // max(0, …) covers _frame still being -1 after play.
            decode(Math.max(0, _frame));
        }
    }

    private void unload() {
        _loaded = false;
        // Drops the reference and redraws blank; onDraw skips a null bitmap.
        _bitmap = null;
        invalidate();
    }

    private void decode(final int frame) {
        if (_frames.isEmpty()) {
            return;
        }
        final Asset asset = _frames.get(frame);
        // The bitmap shown is the returned options' inBitmap. The view keeps a reference to this
        // one bitmap only.
        android.graphics.BitmapFactory.Options options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                _lifecycleDelegate.getLifecycleState(), asset, null);
        _bitmap = options.inBitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap is skipped as well as a null one.
        if (_bitmap != null && !_bitmap.isRecycled()) {
            _destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(_bitmap, null, _destination, _paint);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always reports success after applying the type with no paint.
        setLayerType(layerType, null);
        return true;
    }

    /**
     * One decoded frame is held at a time.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Returns zero in the states in which the lifecycle delegate has unloaded the bitmap.
        if (_frames.isEmpty() || state == IContentLifecycle.LifecycleState.FAR || state == IContentLifecycle.LifecycleState.OUTSIDE
                || state == IContentLifecycle.LifecycleState.EXIT_FAR) {
            return 0;
        }
        // The size of frame 0 is used for whichever frame is held.
        Asset frame = _frames.get(0);
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(frame.size.width, frame.size.height);
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
