/*
 * Moves the shared reading position and routes links that lead away from the page. Positions are
 * written to the model as ScrollPosition values: a folio position puts the focus on an article's
 * index, at a horizontal offset of index times the folio width, and an article position puts it on
 * a page. handleNavToUri resolves a link to a target article, plus an optional page or anchor,
 * before calling those setters. handleGoToUri and handleUri start activities or hand the link to
 * ExternalIntentHandler.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.InAppBrowserActivity;
import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;

/**
 * Moves the reader within the open folio (to an article, to an article's first or last page) and
 * follows links: {@code navto://articleId[#page or anchor]} and {@code navto://relative/next|previous|first|last}
 * inside the folio, {@code goto://library} out of it, and any other link in the in-app browser or
 * in another app.
 */
@Singleton
public class NavigationController {

    /**
     * The end of an article that setArticlePosition moves to.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    public enum SetFolioPositionOptions {
        NONE,
        RESET_ARTICLE_POSITION
    }

    private final FolioViewModel _folioViewModel;
    private final FolioViewUtils _folioViewUtils;
    private final ExternalIntentHandler _externalIntentHandler;

    @Inject
    public NavigationController(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils, ExternalIntentHandler externalIntentHandler) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Shows the article; with RESET_ARTICLE_POSITION it opens at its start (the last page of a
     * right-bound horizontal article).
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        Folio folio = article.getFolio();
        // An article that its folio does not list is logged and ignored, and every position stays
        // as it was.
        int index = folio.getArticles().indexOf(article);
        if (index < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "%s is not in %s", article, folio);
            return;
        }
        // The article's own page is reset before the folio moves, so the article comes into view
        // already at its start. In a right-bound folio, a horizontal article starts on its last
        // page.
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            boolean startsAtEnd = folio.isRightBinding()
                    && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
            setArticlePosition(article, startsAtEnd ? ArticleBoundary.LAST : ArticleBoundary.FIRST);
        }
        Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(folio);
        // Articles sit side by side at the folio's width; e.g. the third article (index 2) of a
        // 1024-wide folio goes to x=2048, with first, last and focus all 2.
        folio.setScrollPosition(new ScrollPosition(dimension.width * index, index, index, index), this, true);
    }

    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        // LAST on a 5-page article gives page 4; max keeps the page at 0 when the count is 0.
        int page = boundary == ArticleBoundary.LAST ? Math.max(0, _folioViewUtils.getCurrentArticleNumberOfPages(article) - 1) : 0;
        setArticlePage(article, page);
    }

    /** An article not downloaded yet has no pages to move to: its placeholder shows. */
    private void setArticlePage(Article article, int page) {
        if (!article.isArticleManifestLoaded()) {
            return;
        }
        boolean horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
        Dimension dimension = _folioViewUtils.getCurrentArticleDimensions(article);
        // The offset runs along the layout's axis, e.g. page 3 of a 768-wide horizontal article is
        // offset 2304.
        int offset = (horizontal ? dimension.width : dimension.height) * page;
        article.setScrollPosition(new ScrollPosition(horizontal ? offset : 0, page, page, page), this, true);
    }

    /**
     * navto://articleId[#page or anchor], or navto://relative/next|previous|first|last.
     */
    public void handleNavToUri(Uri uri) {
        Folio folio = _folioViewModel.getCurrentFolio();
        if (folio == null || folio.getArticles().isEmpty()) {
            return;
        }
        List<Article> articles = folio.getArticles();
        // The current article is the folio's focus index clamped into the article list, so an
        // out-of-range focus still yields an article.
        Article current = articles.get(Math.max(0, Math.min(articles.size() - 1, folio.getScrollPosition().getFocusIndex())));
        String host = uri.getHost();
        if ("relative".equalsIgnoreCase(host)) {
            // The path segment is lowercased before matching. An unknown word leaves the index
            // unchanged, so the current article reopens at its start.
            String where = Strings.nullToEmpty(uri.getLastPathSegment()).toLowerCase();
            int index = articles.indexOf(current);
            if ("next".equals(where)) {
                index++;
            } else if ("previous".equals(where)) {
                index--;
            } else if ("first".equals(where)) {
                index = 0;
            } else if ("last".equals(where)) {
                index = articles.size() - 1;
            }
            // Moving past either end, such as next on the last article or previous on the first,
            // does nothing.
            if (index >= 0 && index < articles.size()) {
                setFolioPosition(articles.get(index), SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            }
            return;
        }
        Article target = null;
        for (Article article : articles) {
            // Ids are compared exactly against the host; when several articles match, the last one
            // in the list is used.
            if (article.getId().equals(host)) {
                target = article;
            }
        }
        if (target == null) {
            DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "No article for %s", uri);
            return;
        }
        String fragment = uri.getFragment();
        if (fragment != null && fragment.matches("\\d+")) {
            setArticlePage(target, Integer.parseInt(fragment));
            setFolioPosition(target);
        } else {
            // Any other fragment, including none (null), becomes the article's named anchor, and
            // the article opens at its start.
            target.setNamedAnchor(fragment);
            setFolioPosition(target, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
    }

    /**
     * goto://library leaves the reader for the library.
     */
    public void handleGoToUri(Uri uri) {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null && "library".equalsIgnoreCase(uri.getHost())) {
            Intent intent = new Intent(activity, LibraryActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing library activity and
            // closes those above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } else {
            DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "Unknown destination %s", uri);
        }
    }

    /**
     * Web and file links open in the in-app browser when asked to; everything else goes to the app
     * that handles it.
     */
    public void handleUri(final Uri uri, boolean openInApp) {
        final Activity activity = MainApplication.getCurrentActivity();
        // Only web and file links that should open in-app, and only with a current activity, go to
        // the in-app browser; everything else, including those links when no activity is
        // available, goes to ExternalIntentHandler.
        if (openInApp && activity != null && (UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri))) {
            // Posted to the activity's UI thread, so this method can be called from other threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, InAppBrowserActivity.class);
                    intent.putExtra("url", uri.toString());
                    activity.startActivity(intent);
                }
            });
        } else {
            _externalIntentHandler.handleUri(uri);
        }
    }
}
