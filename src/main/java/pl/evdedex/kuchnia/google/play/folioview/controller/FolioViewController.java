/*
 * Builds a horizontally paged folio view and keeps it in step with the folio's scroll position.
 * The constructor injects dependencies, inflates the drawer layout and subscribes to the folio's
 * scroll-position signal. The first size callback creates the scroll view, scales it, sets the
 * starting position and subscribes to activity and memory signals. User scrolls go through
 * onScrollChanged into the folio, which signals back into handleScrollPositionChange; that method
 * shows or hides the visible articles and scrolls programmatically when another sender caused the
 * change. updateContentLifecycleWindows assigns window locations and lifecycle states to article
 * controllers, working outward from the focus article. Controllers are cached by article index in
 * a loaded array and an unloaded array, and these two arrays are the state that all methods share.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.folioview.view.FolioDrawerLayout;
import pl.evdedex.kuchnia.google.play.folioview.view.FolioView;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingArrayList;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.CollectionUtils;
import pl.evdedex.kuchnia.google.play.utils.DpsIterator;
import pl.evdedex.kuchnia.google.play.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * Controller for the FolioView
 */
public class FolioViewController implements ScrollView2D.ScrollListener
{
    @Inject
    ViewFactory _viewFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    NavigationController _navController;

    @Inject
    AnalyticsFolioController _analyticsFolioController;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    MediaPlaybackManager _mediaManager;

