package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.OnImmediateScreenChangeListener;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ScrollableFrameOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * Hosts a frame's child overlays in a 2D scroll view, splitting the scrollable area into
 * frame-sized chunks so only overlays within the current window depth around the focus chunk are
 * built and added.
 */
public class ScrollableFrameOverlayView implements ITrackableOverlay, OnImmediateScreenChangeListener, IOverlayDataStore, IOverlayView, ScrollView2D.ScrollListener {
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject FolioViewUtils _folioViewUtils;

    /**
     * Depth budget per lifecycle state; loadDisplayedContent sums these into a ring radius, e.g.
     * IN_VIEW gives (1-1)+1+1+0 = 2 rings and OUTSIDE gives 3.
     */
    private enum Window {
        //Number of chunk rings around the center of focus given to each depth:
        //[0..inView) is the in view depth, followed by near, far and outside
        IN_VIEW(1,     1,        1,      0),
        NEAR   (0,     1,        1,      1),
        FAR    (0,     0,        1,      2),
        OUTSIDE(0,     0,        0,      3);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }


    //Data stored by the child overlays
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();
    //All overlays represented by the content that is marked as in view (i.e. by scrolling, animation, etc.)
    private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<>();
    //All overlays represented by the content that have been added to the scroll view
    private Map<Overlay, IOverlayView> _addedContent = new HashMap<>();

    //Current horizontal center of focus
    private int _horizontalFocusChunkIndex = -1;
    //Current vertical center of focus
    private int _verticalFocusChunkIndex = -1;

    //The last chunkIndex seen in onScrollChanged() for the left edge of the viewport
    private int _leftChunkIndex = -1;
    //The last chunkIndex seen in onScrollChanged() for the right edge of the viewport
    private int _rightChunkIndex = -1;
    //The last chunkIndex seen in onScrollChanged() for the top edge of the viewport
    private int _topChunkIndex = -1;
    //The last chunkIndex seen in onScrollChanged() for the bottom edge of the viewport
    private int _bottomChunkIndex = -1;

    private Window _window = Window.OUTSIDE;

    private final Article _article;
    private final Context _context;
    private final Rect _scrollableBounds;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final Overlay[][][] _overlayChunkGrid;
    private final OverlayTracker _tracker;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    private final ScrollView2D _scrollView;
    private final int _horizontalChunkCount;
    private final int _verticalChunkCount;


    public ScrollableFrameOverlayView(
            Context context,
            Article article,
            ScrollableFrameOverlay overlay,
            Orientation orientation,
            SignalFactory signalFactory
    ) {
        super();

        // Orientation must be non-null before the chunk grid is picked below, since the grid and
        // bounds are chosen by it.
        if (context == null || article == null || overlay == null || orientation == null) throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");

        // Injection must run before _viewFactory and _folioViewUtils are used further down in this
        // constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;

        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        }
        else if (_orientation == Orientation.PORTRAIT){
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        }
        else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        // Each state change resizes the window, which rebuilds both the in-view set and the
        // displayed set of children.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();

                _tracker.trackView();
                setWindowSize(Window.IN_VIEW);
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                // The state is read before super.onNear because super updates it, and the
                // re-centering below depends on the old value.
                LifecycleState previous = getLifecycleState();
                super.onNear(distance, location);

                //Re-center the focus when the view goes from in view to near
                if (previous == LifecycleState.IN_VIEW) {
                    resetChunkIndexes();
                }

                setWindowSize(Window.NEAR);
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                setWindowSize(Window.FAR);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                setWindowSize(Window.OUTSIDE);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                //Remove all overlays whose content has been built
                for (Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
                    removeAndUnloadOverlay(overlay);
                }

