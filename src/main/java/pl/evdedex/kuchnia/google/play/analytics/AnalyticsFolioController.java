/*
 * Tracks which folio, article and screen the reader is on, and which pages of the current article
 * have been seen, and feeds this to TrackerService. updateAnalyticsContentInformation is the entry
 * point. It resets state when the folio id changes and ignores any article that is not the focused
 * one. When the article index changes it reloads the article data and page count, then reports a
 * content view when the screen changes and marks pages in the article's pages-viewed bitset. HTML
 * articles take their page count from content and view height and report scrolling back through
 * htmlContentHeightUpdated and markPageViewedForHtmlContent. notifyOfRemovingFolio clears
 * everything unless the activity is being recreated for a configuration change.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.content.HtmlAssetView;
import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;

@Singleton
public class AnalyticsFolioController {
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    TrackerService _trackerService;
    /**
     * -1 is the cleared value, so the next non-negative article index or screen index compares as
     * a change.
     */
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * Integer.MAX_VALUE means the page count is unknown, which keeps the end-of-article check from
     * firing.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;
    private HtmlAssetView _htmlView = null;
    /**
     * Zero disables markPageViewedForHtmlContent until a real view height is known.
     */
    private int _htmlViewHeight = 0;
    private String _folioId = null;


    /**
     * Restores every field to its initial value; the HTML view is detached first so it stops
     * calling back into this controller.
     */
    private void clearCurrentPosition() {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;
    }

    private void updateFolioInformation(final Folio folio) {
        // A null id means no folio is tracked, so the first folio always triggers the reset and
        // the setFolio call.
        if ((_folioId == null)
            || !_folioId.equals(folio.getId())) {
            // Clearing happens before the new id is stored, because clearCurrentPosition also
            // nulls _folioId.
            clearCurrentPosition();
            _folioId = folio.getId();
            _trackerService.setFolio(_folioId,
                    folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(),
                    folio.getSubscriberType(),
                    folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsContentInformation(final Article article,
                                           final boolean isHtml,
                                           final IContent content) {
        Folio folio = article.getFolio();
        updateFolioInformation(folio);
        int activeArticleIndex = article.getIndex();
        // For right-binding folios the article index is mirrored before it is compared with the
        // folio focus index; with 10 articles, index 2 becomes 7.
        if (folio.isRightBinding()) {
            activeArticleIndex = (folio.getArticles().size() - 1) - activeArticleIndex;
        }
        if (activeArticleIndex == folio.getScrollPosition().getFocusIndex()) {

            // The stored stack index is the unmirrored article index, so the comparison uses
            // article.getIndex() rather than activeArticleIndex.
            boolean stackChanged = _currentStackIndex != article.getIndex();

            if (stackChanged) {
                updateArticleInformation(article.getIndex(),
                        isHtml,
                        content,
                        article,
                        folio);
            }
            // Page information is refreshed on every call for the focused article, even when the
            // article itself is unchanged.
            updatePageInformation(stackChanged,
                    isHtml,
                    folio);
        }
    }

    /**
     * Update Analytics information for the @Article that is currently active.
     *
     * @param activeArticleIndex      index of active article.
     * @param isHtml                  - to get the correct number of pages for Articles
     * @param activeArticleContent    Content for active article.
     * @param activeArticle           Active article.
     * @param folio                   Current folio instance.
     */
    private void updateArticleInformation(int activeArticleIndex,
                                          boolean isHtml,
                                          IContent activeArticleContent,
                                          Article activeArticle,
                                          Folio folio) {
        // The previous HTML view is detached before the new article replaces it.
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }
        _trackerService.setArticleInformation(activeArticle.getTitle(),
                activeArticle.isAdvertisement(),
                activeArticleIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(activeArticle));

        _currentStackIndex = activeArticleIndex;
        _currentArticle = activeArticle;

        if (isHtml) {
            processHtmlArticle(activeArticleContent);
        } else {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(
                    _currentArticle);
        }

        // The bitset belongs to the article itself, so pages marked here stay with that article.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    private void processHtmlArticle(IContent activeArticleContent) {
        if (activeArticleContent instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) activeArticleContent;

            int htmlContentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            if (htmlContentHeight > 0
                    && _htmlViewHeight > 0) {
                // For example, content 2500 high in a view 1000 high gives ceil(2.5) = 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil(htmlContentHeight /
                        (double) _htmlViewHeight);
            } else {
                // An unknown height leaves the page count open; pages are not marked until
                // htmlContentHeightUpdated supplies real sizes.
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }
            // The second argument is true when the content height was not yet known.
            _htmlView.setAnalyticsContentTracker(this, htmlContentHeight <= 0);
        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                "Article %d expected to be an HTML article, " +
                "but the content was not HtmlAssetView!",
                _currentStackIndex);
            _htmlView = null;
        }
    }

    /**
     * Uses _htmlView, so it expects an HTML view to be tracked at the time of the call.
     */
    public void htmlContentHeightUpdated(int contentHeight, int viewHeight) {
        _htmlViewHeight = viewHeight;
        _currentArticleNumberOfPages = (int) Math.ceil(contentHeight / (double) _htmlViewHeight);
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int scrollY) {
        if (_htmlViewHeight != 0) {
            // For example, with a view 1000 high and 3 pages, scrollY 1400 gives 1.4 and rounds to
            // page 1. Because 1.4 > 1 and ceil(1.4) = 2 is the last page, page 2 is marked as
            // well.
            float positionY = scrollY / (float) _htmlViewHeight;
            int positionInt = Math.round(positionY);
            // A rounded position past the last page marks nothing.
            if (positionInt <= _currentArticleNumberOfPages - 1) {
                markPageViewed(positionInt);
                if (positionY > positionInt
                        && Math.ceil(positionY) == _currentArticleNumberOfPages - 1) {
                    // Mark the very last page as viewed since it is partially onscreen
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }

    /**
     * Update Analytics information for the @Article that is currently active.
     *
     * @param stackIndexChanged       True if the active article index has changed
     *                                since last call to
     *                                {@link AnalyticsFolioController#updateAnalyticsContentInformation}.
     * @param isHtml                  The active article is an html article.
     * @param folio                   Current folio instance.
     */
    private void updatePageInformation(boolean stackIndexChanged,
                                       boolean isHtml,
                                       Folio folio) {
        // Smooth-scrolling articles keep screen index 0, so they report one content view per
        // article.
        int screenIndex = 0;
        boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition position = _currentArticle.getScrollPosition();

        if (!isSmoothScrolling) {
            screenIndex = position.getFocusIndex();

            if (folio.isRightBinding()) {
                screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding(
                        screenIndex,
                        _currentArticle,
                        _folioViewUtils.articleIsPortrait(_currentArticle));
            }
        }

        // A content view is reported when either the article or the screen changes.
        if (stackIndexChanged || _currentScreenIndex != screenIndex) {
            _trackerService.trackFolioContentView(screenIndex);
            _currentScreenIndex = screenIndex;
        }

        if (!isHtml) {
            if (!isSmoothScrolling) {
                markPageViewed(screenIndex);
            } else {
                // Smooth scrolling marks the raw focus index, without the right-binding mirroring
                // applied to the screen index.
                markPageViewed(position.getFocusIndex());
            }
            // The last page counts as viewed once the visible range reaches it.
            if (isSmoothScrolling && position.getLastIndex() == _currentArticleNumberOfPages - 1) {
                // Mark the very last page as viewed since it is partially onscreen
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        } else {
            if (_htmlView != null) {
                markPageViewedForHtmlContent(_htmlView.getScrollY());
            }
        }
    }

    /**
     * Only a page that was not already set notifies the article and runs the end-of-article check,
     * so repeat views have no effect.
     */
    private void markPageViewed(int pageIndex) {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        } else if (!_pagesViewedForCurrentArticle.get(pageIndex)) {
            _pagesViewedForCurrentArticle.set(pageIndex);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary() {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        } else if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }

    public void notifyOfRemovingFolio() {
        // During a configuration change the position is kept, so recreating the activity does not
        // reset tracking.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }
}