    /**
     * Sizes _controllerAtWindowLocation and bounds the memory-estimate loops. In those loops a
     * location's ordinal is also its priority order.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
    /**
     * Read once in the constructor; a missing setting counts as false. When true, the folio scale
     * stays 1 and articles are laid out at the view's own size.
     */
    private final boolean _scaleHtmlArticlesToFill;
    /**
     * Set only by layoutFolioScrollView in fill mode. getArticleController dereferences it in that
     * mode, so it relies on the first layout having run.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * Both arrays are keyed by article index. disableArticleController moves a controller from
     * loaded to unloaded, and getArticleController moves it back. The exceptions in
     * disableArticleController keep any index from being in both arrays.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;
    private final TocListView _tocView;
    private final FolioView _folioView;
    private final FolioDrawerLayout _drawerLayout;
    private Folio _folio = null;
    /**
     * The indices shown by the last handleImmediateVisibilityChange; the next call compares
     * against them to find articles that left the view.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

    private Context _context = null;
    private ScrollView2D _scrollView = null;

    private float _folioScale = 1f;
    /**
     * Set when an update is requested during an active memory pass; the end of the pass checks it
     * and runs the update once more.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    /**
     * While true, scroll changes are stored instead of handled. A newer change overwrites an older
     * one, and the post-resume handler replays only the last.
     */
    private boolean _activityPaused = false;
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * Reset to its initial locations at the start of each pass. Each article assigned in the pass
     * then disables the locations it takes.
     */
    private final WindowSize _remainingWindowSize = new WindowSize(); // reused object
    /**
     * One slot per WindowLocation ordinal, cleared at the start of each pass. A location may hold
     * only one controller per pass.
     */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH]; // reused array

    /**
     * Added to the folio's scroll-position signal in the constructor and removed in onDestroy.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            handleScrollPositionChange(message);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity message)
        {
            // Only FolioActivity events count, and only while a folio is attached. Once onDestroy
            // sets _folio to null, pause and resume events are ignored.
            if (message instanceof FolioActivity && null != _folio) {
                _activityPaused = true;
            }
        }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity message)
        {
            if (message instanceof FolioActivity && null != _folio) {
                _activityPaused = false;
                // The stored message is cleared after it is replayed, so a second resume replays
                // nothing.
                if (_scrollChangeWhilePaused != null) {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity message)
        {
            // Removes every handler that initializeViews added, this one included. The folio's
            // scroll signal is released separately, in onDestroy.
            if (message instanceof FolioActivity) {
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        }
    };

    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void message)
        {
            // Runs on each invalidate-reserved-memory signal and always uses the folio's current
            // position, not a position passed with the signal.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };


    /**
     * Create a FolioViewController backed by the specified folio.
     * @param folio The model backing this view
     * @param context The activity context
     */
    FolioViewController(Folio folio, Context context)
    {
        if (folio == null) throw new IllegalArgumentException("Folio must not be null.");
        if (context == null) throw new IllegalArgumentException("Context must not be null.");

        // Must run first: _viewFactory below and the settings read in getScaleHtmlArticlesToFill
        // come from injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _folio = folio;

        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // The drawer layout is the root that getView returns. The TOC list and the folio view are
        // found inside it by id.
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.tocListView);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.folioView);
        // The scroll view is built only on a size callback, because scaling and layout need the
        // real width and height.
        _folioView.setOnSizeChangedListener( new FolioView.OnSizeChangedListener() {
            public void onSizeChanged(int w, int h)
            {
                initializeViews(w, h);
            }
        });

        // Subscribed last, once every final field has been assigned.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }


    private void initializeViews(int w, int h)
    {
        // Only the first size change builds the scroll view. Later size changes only log, so the
        // scale worked out from the first size stays in effect.
        if (null == _scrollView) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            // Paging is horizontal with no overscroll, and zoom and double tap are turned off at
            // the folio level.
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            _folioView.addView(_scrollView, 0);

            // Sets the folio scale and the scrollable content size before the starting position is
            // applied below.
            layoutFolioScrollView(w, h);

            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
            {
                // Both branches assume the folio has at least one article; an empty list throws. A
                // right-binding folio starts at the last article in the list, any other folio at
                // index 0.
                if (_folio.isRightBinding()) {
                    Article article = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(article);
                } else {
                    _navController.setFolioPosition(_folio.getArticles().get(0));
                }
            }
            else {
                // A position other than BEGINNING is restored by scrolling straight to its focus
                // index.
                scrollToCurrentPosition();
            }

            // The activity and memory signals are subscribed only here, on the first layout, and
            // the destroy handler removes them.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
            // Also called when the focus index changes, marking the lifecycle windows invalid for
            // the starting position.
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }


    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message)
    {
        // The message is deferred, not merged, so only the latest change's old and new values are
        // seen on resume.
        if (_activityPaused) {
            _scrollChangeWhilePaused = message;
        } else {
            ScrollPosition oldPosition = message.getOldValue();
            ScrollPosition newPosition = message.getNewValue();

            // Load/unload views that are newly visible or non-visible.
            if (oldPosition.getFirstIndex() != newPosition.getFirstIndex()
                    || oldPosition.getLastIndex() != newPosition.getLastIndex())
            {
                // Runs only when the visible range changes; a focus change inside the same range
                // skips it.
                handleImmediateVisibilityChange(newPosition);
            }

            // Notify the media and memory managers of the new focus article.
            if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
                // A focus change alone does not hide or show articles; it only notifies the media
                // and memory managers.
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // If change came from somewhere else other than ourselves stop the current animation and scroll programmatically.
            if (message.getSender() != this) {
                // Changes from onScrollChanged carry this as sender and already match the scroll
                // view. Any other sender needs the running animation stopped and a direct jump to
                // its focus index.
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }

    }


    private void layoutFolioScrollView(int w, int h)
    {

        Dimension dim;
        if (_scaleHtmlArticlesToFill) {
            // In fill mode each article takes the whole container size, and the folio is given the
            // same dimension.
            _scaleHtmlArticlesToFillDimension = new Dimension(w, h);
            dim = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            dim = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }

        final int width = dim.width;
        final int height = dim.height;
        final int containerWidth = w;
        final int containerHeight = h;
        final float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();

        // Calculate the factor we need to scale the whole folio (all the anchors)
        final float scaleFactorW = ((float) containerWidth) / dim.width; // float division yields +/- Infinity instead of throwing on zero.
        // Example: a 1024x768 folio in a 2048x1536 container gives 2 and 2, and a
        // ScaleUpFoliosMaximum of 1.5 caps the result at 1.5. A 512x768 container gives 0.5 and 1,
        // so the scale is 0.5. Fill mode always uses 1.
        final float scaleFactorH = ((float) containerHeight) / dim.height;


        // The amount by which to scale the folio, and its anchors. We respect the lower of either dimension.
        _folioScale = _scaleHtmlArticlesToFill
                        ? 1f
                        : Math.min(Math.min(scaleFactorW, scaleFactorH), scaleUpFoliosMaximum);
        // The same scale also goes to the view model as the folio's anchor scale.
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        float scaleFactor = _folioScale;

        // Example: at scale 1.5 a 1024x768 folio becomes 1536x1152. The scroll view is then
        // centered in the container at that size.
        final int newWidth = Math.round(scaleFactor * dim.width);
        final int newHeight = Math.round(scaleFactor * dim.height);

        Rect newSize = new Rect(0, 0, newWidth, newHeight);
        _scrollView.setScalingFactor(scaleFactor, scaleFactor, newSize , true);

        FrameLayout.LayoutParams scrollLayout = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(scrollLayout);
        
        int articleCount = _folio.getArticles().size();
        // Passes the unscaled article width and height with the article count, one horizontally
        // snapping chunk per article. The scaling factor set above is kept apart from these
        // values.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, dim.width, articleCount, dim.height, 1.0f);
    }

    private boolean getScaleHtmlArticlesToFill() {
        Boolean scaleFastForwardWindows = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        return scaleFastForwardWindows != null && scaleFastForwardWindows;
    }

    private float getScaleUpFoliosMaximum() {
        Float scaleUpFoliosMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
        // A missing setting becomes 1, and any value below 1 is raised to 1, so this cap never
        // makes the scale smaller. For example 0.5 becomes 1 and 2.5 stays 2.5.
        return Math.max(scaleUpFoliosMaximum == null ? 1 : scaleUpFoliosMaximum, 1);
    }

    /**
     * Updates the content lifecycle windows for the folio's articles.
     * If this is called while a memory pass is active, the update is repeated once the current one is finished.
     */
    private void updateContentLifecycleWindows(ScrollPosition scrollPosition)
    {
        // Throws if called off the main thread.
        if (!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        // Keeps passes from nesting: a request during an active pass only sets the rerun flag.
        if (!_memoryManager.isMemoryPassActive()) {
            _memoryManager.startMemoryPass();

            _remainingWindowSize.setLocationsToInitialValues();
            for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
                _controllerAtWindowLocation[i] = null;
            }

            // Get a collection of controllers that will be disabled unless they are used in this pass (all of them)
            Set<ArticleViewController> controllersToDisable = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            // Also a collection of controllers whose lifecycle window should be changed.
            Set<ArticleViewController> dirtyControllers = new HashSet<ArticleViewController>();

            // Every loaded controller starts out as a candidate to disable. Any controller this
            // pass uses is taken off that list.
            SignalingArrayList<Article> articles = _folio.getArticles();
            int focusIndex = scrollPosition.getFocusIndex();
            // Visits articles from focusIndex outward in the order DpsIterator defines. leftEnd
            // and rightEnd record the furthest index reached on each side, even for articles that
            // are skipped.
            DpsIterator<Article> outIter = new DpsIterator<Article>(articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
            int leftEnd = focusIndex;
            int rightEnd = focusIndex;
            while (outIter.hasNext()) {
                // Read before next(), because this is the index of the item that next() is about
                // to return.
                int iteratorIndex = outIter.getIndexOfNextItem();

                if (iteratorIndex > focusIndex) {
                    rightEnd = iteratorIndex;
                } else if (iteratorIndex < focusIndex) {
                    leftEnd = iteratorIndex;
                }

                Article article = outIter.next();

                // Skip articles on a side that has no window locations left.
                if (iteratorIndex > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    continue;
                } else if (iteratorIndex < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    continue;
                }

                int distanceFromFocus;
                // Right binding measures distance on reversed indices. Example: with 10 articles,
                // article 2 and focus 5 give (10-2-1)-5 = 2, while left binding gives 2-5 = -3.
                if (_folio.isRightBinding()) {
                    distanceFromFocus = (articles.size() - article.getIndex() - 1) - focusIndex;
                } else {
                    distanceFromFocus = article.getIndex() - focusIndex;
                }
                // Returns the controller for this index, reusing or creating it, and leaves it in
                // the loaded array.
                ArticleViewController controller = getArticleController(article, iteratorIndex, distanceFromFocus, distanceFromFocus == 0);

                // Keep track of the article controller we're using from this pass. The others will be unloaded.
                controllersToDisable.remove(controller);

                // Keep track of the controller and create a copy of the window-locations as they will be in the folio view.
                // This window-size representation will be copied onto a new window size that will add the "remaining" window
                // to be considered at the next article.
                WindowSize currAndRightSideWindowSize = controller.getWindowSize();
                // The focus article takes all remaining locations, with its center location forced
                // to IN_VIEW. Articles on the right take only right-side locations, and articles
                // on the left only left-side ones.
                if (iteratorIndex == focusIndex) {
                    currAndRightSideWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                    currAndRightSideWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                }
                else if (iteratorIndex > focusIndex) {
                    currAndRightSideWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                }
                else {
                    currAndRightSideWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                controller.updateWindowSize(currAndRightSideWindowSize);

                // Add the article window-size so it is disabled for the next iterations
                _remainingWindowSize.disableFrom(currAndRightSideWindowSize);

                // Keep track of the controller at each window location so we can power content lifecycle up and down
                for (WindowLocation location : WindowLocation.values()) {
                    // A location claimed twice in one pass throws IllegalStateException, so each
                    // location maps to exactly one controller.
                    if (currAndRightSideWindowSize.get(location)) {
                        int ordinal = location.ordinal();
                        if (_controllerAtWindowLocation[ordinal] == null) {
                            _controllerAtWindowLocation[ordinal] = controller;
                        } else {
                            throw new IllegalStateException("Article controller was not null at location " + location);
                        }
                        dirtyControllers.add(controller);
                    }
                }

                // The focus article ends the pass when nothing is left. A side that runs out keeps
                // the loop going only while the other side still has articles (leftEnd > 0, or
                // rightEnd < size - 1) and free locations. Example: with focus 0 there are no left
                // articles, so the pass stops once the right side runs out.
                if (iteratorIndex == focusIndex) {
                    if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                        break;
                    }
                } else if (iteratorIndex > focusIndex) {
                    if (!_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                        // No right-side windows remain; stop unless left-side articles and windows remain.
                        if (leftEnd > 0 && _remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                            // Keep going to fill the left side.
                        } else {
                            break;
                        }
                    }
                } else {
                    if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                        // No left-side windows remain; stop unless right-side articles and windows remain.
                        if (rightEnd < articles.size() - 1 && _remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                            // Keep going to fill the right side.
                        } else {
                            break;
                        }
                    }
                }
            }

            // Disable the controllers that were not used in this pass.
            for (ArticleViewController controller : controllersToDisable) {
                // Controllers loaded before but unused in this pass are emptied and moved to the
                // unloaded array.
                disableArticleController(controller);
            }

            // All controllers should know they are being updated.
            for (ArticleViewController controller : dirtyControllers) {
                // Every dirty controller is told an update is starting before any distance or
                // lifecycle state is set.
                controller.onLifecycleUpdateStarting();
            }

            // Establish the distance (z) from the focus article.
            for (ArticleViewController controller : dirtyControllers) {
                int distanceFromFocus = controller.getIndex() - focusIndex;
                // The distance is recomputed from the controller's index. Any controller away from
                // focus has its article scale reset to the default.
                controller.setDistanceFromFocusArticle(distanceFromFocus, distanceFromFocus == 0);
                // Reset the zoom for any article controllers not in focus.
                if (distanceFromFocus > 0 || distanceFromFocus < 0) {
                    controller.setArticleScaleToDefault();
                }
            }

            // Add the memory estimates for each window location.
            int firstMissedEstimateLocationOrdinal = WINDOW_LOCATION_LENGTH;
            // Locations are tried in ordinal order, and the first failed estimate marks the cut.
            // If none fails, the cut stays at WINDOW_LOCATION_LENGTH and the FAR loop does
            // nothing. Example: with 5 locations and a failure at ordinal 3, ordinals 3 and 4
            // become FAR while 0 to 2 keep their own state.
            for (int i = 0; i < WINDOW_LOCATION_LENGTH; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    boolean addedEstimate = controller.addMemoryEstimate(WindowLocation.values()[i]);
                    if (!addedEstimate) {
                        firstMissedEstimateLocationOrdinal = i;
                        DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[i]);
                        break;
                    }
                }
            }

            // If we were unable to fit all content into memory start with following locations in ascending order and mark them as FAR
            for (int i = firstMissedEstimateLocationOrdinal; i < WINDOW_LOCATION_LENGTH; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    // FAR is set per location, so a controller holding several locations can be
                    // FAR at some and in its normal state at others.
                    controller.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
                }
            }

            // Locations that fit into memory get the lifecycle state of their window location.
            for (int i = 0; i < firstMissedEstimateLocationOrdinal; i++) {
                ArticleViewController controller = _controllerAtWindowLocation[i];
                if (controller != null) {
                    
                    WindowLocation location = WindowLocation.values()[i];
                    // Each location that fit uses the lifecycle state tied to that WindowLocation.
                    controller.setContentLifecycle(location, location.getLifecycleState());
                }
            }

            // Finish the updating of content lifecycle windows.
            _memoryManager.endMemoryPass();

            // Some lifecycle windows could have changed during this update, and we have to update lifecycle state again.
            if (_needsLifecycleWindowUpdate) {
                // The flag is cleared before the rerun, so each queued request causes one more
                // pass. Requests made during that pass set the flag again.
                _needsLifecycleWindowUpdate = false;
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }

        } else {
            // A memory pass is active; update again once it has finished.
            _needsLifecycleWindowUpdate = true;
        }

    }


    /**
     * Called when the visible article set changes.
     * @param newPosition The window (index range) that is in view at this moment.
     */
    private void handleImmediateVisibilityChange(ScrollPosition newPosition)
    {
        // Mark the visible views as immediately visible, and the no longer visible ones as not.
        Set<Integer> nextVisibleWindowSet = _lastVisibleWindowSet;
        // The previous visible set becomes the list of indices to hide, and a fresh set collects
        // the indices visible now.
        _lastVisibleWindowSet = new HashSet<Integer>();
        int distanceFromFocus;
        // The range is inclusive. Example: first 3, last 4 and focus 4 give distances -1 and 0.
        // Every visible article is passed as focused.
        for (int i = newPosition.getFirstIndex(); i <= newPosition.getLastIndex(); i++) {
            Article article = _folio.getArticles().get(i);
            distanceFromFocus = i - newPosition.getFocusIndex();
            ArticleViewController controller = getArticleController(article, i, distanceFromFocus, true);

            // LOAD (newly) visible items.
            controller.setImmediateVisibility(true);

            // Visible indexes are kept out of the set of items to hide.
            nextVisibleWindowSet.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // UNLOAD non-visible items.
        for (Integer i : nextVisibleWindowSet) {
            // Only indices still in the loaded array are hidden; controllers already disabled are
            // skipped.
            ArticleViewController controller = _loadedArticleControllers.get(i);
            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }


    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        // Get the chunks at the left and right edges of the viewport.
        int leftIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int rightIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        final int currentFocusIndex = _folio.getScrollPosition().getFocusIndex();
        int focusedIndex = currentFocusIndex;
        // Focus moves only when both viewport edges lie on one side of it. Example: with focus 3,
        // edges 4 and 5 give focus 4, and edges 2 and 3 give focus 3. Edges 2 and 4 straddle the
        // focus, so it stays 3.
        if (leftIndex >= currentFocusIndex && rightIndex > currentFocusIndex) {
            focusedIndex = leftIndex;
        } else if (leftIndex < currentFocusIndex && rightIndex <= currentFocusIndex) {
            focusedIndex = rightIndex;
        }
        // Passing this as sender makes handleScrollPositionChange skip the programmatic scroll, so
        // there is no feedback loop.
        _folio.setScrollPosition(new ScrollPosition(l, leftIndex, rightIndex, focusedIndex), this, false);
    }


    public View getView()
    {
        // The root holds both the drawer with the TOC and the folio view.
        return _drawerLayout;
    }


    public void onDestroy()
    {
        // Detaches from the folio's signal. After _folio is set to null, the pause and resume
        // handlers ignore events.
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }

        if (_tocView != null) {
            _tocView.onDestroy();
        }

        // Cleanup active controllers
        SparseArray<ArticleViewController> clonedCache = _loadedArticleControllers.clone();
        // Loops over a clone because disableArticleController removes entries from
        // _loadedArticleControllers, which would shift the positions during the loop.
        for (int i = 0; i < clonedCache.size(); i++) {
            ArticleViewController controller = clonedCache.valueAt(i);
            disableArticleController(controller);
        }
        clonedCache.clear();
        // Analytics is notified only after every loaded controller has been disabled.
        _analyticsFolioController.notifyOfRemovingFolio();
    }


    private void disableArticleController(ArticleViewController controller)
    {
        // The controller is emptied before the bookkeeping checks. If either check throws, its
        // content is already removed.
        controller.removeContentAndDisableController();
        int index = controller.getIndex();

        // An index missing from the loaded array, or one already in the unloaded array, throws
        // IllegalStateException, which keeps the two arrays disjoint.
        if (_loadedArticleControllers.get(index) == null) {
            throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
        }

        _loadedArticleControllers.remove(index);

        if (_unloadedArticleControllers.get(index) != null) {
            throw new IllegalStateException("We already created a controller for article with index " + index);
        } else {
            _unloadedArticleControllers.put(index, controller);
        }
    }


    private ArticleViewController getArticleController(Article article, int articleIndex, int distanceFromFocusArticle, boolean isFocusedArticle)
    {
        // Looks in the loaded array first, then reuses an unloaded controller, and only then
        // creates a new one. The reuse and create paths both end in the loaded array.
        ArticleViewController controller = _loadedArticleControllers.get(articleIndex);
        if (controller == null) {
            controller = _unloadedArticleControllers.get(articleIndex);
            if (controller == null) {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", articleIndex, article.getId());
                // A new controller gets the current folio scale, plus the fill dimension in fill
                // mode or null otherwise.
                controller = _controllerFactory.createArticleController(article, articleIndex, _context, distanceFromFocusArticle, isFocusedArticle, _folioScale,
                    _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

                RelativeLayout.LayoutParams folioLayout;
                Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
                if (_scaleHtmlArticlesToFill) {
                    folioLayout = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
                    // Articles sit side by side at width times index. Example: width 1024 and
                    // index 3 put the article's left edge at 3072.
                    folioLayout.leftMargin = _scaleHtmlArticlesToFillDimension.width * articleIndex;
                } else {
                    folioLayout = new RelativeLayout.LayoutParams(folioDimension.width, folioDimension.height);
                    folioLayout.leftMargin = folioDimension.width * articleIndex;
                }

                // The view id is the article index.
                controller.getView().setId(articleIndex);

                _scrollView.addView(controller.getView(), folioLayout);
                updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
            } else {
                _unloadedArticleControllers.remove(articleIndex);

                controller.enableController();
                updateFlattenedArticlePosition(controller, distanceFromFocusArticle);

                // Update the distance from the focused article anytime we REUSE a controller.
                controller.setDistanceFromFocusArticle(distanceFromFocusArticle, isFocusedArticle);
            }
            _loadedArticleControllers.put(articleIndex, controller);
        } else {
            // An already loaded controller only has its flattened position updated; its distance
            // from focus is left as it was.
            updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
        }

        return controller;
    }

    private void updateFlattenedArticlePosition(ArticleViewController controller, int distanceFromFocusArticle) {
        // The focus article and non-horizontal articles are left alone. A horizontal article
        // before the focus is moved to its LAST boundary, and one after it to its FIRST boundary.
        if (distanceFromFocusArticle != 0) {
            Article article = controller.getArticle();
            if (distanceFromFocusArticle < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
            } else if (distanceFromFocusArticle > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
            }
        }
    }


    private void scrollToCurrentPosition()
    {
        final int origWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        // Uses the unscaled folio width times the focus index, for example 1024 * 4 = 4096, and
        // passes it to scrollToScaledPosition.
        int xScrollPos = origWidth * _folio.getScrollPosition().getFocusIndex();

        _scrollView.scrollToScaledPosition(xScrollPos, 0);
    }

}
