/*
 * Scrolls by moving this frame's own scroll offset over a single RelativeLayout child, which is
 * scaled around its top-left corner. Every scroll passes through scrollTo, which clamps it to the
 * scaled content size minus the view size. A GestureDetector turns drags and flings into scrolls
 * or chunk snaps and routes taps to an optional listener. A ScaleGestureDetector rescales the
 * content while keeping the pinch focus fixed. onInterceptTouchEvent sees each DOWN first and
 * records where it landed, and the drag decision made there or in onTouchEvent gates all scrolling
 * through _dragTaken.
 */
package pl.evdedex.kuchnia.google.play.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.content.IScalableContent;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;

/**
 * A view that pans over content larger than itself, in both directions. The content is a grid of
 * chunks (articles side by side, the frames of a scrollable overlay); with HORIZONTAL_ONLY
 * snapping a released drag settles on a whole chunk. The content can be scaled between limits by
 * pinching. Children added to this view go into its content view, a RelativeLayout laid out in
 * unscaled units. A gesture stays with what is under the finger: an inner scroll view keeps a drag
 * it can follow, and so does an overlay that takes the reader's scroll (a slideshow, an image
 * sequence); an outer scroll view takes the drag only when they can't.
 */
public class ScrollView2D extends FrameLayout implements IScalableContent {

