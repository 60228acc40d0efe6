/*
 * Builds and runs the view of a single article inside a folio. buildContent asks FolioViewUtils
 * for the article's layout, page size and tiles, creates one content per tile plus one view per
 * overlay, places them at their bounds inside a ScrollView2D sized to all pages, and scrolls to
 * the article's stored position. The reader's scrolling writes a new ScrollPosition back to the
 * Article, and a change made elsewhere arrives through the article's signal and moves the view;
 * either path tells the MemoryManager when the focused page changes. updateWindowSize maps window
 * locations to page indices, and onLifecycleUpdateStarting, addMemoryEstimate and
 * setContentLifecycle rely on that map to unload, estimate and advance each page's contents.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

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
import pl.evdedex.kuchnia.google.play.analytics.AnalyticsFolioController;
import pl.evdedex.kuchnia.google.play.content.ContentFactory;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.IScalableContent;
import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.content.OnImmediateScreenChangeListener;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayDataStore;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.content.overlays.OverlayFactory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Tile;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * Shows an article's pages: one tile per page with its overlays, stacked down the article or laid
 * across it, in a scroll view that pages through them and can be zoomed. It keeps the article's
 * scroll position and the page view in step, and drives each page's contents through their
 * lifecycle as the folio's window moves: the page in view, the pages next to it above and below,
 * and none of the others.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    /**
     * Upper zoom limit of the article's scroll view, measured against the minimum of 1 set in
     * buildContent.
     */
    private static final float MAX_ZOOM = 4f;

    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject MemoryManager _memoryManager;
    @Inject ViewFactory _viewFactory;
    @Inject AnalyticsFolioController _analyticsFolioController;

    private final Article _article;
    private final Context _context;
    private final float _scale;
    private final Dimension _scaleHtmlArticlesToFillDimension;
    /**
     * Values that overlays store through IOverlayDataStore, keyed by Overlay. The map belongs to
     * the controller, not to the views, so updateContent's rebuild leaves it intact.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    private ScrollView2D _scrollView;
    /**
     * One list per tile, in tile order: the tile's own content first (when the factory made one),
     * then its overlays. The list index is the page number that the clamped ScrollPosition focus
     * index refers to.
     */
    private List<List<IContent>> _pages = new ArrayList<List<IContent>>();
    /**
     * Says which page fills each window location. updateWindowSize replaces it wholesale, and a
     * location absent from it means this article puts nothing there.
     */
    private Map<WindowLocation, Integer> _pageAtLocation = new HashMap<WindowLocation, Integer>();
    private LayoutType _layout;
    private Dimension _pageSize;
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;
    /**
     * Set false by removeContentAndDisableController; setContentLifecycle ignores every call until
     * enableController sets it back.
     */
    private boolean _enabled = true;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
                    // A change this controller made itself (onScrollChanged passes this as sender)
                    // is skipped, so the reader's own scroll is not fed back into the view.
                    if (message.getSender() != ArticleContentViewController.this && _scrollView != null) {
                        // Posted so that the scroll runs in a later message on the view's thread,
                        // not inside the signal's dispatch.
                        _scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToCurrentPosition();
                                // a move to another page changes which page is in view
                                if (message.getOldValue() == null
                                        || message.getOldValue().getFocusIndex() != message.getNewValue().getFocusIndex()) {
                                    _memoryManager.onLifecycleWindowsInvalidated();
                                }
                            }
                        });
                    }
                }
            };

    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale,
                                 Dimension scaleHtmlArticlesToFillDimension) {
        // Injection has to come before buildContent, which uses the injected factories and utils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        buildContent();
        // The subscription is made here while _enabled is already true, so enableController does
        // not add it a second time; removeContentAndDisableController removes it.
        _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    public View getView() {
        return _scrollView;
    }

    /**
     * Rebuilds the pages after the article's manifest has been read again.
     */
    public void updateContent() {
        // Pages are unloaded before their views are removed, so every content reaches OUTSIDE
        // before buildContent creates the replacements. The scroll view itself is kept and
        // refilled.
        unloadPages();
        _scrollView.getContentView().removeAllViews();
        buildContent();
    }

    private void buildContent() {
        // The scroll view is created only once per controller. A rebuild reuses the same view,
        // listener and double-tap setting, so a view already handed out by getView stays valid.
        if (_scrollView == null) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView.setDoubletapEnabled(true);
        }
        _layout = _folioViewUtils.getCurrentArticleLayoutPolicy(_article);
        // When a fill dimension is given, HTML articles take that size and are laid out at scale
        // 1. Other articles use their own dimensions and the folio's _scale.
        boolean fillHtml = _scaleHtmlArticlesToFillDimension != null && _folioViewUtils.isCurrentArticleHTML(_article);
        _pageSize = fillHtml ? _scaleHtmlArticlesToFillDimension : _folioViewUtils.getCurrentArticleDimensions(_article);
        float scale = fillHtml ? 1f : _scale;

        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        _pages = new ArrayList<List<IContent>>();
        // Null tiles leave the article with no pages, yet the scroll area is still sized for one
        // page below.
        if (tiles != null) {
            for (Tile tile : tiles) {
                List<IContent> contents = new ArrayList<IContent>();
                IContent content = _contentFactory.contentForTile(_article, tile, _context);
                if (content != null) {
                    // A content view is added only when it has bounds, since addContentView skips
                    // a null Rect, but the content still joins the page either way.
                    addContentView(content.getView(), tile.bounds);
                    contents.add(content);
                }
                for (Overlay overlay : tile.overlays) {
                    IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, this,
                            _folioViewUtils.getArticleOrientation(_article));
                    if (overlayView != null) {
                        addContentView(overlayView.getView(), _folioViewUtils.getCurrentOverlayBounds(overlay, _article));
                        contents.add(overlayView);
                    }
                }
                _pages.add(contents);
            }
        }

        // Example: three 768x1024 pages laid out vertically give content 768 wide by 3072 high
        // with no snapping. Laid out horizontally they give 2304 by 1024 with horizontal snapping,
        // so the view pages sideways.
        int pages = Math.max(1, _pages.size());
        boolean horizontal = _layout == LayoutType.HORIZONTAL;
        _scrollView.setDimensionsOfScrollableContent(horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.NONE,
                _pageSize.width, horizontal ? pages : 1, _pageSize.height, horizontal ? 1 : pages);
        // The folio's scroll view already scales the articles to the screen; the article's own
        // scroll view starts at 1 and zooms in from there. Its contents render at the folio's scale.
        _scrollView.setScalingLimits(1f, MAX_ZOOM, 1f, true);
        // The whole article is the viewport, so a page that renders its visible part (a PDF page)
        // renders all of it.
        Rect article = new Rect(0, 0, _pageSize.width * (horizontal ? pages : 1), _pageSize.height * (horizontal ? 1 : pages));
        for (List<IContent> page : _pages) {
            for (IContent content : page) {
                if (content instanceof IScalableContent) {
                    ((IScalableContent) content).setScalingFactor(scale, scale, article, true);
                }
            }
        }
        scrollToCurrentPosition();
    }

    private void addContentView(View view, Rect bounds) {
        if (bounds == null) {
            return;
        }
        // Bounds are in article coordinates. E.g. Rect(0,1024,768,2048) becomes a 768x1024 view
        // placed 1024 down, which is the top of the second page of a vertical article.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(view, params);
    }

    private int getCurrentPage() {
        int pages = Math.max(1, _pages.size());
        // Clamps the article's focus index into 0..pages-1. A stored focus of 5 in a 3-page
        // article gives page 2, and with no pages the result is 0.
        return Math.max(0, Math.min(pages - 1, _article.getScrollPosition().getFocusIndex()));
    }

    private void scrollToCurrentPosition() {
        int page = getCurrentPage();
        if (_layout == LayoutType.HORIZONTAL) {
            // The target is the page's offset in article units, e.g. page 2 of a 768-wide
            // horizontal article scrolls to x=1536.
            _scrollView.scrollToScaledPosition(page * _pageSize.width, 0);
        } else {
            _scrollView.scrollToScaledPosition(0, page * _pageSize.height);
        }
    }

    /**
     * The reader's own scrolling moves the article's position.
     */
    @Override
    public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt) {
        boolean horizontal = _layout == LayoutType.HORIZONTAL;
        // first and last are the pages at the viewport's two edges, and focus is the page under
        // its inner region; all three go into the article's ScrollPosition together with the
        // scroll offset along the layout's axis.
        int first = _scrollView.getChunkIndex(horizontal ? ScrollView2D.ViewportRegion.LEFT : ScrollView2D.ViewportRegion.TOP);
        int last = _scrollView.getChunkIndex(horizontal ? ScrollView2D.ViewportRegion.RIGHT : ScrollView2D.ViewportRegion.BOTTOM);
        int focus = _scrollView.getChunkIndex(horizontal ? ScrollView2D.ViewportRegion.INNER_HORIZONTAL : ScrollView2D.ViewportRegion.INNER_VERTICAL);
        ScrollPosition position = new ScrollPosition(horizontal ? l : t, first, last, focus);
        // Only a real change is written, with this as the sender, so _positionChangedHandler
        // ignores the echo.
        if (!position.equals(_article.getScrollPosition())) {
            int oldFocus = _article.getScrollPosition().getFocusIndex();
            _article.setScrollPosition(position, this, false);
            // Only a change of focused page invalidates the memory windows; scrolling within the
            // same page does not.
            if (oldFocus != focus) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    }

    /**
     * The views stay attached to the scroll view. enableController restores the signal
     * subscription but not the loaded state, which setContentLifecycle brings back once the
     * controller is enabled.
     */
    public void removeContentAndDisableController() {
        _enabled = false;
        _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        unloadPages();
    }

    public void enableController() {
        if (!_enabled) {
            _enabled = true;
            _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
        }
    }

    private void unloadPages() {
        for (List<IContent> page : _pages) {
            unloadPage(page);
        }
    }

    private void unloadPage(List<IContent> page) {
        for (IContent content : page) {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            // Unfocus comes first, so content never leaves the window while it is still focused.
            if (lifecycle.isFocused()) {
                lifecycle.onUnfocus();
            }
            // Leaving the far window releases the content and its binding registration, so
            // the rebuilt views can register under the same overlay ids.
            if (lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                // Content already at EXIT_FAR skips onExitFar, so each step runs at most once per
                // unload; content already OUTSIDE is left alone.
                if (lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.EXIT_FAR) {
                    lifecycle.onExitFar();
                }
                lifecycle.onOutside();
            }
        }
    }

    /**
     * Focus goes to at most one page: the clamped current page, and only when this article is the
     * one in view (distance 0). All other focused contents are unfocused.
     */
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        int focusPage = getCurrentPage();
        for (int i = 0; i < _pages.size(); i++) {
            boolean focused = distanceFromFocusArticle == 0 && i == focusPage;
            for (IContent content : _pages.get(i)) {
                IContentLifecycle lifecycle = content.getLifecycleDelegate();
                if (focused && !lifecycle.isFocused()) {
                    lifecycle.onFocus();
                } else if (!focused && lifecycle.isFocused()) {
                    lifecycle.onUnfocus();
                }
            }
        }
        // Analytics get the focused page's first content: the tile's own content, or its first
        // overlay when the tile produced none.
        if (distanceFromFocusArticle == 0 && focusPage < _pages.size() && !_pages.get(focusPage).isEmpty()) {
            _analyticsFolioController.updateAnalyticsContentInformation(_article, _folioViewUtils.isCurrentArticleHTML(_article),
                    _pages.get(focusPage).get(0));
        }
    }

    public void setImmediateVisibility(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
        for (List<IContent> page : _pages) {
            for (IContent content : page) {
                // Only contents that implement OnImmediateScreenChangeListener hear about the
                // change; lifecycle delegates are not touched here.
                if (content instanceof OnImmediateScreenChangeListener) {
                    if (visibleToUser) {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                    } else {
                        ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                    }
                }
            }
        }
    }

    /**
     * The window is known: the pages it does not reach leave memory before the others are set.
     */
    public void onLifecycleUpdateStarting() {
        for (int i = 0; i < _pages.size(); i++) {
            // A page that no location maps to is unloaded. E.g. with pages 1, 2 and 3 mapped,
            // pages 0 and 4 of a five-page article go OUTSIDE.
            if (!_pageAtLocation.containsValue(i)) {
                unloadPage(_pages.get(i));
            }
        }
    }

    /**
     * Keeps the window locations that this article's pages fill: its own location for the page in
     * view and, when it is the article in view, the locations above and below for the pages
     * around.
     */
    public void updateWindowSize(WindowSize windowSize) {
        int page = getCurrentPage();
        int lastPage = Math.max(0, _pages.size() - 1);
        WindowLocation center = windowSize.getCenterLocation();
        // Only a vertical article with more than one page that sits in view is given the locations
        // around its page; the array marks the visible page range, here just page..page, inside
        // the bounds 0..lastPage. Every other case takes consumeVerticalSlice.
        if (center == WindowLocation.IN_VIEW && _layout != LayoutType.HORIZONTAL && lastPage > 0) {
            windowSize.unconsumeAroundVerticalSlice(new int[] { page, page }, page, 0, lastPage);
        } else {
            windowSize.consumeVerticalSlice();
        }
        _pageAtLocation = new HashMap<WindowLocation, Integer>();
        for (WindowLocation location : WindowLocation.values()) {
            if (!windowSize.get(location)) {
                continue;
            }
            // Offsets apply only to the article in view; for any other article every available
            // location gets the current page. Example: page 3 of six (lastPage 5) in view maps
            // NEAR_UP to 2, NEAR_DOWN to 4, FAR_UP to 1 and FAR_DOWN to 5. At page 0, NEAR_UP and
            // FAR_UP fall outside and are dropped.
            int offset = 0;
            if (center == WindowLocation.IN_VIEW) {
                if (location == WindowLocation.NEAR_DOWN) offset = 1;
                else if (location == WindowLocation.NEAR_UP) offset = -1;
                else if (location == WindowLocation.FAR_DOWN) offset = 2;
                else if (location == WindowLocation.FAR_UP) offset = -2;
            }
            int target = page + offset;
            if (target >= 0 && target <= lastPage) {
                _pageAtLocation.put(location, target);
            }
        }
    }

    public boolean addMemoryEstimate(WindowLocation windowLocation) {
        boolean fits = true;
        for (IContent content : contentsAt(windowLocation)) {
            // &= does not short-circuit, so every content is still offered to the memory manager
            // after one does not fit; the result is false if any of them failed.
            fits &= _memoryManager.addContent(content, windowLocation, windowLocation.getLifecycleState());
        }
        return fits;
    }

    public void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        Integer page = _pageAtLocation.get(windowLocation);
        // Disabled controllers and locations without a page are skipped. Any state other than
        // IN_VIEW, NEAR, FAR and EXIT_FAR moves the contents OUTSIDE.
        if (page == null || !_enabled) {
            return;
        }
        for (IContent content : contentsAt(windowLocation)) {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            switch (lifecycleState) {
                case IN_VIEW:
                    lifecycle.onInView();
                    break;
                case NEAR:
                    lifecycle.onNear(page, windowLocation);
                    break;
                case FAR:
                    lifecycle.onFar(page, windowLocation);
                    break;
                case EXIT_FAR:
                    lifecycle.onExitFar();
                    break;
                default:
                    lifecycle.onOutside();
                    break;
            }
        }
    }

    private List<IContent> contentsAt(WindowLocation windowLocation) {
        Integer page = _pageAtLocation.get(windowLocation);
        // Returns a fresh empty list for an unmapped location, or for a page index left over from
        // before a rebuild shrank _pages; otherwise it returns the page's own list, not a copy.
        if (page == null || page >= _pages.size()) {
            return new ArrayList<IContent>();
        }
        return _pages.get(page);
    }

    public void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
        // The position is applied again after the scale reset, so the current page stays in view.
        scrollToCurrentPosition();
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object value) {
        // The value is read back only with an Overlay that is equal to this key under Overlay's
        // equals and hashCode.
        _overlayData.put(overlay, value);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayData.get(overlay);
    }

    @Override
    public String toString() {
        return "[ArticleContentViewController " + _article + " at " + _distanceFromFocusArticle + (_visibleToUser ? ", visible" : "") + "]";
    }
}