                _inViewContent.clear();     //All added content has been removed from the scrolling view, so we know there can't be any content in view
            }

            @Override
            public void onFocus() {
                super.onFocus();
                loadVisibleContent();
                for (IOverlayView overlayView : _addedContent.values()) {
                    if (overlayView != null) {
                        overlayView.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Child data does not survive unfocus, so the next entry starts from empty stored
                // state.
                _overlayDataStore.clear();

                //Reset the scroll position for the next entry.
                resetScrollPosition();

                for (IOverlayView overlayView : _addedContent.values()) {
                    if (overlayView != null) {
                        overlayView.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public ReadyState getReadyState() {
                //Always reported as fully ready
                return ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        Rect frameBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        int frameWidth = frameBounds.width();
        int frameHeight = frameBounds.height();
        // Span is how many frame widths the content covers; e.g. 2500 wide content in a 1000 wide
        // frame gives 2.5, rounded up to 3 chunks below.
        float xSpan = (float) _scrollableBounds.width() / (float) frameWidth;
        float ySpan = (float) _scrollableBounds.height() / (float) frameHeight;

        _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.NONE,
                frameWidth, xSpan,
                frameHeight, ySpan
        );

        // Chunk counts bound every grid loop; a partial last chunk still counts as a whole chunk.
        _horizontalChunkCount = (int) Math.ceil(xSpan);
        _verticalChunkCount = (int) Math.ceil(ySpan);

        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

        // Scroll must be at the origin before the initial onScrollChanged so the chunk indexes
        // read below match the starting viewport.
        resetScrollPosition();

        //Initialize to the center of focus
        onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
    }

    private void resetScrollPosition() {
        _scrollView.finishAnimation();
        // The origin is the negated scrollable bounds' top-left, matching the margins set in
        // createAndPlaceOverlay.
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    /**
     * Reset center of focus
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        // Only the upper side is checked; a focus beyond the right or bottom viewport chunk means
        // the scroll view reported inconsistent regions.
        if (_horizontalFocusChunkIndex > _rightChunkIndex) {                throw new IllegalStateException("Horizontal focus "+_horizontalFocusChunkIndex+" did not fall between "+_leftChunkIndex + " and " + _rightChunkIndex);            }
        if (_verticalFocusChunkIndex > _bottomChunkIndex) {                 throw new IllegalStateException("Vertical focus "+_verticalFocusChunkIndex+" did not fall between "+_topChunkIndex + " and " + _bottomChunkIndex);                }
    }

    private void setWindowSize(Window window) {
        _window = window;

        loadVisibleContent();
        loadDisplayedContent();
    }

    /**
     * Called every time the ScrollView2D is scrolled (either by gesture or animation). Updates the center of focus and the
     * chunk range of the viewport, and reloads the visible and displayed content when they change.
     */
    @Override
    public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
        boolean contentChanged = false;
        boolean focusChanged = false;

        int newLeftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int newRightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        // The focus moves only once the viewport has fully left the focus chunk, so small scrolls
        // keep displayed content stable.
        if (newLeftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newLeftChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            focusChanged = true;
        }
        else if (newRightChunkIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newRightChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            focusChanged = true;
        }

        int newTopChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int newBottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        if (newTopChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newTopChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            focusChanged = true;
        }
        else if (newBottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newBottomChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            focusChanged = true;
        }

        if (_leftChunkIndex != newLeftChunkIndex ||
                _rightChunkIndex != newRightChunkIndex ||
                _topChunkIndex != newTopChunkIndex ||
                _bottomChunkIndex != newBottomChunkIndex) {

            contentChanged = true;

            _leftChunkIndex = newLeftChunkIndex;
            _rightChunkIndex = newRightChunkIndex;
            _topChunkIndex = newTopChunkIndex;
            _bottomChunkIndex = newBottomChunkIndex;
        }

        // Visible content follows the viewport edges, but displayed content is rebuilt only when
        // the focus chunk moves.
        if (contentChanged) {
            loadVisibleContent();
        }
        if (focusChanged) {
            loadDisplayedContent();
        }

        // Only user gestures that actually move the content count as a scroll start for tracking.
        if (_scrollView.isGestureActive() && (l != oldl || t != oldt)) {
            _tracker.trackStart(false);
        }
    }

    @Override
    public void onImmediateScreenEnter() { /* Passes the call on to the visible child overlays */
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);

        List<Overlay> visibleOverlays = getVisibleContent();
        for (int i = 0; i < visibleOverlays.size(); i++) {
            Overlay overlay = visibleOverlays.get(i);
            IOverlayView overlayView = _addedContent.get(overlay);
            if (overlayView instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) overlayView).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }


    /**
     * This method is intended to be executed every time that the scroll position changes or the lifecycle state of the view changes.
     * It marks the overlays in the viewport as in view and drops the ones that left it; nothing is in view unless the window has an in view depth.
     */
    private void loadVisibleContent() {
        // Windows without an in-view depth (NEAR, FAR, OUTSIDE) keep no child marked in view.
        if (_window.inView < 1) {
            _inViewContent.clear();
        }
        else {
            List<Overlay> overlaysViewable = getVisibleContent();

            // Keys are copied because entries are removed while iterating.
            Overlay[] inViewContentOverlays = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);
            for (Overlay overlay : inViewContentOverlays) {
                if (!overlaysViewable.contains(overlay)) {
                    IOverlayView overlayView = _inViewContent.get(overlay);
                    if (overlayView instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener) overlayView).onImmediateScreenExit();
                    }
                    _inViewContent.remove(overlay);
                }
            }

            Overlay overlay;
            IOverlayView overlayView;
            for (int i = 0; i < overlaysViewable.size(); i++) {
                overlay = overlaysViewable.get(i);
                overlayView = _inViewContent.get(overlay);

                if (overlayView == null) {
                    // getVisibleContent only returns overlays present in _addedContent, so this
                    // lookup finds a view.
                    overlayView = _addedContent.get(overlay);

                    if (overlayView instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener) overlayView).onImmediateScreenEnter();
                    }

                    // The state is checked first so a child already in view does not get onInView
                    // twice.
                    if (overlayView.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                        overlayView.getLifecycleDelegate().onInView();
                    }

                    _inViewContent.put(overlay, overlayView);
                }
            }
        }
    }

    /**
     * Also builds and places any overlay in the viewport's chunks that was not yet added, so the
     * result holds only overlays that got a view.
     */
    private List<Overlay> getVisibleContent() {
        List<Overlay> overlaysViewable = new ArrayList<>();

        for (int x = _leftChunkIndex; x <= _rightChunkIndex; x++) {
            for (int y = _topChunkIndex; y <= _bottomChunkIndex; y++) {
                // Grid is indexed [x][y]; as in loadDisplayedContent, null chunk entries are
                // skipped here.
                Overlay[] chunkOverlays = _overlayChunkGrid[x][y];
                if (chunkOverlays == null) continue;

                createAndPlaceOverlays(chunkOverlays);

                for (Overlay overlay : chunkOverlays) {
                    if (_addedContent.containsKey(overlay) && !overlaysViewable.contains(overlay)) {
                        overlaysViewable.add(overlay);
                    }
                }
            }
        }
        return overlaysViewable;
    }

    /**
     * This method is intended to be executed when the center of focus or the window changes. It keeps the overlays within the
     * window depth around the center of focus added to the view, moves them to the lifecycle state of their distance and
     * removes the rest.
     */
    private void loadDisplayedContent() {
        Map<Overlay, IOverlayView> allItemsToDisplay = new HashMap<>();

        // The in-view depth counts the focus chunk itself as ring 0, hence the -1.
        int maxDepthOfActiveOverlays = (_window.inView - 1) + _window.near + _window.far + _window.outside;

        WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();

        Overlay[] chunkOverlays;
        Overlay overlay;
        IOverlayView overlayView;

        int xStart = Math.max(0, _horizontalFocusChunkIndex - maxDepthOfActiveOverlays);
        int xEnd = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + maxDepthOfActiveOverlays);
        int yStart = Math.max(0, _verticalFocusChunkIndex - maxDepthOfActiveOverlays);
        int yEnd = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + maxDepthOfActiveOverlays);

        int distance;

        //Look through all the potential overlays that could be built
        for (int x = xStart; x <= xEnd; x++) {
            for (int y = yStart; y <= yEnd; y++) {
                chunkOverlays = _overlayChunkGrid[x][y];
                if (chunkOverlays == null || chunkOverlays.length == 0) continue;

                createAndPlaceOverlays(chunkOverlays);

                //TODO: This doesn't consider overlays on the same chunk that overlay each other (they are all considered the same depth with this method).
                distance = Math.max(Math.abs(_horizontalFocusChunkIndex - x), Math.abs(_verticalFocusChunkIndex - y));

                //For the given depth, look through all the overlays that are part of that chunk
                for (int i = 0; i < chunkOverlays.length; i++) {
                    overlay = chunkOverlays[i];
                    overlayView = _addedContent.get(overlay);

                    //Only store overlay views that have actually been built/placed
                    if (overlayView == null) continue;

                    //If it's currently active (inView, based on real positioning), then it is NOT considered "closest"
                    // & should automatically count toward the display count
                    if (_inViewContent.containsKey(overlay)) {
                        allItemsToDisplay.put(overlay, overlayView);
                    }
                    else if (distance <= (_window.inView - 1)) {
                        if (!allItemsToDisplay.containsKey(overlay)) {
                            allItemsToDisplay.put(overlay, overlayView);

                            if (overlayView.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                overlayView.getLifecycleDelegate().onInView();
                            }
                        }
                    }
                    else if (distance <= ((_window.inView - 1) + _window.near)) {
                        if (!allItemsToDisplay.containsKey(overlay)) {
                            allItemsToDisplay.put(overlay, overlayView);
                            // Distance passed on is relative to the start of the near band, so the
                            // first near ring reports 0 when inView is 1.
                            overlayView.getLifecycleDelegate().onNear(distance - _window.inView, windowLocation);
                        }
                    }
                    else if (distance <= ((_window.inView - 1) + _window.near + _window.far)) {
                        if (!allItemsToDisplay.containsKey(overlay)) {
                            allItemsToDisplay.put(overlay, overlayView);
                            overlayView.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, windowLocation);
                        }
                    }
                    else if (distance <= ((_window.inView - 1) + _window.near + _window.far + _window.outside)) {
                        if (!allItemsToDisplay.containsKey(overlay)) {
                            allItemsToDisplay.put(overlay, overlayView);
                            overlayView.getLifecycleDelegate().onOutside();
                        }
                    }
                }
            }
        }

        //Remove any views that no longer need to be in the view tree
        Overlay[] addedItems = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);   //Copied because removeAndUnloadOverlay modifies _addedContent
        for (Overlay addedOverlay : addedItems) {
            if (!allItemsToDisplay.containsKey(addedOverlay)) {
                removeAndUnloadOverlay(addedOverlay);
            }
        }
        // The map is replaced, so anything not collected above was removed just before this line.
        _addedContent = allItemsToDisplay;
    }

    /**
     * This method takes a list of overlays (which can exist on the same chunk), ensures their content gets built
     * (if it has not already been) and placed on the view tree in their z-order.
     */
    private void createAndPlaceOverlays(Overlay[] chunkOverlays) {
        //add the top most overlays first (this makes sure that overlaps are represented with a higher z-Ordering)
        int clipIndex = -1;
        for (int i = chunkOverlays.length - 1; i >= 0; i--) {
            int currentIndex = createAndPlaceOverlay(chunkOverlays[i], clipIndex);
            if (currentIndex != -1) {
                clipIndex = currentIndex;
            }
        }
    }

    /**
     * This method:
     *  - Builds the view for an Overlay if it has not been added yet
     *  - Adds it to the scroll view at the given child index (or at the end for -1)
     *  - Stores the newly built overlay view for lookup once added
     *  - Returns the child index of the view, or -1 if no view was placed
     */
    private int createAndPlaceOverlay(Overlay overlay, int clipValue) {
        // -1 means append at the end; other negative indexes are rejected.
        if (clipValue < -1) throw new IllegalArgumentException("Unsupported z level "+clipValue);

        if (_addedContent.containsKey(overlay)) {
            View overlayContentView = _addedContent.get(overlay).getView();
            // Already added overlays only report their position, which guides the next insert
            // index.
            return _scrollView.getContentView().indexOfChild(overlayContentView);
        }

        IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);
        if (overlayView == null) {
            return -1;
        }

        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
        if (bounds == null) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
            return -1;
        }

        //Set layout params & margins so the view ends up at the proper place within the _scrollView2D
        View overlayContentView = overlayView.getView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        // Margins are relative to the scrollable bounds' origin, the content view's top-left.
        params.leftMargin = bounds.left - _scrollableBounds.left;
        params.topMargin = bounds.top - _scrollableBounds.top;
        overlayContentView.setLayoutParams(params);

        if (overlayContentView instanceof ITrackableOverlay) {
            ((ITrackableOverlay) overlayContentView).getTracker().setParent(_tracker);
        }

        if (clipValue == -1) {
            clipValue = _scrollView.getContentView().getChildCount();
        }
        _scrollView.addView(overlayContentView, clipValue);

        _addedContent.put(overlay, overlayView);

        //If the root view is focused, go ahead and forward on the focus event exactly when this content has been created!
        if (_lifecycleDelegate.isFocused()) {
            overlayView.getLifecycleDelegate().onFocus();
        }

        return clipValue;
    }

    /**
     * This method removes the view of an added overlay from the scroll view and moves it to the exit far state.
     * @param overlay
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        // Removing an overlay that was never added does nothing.
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);

            IOverlayView contentView = _addedContent.remove(overlay);

            View overlayContentView = contentView.getView();
            _scrollView.removeView(overlayContentView);

            contentView.getLifecycleDelegate().onExitFar();
        }
    }

    // IOverlayDataStore

    @Override
    public void storeDataForOverlay(Overlay overlay, Object dataToStore) {
        //TODO: Always store these values or should we just have the overlays store their own data if they need it?
        if (dataToStore != null) {
            _overlayDataStore.put(overlay, dataToStore);
        }
        else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        Object temp = _overlayDataStore.get(overlay);
        return temp;
    }

    // IOverlayView

    @Override
    public View getView() { return _scrollView; }

    @Override
    public IContentLifecycle getLifecycleDelegate() { return _lifecycleDelegate; }

    @Override
    public boolean setLayerType(int layerType) {
        boolean madeChange = false;
        for (IOverlayView current : _addedContent.values()) {
            // Every child is called; the order keeps || from skipping calls after a first change.
            madeChange = current.setLayerType(layerType) || madeChange;
        }
        return madeChange;
    }

    // ITrackableOverlay

    @Override
    public OverlayTracker getTracker() { return _tracker; }

    @Override
    public Overlay getData() { return _overlay; }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        Window window;
        switch (state) {
            case FAR:
                window = Window.FAR;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case EXIT_FAR:
            case OUTSIDE:
                // Nothing is kept built in these states, so they use no memory.
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: "+state);
        }

        int result = 0;

        Map<Overlay, IOverlayView> displayedContent = new HashMap<>();

        // Unlike loadDisplayedContent, the outside depth is left out, so outside rings add no
        // memory.
        int maxDepthOfActiveOverlays = (window.inView - 1) + window.near + window.far;

        int xStart = Math.max(0, _horizontalFocusChunkIndex - maxDepthOfActiveOverlays);
        int xEnd = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + maxDepthOfActiveOverlays);
        int yStart = Math.max(0, _verticalFocusChunkIndex - maxDepthOfActiveOverlays);
        int yEnd = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + maxDepthOfActiveOverlays);

        int distance;

        Overlay[] chunkOverlays;
        //Look through all the overlays that have been built
        for (int x = xStart; x <= xEnd; x++) {
            for (int y = yStart; y <= yEnd; y++) {
                chunkOverlays = _overlayChunkGrid[x][y];
                if (chunkOverlays == null || chunkOverlays.length == 0) continue;

                //TODO: This doesn't consider overlays on the same chunk that overlay each other (they are all considered the same depth with this method).
                distance = Math.max(Math.abs(_horizontalFocusChunkIndex - x), Math.abs(_verticalFocusChunkIndex - y));

                //For the given depth, look through all the overlays that are part of that chunk
                for (Overlay overlay : chunkOverlays) {
                    IOverlayView overlayView = _addedContent.get(overlay);

                    //Only count overlay views that have actually been built/placed
                    if (overlayView == null) continue;

                    // Each child is estimated for the state its ring would give it, not its
                    // current state.
                    if (distance <= (window.inView - 1)) {
                        if (!displayedContent.containsKey(overlay)) {
                            displayedContent.put(overlay, overlayView);
                            result += overlayView.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);    //TODO: Use method of view tree!
                        }
                    }
                    else if (distance <= ((window.inView - 1) + window.near)) {
                        if (!displayedContent.containsKey(overlay)) {
                            displayedContent.put(overlay, overlayView);
                            result += overlayView.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);       //TODO: Use method of view tree!
                        }
                    }
                    else if (distance <= ((window.inView - 1) + window.near + window.far)) {
                        if (!displayedContent.containsKey(overlay)) {
                            displayedContent.put(overlay, overlayView);
                            result += overlayView.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);        //TODO: Use method of view tree!
                        }
                    }
                }
            }
        }
        return result;
    }

}