    public interface ScrollListener {
        void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);
    }

    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY
    }

    public enum OverscrollType {
        NONE,
        ELASTIC
    }

    public enum ViewportRegion {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    /**
     * Taps on the scroll view; by default it consumes none.
     */
    public static class ScrollView2DGestureListener extends OnGestureListener.SimpleOnGestureListener {
    }

    /**
     * Length of the settle animation that snapToChunk starts, in milliseconds.
     */
    private static final int SNAP_DURATION_MS = 300;

    /**
     * The only direct child: scrolling and scaling apply to it, and its layout size is chunk size
     * times chunk count in unscaled pixels.
     */
    private final RelativeLayout _contentView;
    /**
     * Runs fling and snap animations; computeScroll reads its position every frame and passes it
     * through the clamping scrollTo.
     */
    private final OverScroller _scroller;
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleGestureDetector;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    /**
     * Platform touch slop in pixels; it is compared squared against the squared drag distance, so
     * no square root is needed.
     */
    private final int _touchSlop;

    /**
     * Optional; while it is null, no tap is consumed by a listener.
     */
    private ScrollView2DGestureListener _gestureListener;
    private SnappingType _snappingType = SnappingType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;
    private int _chunkWidth;
    private int _chunkHeight;
    /**
     * Chunk counts may be fractional; the last chunk index is the count rounded up minus one, so
     * 2.5 chunks give indices 0 to 2.
     */
    private float _chunksX = 1;
    private float _chunksY = 1;
    /**
     * setScale clamps every new scale into [_minScale, _maxScale].
     */
    private float _scale = 1f;
    private float _minScale = 1f;
    private float _maxScale = 1f;
    private float _defaultScale = 1f;
    private boolean _scalingEnabled = true;
    private boolean _scrollingEnabled = true;
    private boolean _doubletapEnabled = true;
    /**
     * True from a DOWN accepted by onTouchEvent until UP or CANCEL.
     */
    private boolean _gestureActive = false;
    /**
     * Where the gesture went down on the screen: a drag is measured in screen pixels against the
     * touch slop, as the reader's gesture detector measures it, so both decide on the same move.
     */
    private float _downX;
    private float _downY;
    /** Whether this view, as the gesture's touch target, has settled on keeping or passing the drag. */
    private boolean _dragDecided;
    /**
     * Set only when the drag decision chooses this view; onScroll and onFling do nothing while it
     * is false.
     */
    private boolean _dragTaken;
    /**
     * Width in pixels, read from a dimension resource, of the strip at the screen's left edge
     * where a DOWN is refused.
     */
    private final float _edgeSwipeZone;

    public ScrollView2D(Context context) {
        this(context, null);
    }

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        _contentView = new RelativeLayout(context);
        // A top-left pivot makes scaling grow the content rightwards and downwards, so a scaled
        // position is simply the unscaled one times the scale.
        _contentView.setPivotX(0);
        _contentView.setPivotY(0);
        // Calls super directly because this class's addView redirects every other child into the
        // content view.
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _scroller = new OverScroller(context);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _edgeSwipeZone = context.getResources().getDimension(R.dimen.swipe_gesture_threshold);
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so
                // adding them moves the offset against the finger; rounding drops each event's
                // sub-pixel remainder.
                if (_scrollingEnabled && _dragTaken) {
                    scrollTo(getScrollX() + Math.round(distanceX), getScrollY() + Math.round(distanceY));
                }
                return _scrollingEnabled && _dragTaken;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!_scrollingEnabled || !_dragTaken) {
                    return false;
                }
                if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                    // A positive velocityX means the finger moved right, which heads toward
                    // earlier chunks, hence -1.
                    snapToChunk(velocityX > 0 ? -1 : (velocityX < 0 ? 1 : 0));
                } else {
                    // The velocity is negated because a rightward fling must lower the scroll
                    // offset; the bounds are the same range that scrollTo clamps to.
                    _scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY), 0, getMaxScrollX(),
                            0, getMaxScrollY());
                    postInvalidateOnAnimation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A listener that consumes the double tap suppresses the zoom toggle.
                if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                    return true;
                }
                if (_doubletapEnabled && _scalingEnabled) {
                    // Below the maximum the scale jumps to the maximum, otherwise it returns to
                    // the default; setScale still clamps the result.
                    setScale(_scale < _maxScale ? _maxScale : _defaultScale);
                    return true;
                }
                return false;
            }
        });
        _scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!_scalingEnabled) {
                    return false;
                }
                // The focus in content pixels at the old scale, found by adding the scroll offset.
                float focusX = getScrollX() + detector.getFocusX();
                float focusY = getScrollY() + detector.getFocusY();
                float oldScale = _scale;
                setScale(_scale * detector.getScaleFactor());
                // Taken from the clamped scale, so a pinch past a limit only shifts the scroll by
                // the part of the factor that took effect.
                float ratio = _scale / oldScale;
                // Keeps the focus under the fingers: with scroll 100 and focus 50, going from
                // scale 1 to 2 moves point 150 to 300, and the new scroll is 300 - 50 = 250.
                scrollTo(Math.round(focusX * ratio - detector.getFocusX()), Math.round(focusY * ratio - detector.getFocusY()));
                return true;
            }
        });
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == _contentView) {
            super.addView(child, index, params);
        } else {
            _contentView.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        // Removal always targets the content view, where addView placed the child.
        _contentView.removeView(view);
    }

    public void addScrollListener(ScrollListener listener) {
        // A repeated registration is ignored, so each listener is called once per scroll change.
        if (!_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    /**
     * The scale that pinching stays within, and the one setScaleToDefault restores; applyDefault
     * scales to it now.
     */
    public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean applyDefault) {
        // The minimum is the smaller bound, and the maximum is widened to include the default:
        // limits (2, 1) with default 3 give min 1 and max 3.
        _minScale = Math.min(minScale, maxScale);
        _maxScale = Math.max(Math.max(minScale, maxScale), defaultScale);
        _defaultScale = defaultScale;
        if (applyDefault) {
            setScaleToDefault();
        }
    }

    public void setScaleToDefault() {
        setScale(_defaultScale);
    }

    /**
     * The content is chunksX chunks of chunkWidth across and chunksY chunks of chunkHeight down,
     * in unscaled units.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX, int chunkHeight, float chunksY) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunksX = chunksX;
        _chunkHeight = chunkHeight;
        _chunksY = chunksY;
        ViewGroup.LayoutParams params = _contentView.getLayoutParams();
        // Rounded product of size and count: width 1024 with 2.5 chunks gives 2560.
        params.width = Math.round(chunkWidth * chunksX);
        params.height = Math.round(chunkHeight * chunksY);
        _contentView.setLayoutParams(params);
        // Re-clamps the offset, because the scroll range follows the new chunk dimensions.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Scales the content; the anchor scale becomes the default that setScaleToDefault restores.
     */
    @Override
    public void setScalingFactor(float anchorScale, float scaleFactor, Rect viewport, boolean force) {
        // Skipped when the factor already equals the scale, unless forced; the limits widen to
        // admit the factor, so setScale will not clamp it away.
        if (force || scaleFactor != _scale) {
            _defaultScale = anchorScale;
            _minScale = Math.min(_minScale, scaleFactor);
            _maxScale = Math.max(_maxScale, scaleFactor);
            setScale(scaleFactor);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        if (viewport != null) {
            // Puts the viewport's origin at the top-left, clamped by scrollTo; a null viewport
            // leaves the scroll as it is.
            scrollTo(viewport.left, viewport.top);
        }
    }

    private void setScale(float scale) {
        _scale = Math.max(_minScale, Math.min(_maxScale, scale));
        _contentView.setScaleX(_scale);
        _contentView.setScaleY(_scale);
        // Re-clamps the scroll, since the scroll range shrinks when the content shrinks.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Scrolls so that the unscaled content point (x, y) is at the top left.
     */
    public void scrollToScaledPosition(int x, int y) {
        // For example, content point (100, 40) at scale 1.5 gives offset (150, 60).
        scrollTo(Math.round(x * _scale), Math.round(y * _scale));
    }

    public void finishAnimation() {
        // Stops a fling or snap where it is; every DOWN calls this, so a new touch halts the
        // motion.
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
        }
    }

    public boolean isGestureActive() {
        return _gestureActive;
    }

    /**
     * The chunk under an edge or the centre of the viewport. The edges are taken a pixel inside the
     * viewport, so a viewport that is a chunk's size to within rounding lies on that one chunk.
     */
    public int getChunkIndex(ViewportRegion region) {
        // Chunk sizes in screen pixels at the current scale, so they compare directly with scroll
        // offsets.
        float chunkWidth = _chunkWidth * _scale;
        float chunkHeight = _chunkHeight * _scale;
        switch (region) {
            case LEFT:
                return chunkAt(getScrollX() + 1, chunkWidth, _chunksX);
            case RIGHT:
                return chunkAt(getScrollX() + getWidth() - 2, chunkWidth, _chunksX);
            case INNER_HORIZONTAL:
                return chunkAt(getScrollX() + getWidth() / 2, chunkWidth, _chunksX);
            case TOP:
                return chunkAt(getScrollY() + 1, chunkHeight, _chunksY);
            case BOTTOM:
                return chunkAt(getScrollY() + getHeight() - 2, chunkHeight, _chunksY);
            default:
                return chunkAt(getScrollY() + getHeight() / 2, chunkHeight, _chunksY);
        }
    }

    /**
     * Returns 0 for a non-positive chunk size, which avoids dividing by zero before any dimensions
     * are set. For example, position 700, size 512 and 2.5 chunks: the floor gives 1 and the last
     * index is 2, so the result is 1; position 2000 would give 3, clamped to 2.
     */
    private static int chunkAt(float position, float chunkSize, float chunks) {
        if (chunkSize <= 0) {
            return 0;
        }
        int last = Math.max(0, (int) Math.ceil(chunks) - 1);
        return Math.max(0, Math.min(last, (int) Math.floor(position / chunkSize)));
    }

    private int getMaxScrollX() {
        // Scaled content width minus view width, never negative, so content narrower than the view
        // cannot scroll.
        return Math.max(0, Math.round(_chunkWidth * _chunksX * _scale) - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, Math.round(_chunkHeight * _chunksY * _scale) - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every offset set through scrollTo or scrollBy, including the scroller's and the
        // detectors', is clamped into [0, max] on each axis.
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Loops over a copy, so a listener may register others during the callback without a
        // concurrent modification error.
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scroll range depends on the view size, so the offset is re-clamped after a resize.
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    public void computeScroll() {
        // Called while drawing: while the scroller runs, each frame moves to its current position
        // and asks for another frame.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Settles on the chunk under the viewport's centre, or the next one in the fling's direction.
     */
    private void snapToChunk(int direction) {
        float chunkWidth = _chunkWidth * _scale;
        if (chunkWidth <= 0) {
            return;
        }
        // With no direction, the target is the chunk under the centre; otherwise it is one step on
        // from the trailing edge's chunk. With 512-wide chunks and scroll 600 moving forward, LEFT
        // is chunk 1, so the target is chunk 2 at offset 1024.
        int index = getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
        if (direction != 0) {
            index = getChunkIndex(direction > 0 ? ViewportRegion.LEFT : ViewportRegion.RIGHT) + direction;
        }
        int last = Math.max(0, (int) Math.ceil(_chunksX) - 1);
        index = Math.max(0, Math.min(last, index));
        // Only the horizontal offset animates, and scrollTo keeps every animation step within
        // range.
        _scroller.startScroll(getScrollX(), getScrollY(), Math.round(index * chunkWidth) - getScrollX(), 0, SNAP_DURATION_MS);
        postInvalidateOnAnimation();
    }

    /**
     * Whether this view takes a drag by (dx, dy) since the finger went down: no overlay under the
     * finger took the scroll, and this view can still scroll that way.
     */
    private boolean takesDrag(float dx, float dy) {
        // A scroll that the central listener reports as taken by an overlay keeps this view out of
        // the drag.
        if (!_scrollingEnabled || centralGestures().isScrollTaken()) {
            return false;
        }
        // The dominant axis decides, and a negative dx (finger moving left) needs room to scroll
        // right. For example, dx -30 and dy 10 at scroll 0 with max 500 are taken.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? getScrollX() < getMaxScrollX() : getScrollX() > 0;
        }
        return dy < 0 ? getScrollY() < getMaxScrollY() : getScrollY() > 0;
    }

    private static FolioViewGestureListener centralGestures() {
        // The central listener is fetched from the application graph each time it is needed.
        return MainApplication.getApplication().getApplicationGraph().get(FolioViewGestureListener.class);
    }

    /**
     * A drag that this view can follow, and that neither a child nor an overlay under the finger
     * takes, is taken from the children; so is a pinch when this view scales.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so the measured distance does not change as this view
                // scrolls under the finger.
                _downX = event.getRawX();
                _downY = event.getRawY();
                _dragDecided = false;
                _dragTaken = false;
                // A new touch stops any running fling or snap, so the content stays under the
                // finger.
                finishAnimation();
                _gestureDetector.onTouchEvent(event);
                _scaleGestureDetector.onTouchEvent(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                // A second finger is intercepted at once while scaling is enabled, so the pinch
                // reaches this view's scale detector rather than a child.
                if (event.getPointerCount() > 1 && _scalingEnabled) {
                    return true;
                }
                // Truncated to whole pixels. A move of (6, 5) gives 61, against a slop of 8
                // squared, 64, so it is not yet a drag.
                int dx = (int) (event.getRawX() - _downX);
                int dy = (int) (event.getRawY() - _downY);
                if (dx * dx + dy * dy <= _touchSlop * _touchSlop || !takesDrag(dx, dy)) {
                    return false;
                }
                // Intercepting means the child gets CANCEL and later events of the gesture come to
                // onTouchEvent, with the drag already decided for this view.
                _dragDecided = true;
                _dragTaken = true;
                return true;
            default:
                return false;
        }
    }

    /**
     * The gesture's DOWN reached the detectors in onInterceptTouchEvent. A DOWN in the reader's
     * edge zone is left to the contents drawer's edge swipe. The first drag past the touch slop
     * decides: this view keeps it if it can follow it, holds it for an overlay that took it, and
     * else lets the views around it take it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A refused DOWN means no further events of this gesture arrive here, and ancestors
            // stay free to intercept.
            if (event.getRawX() < _edgeSwipeZone) {
                return false;
            }
            _gestureActive = true;
            // Stops ancestors from intercepting while the drag is undecided, so an outer scroll
            // view cannot take it before this view chooses.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Decided once per gesture and only with one finger, so later moves cannot reverse the
        // choice.
        if (action == MotionEvent.ACTION_MOVE && !_dragDecided && event.getPointerCount() == 1) {
            int dx = (int) (event.getRawX() - _downX);
            int dy = (int) (event.getRawY() - _downY);
            if (dx * dx + dy * dy > _touchSlop * _touchSlop) {
                _dragDecided = true;
                _dragTaken = takesDrag(dx, dy);
                if (!_dragTaken && !centralGestures().isScrollTaken()) {
                    // Releasing ancestors lets an outer scroll view intercept the next move.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && !_scalingEnabled) {
            // With scaling off, a second finger frees ancestors to intercept, so an outer view can
            // handle the pinch.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Both detectors see every event after DOWN whatever was decided; onScroll and onFling
        // apply the decision through _dragTaken.
        _scaleGestureDetector.onTouchEvent(event);
        boolean handled = _gestureDetector.onTouchEvent(event);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                _gestureActive = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _gestureActive = false;
                // A release with no animation running settles on the nearest chunk; a fling has
                // already started a snap inside the detector call above, so this is skipped.
                if (_snappingType == SnappingType.HORIZONTAL_ONLY && _scroller.isFinished()) {
                    snapToChunk(0);
                }
                break;
            default:
                break;
        }
        // Claiming the event while scrolling is enabled keeps the gesture's events arriving even
        // when the detectors handled none.
        return handled || _scrollingEnabled;
    }
}
