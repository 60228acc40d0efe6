package pl.evdedex.kuchnia.google.play.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.folioview.view.FolioDrawerLayout;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;

/**
 * A list view implementation responsible for displaying a table of contents
 * in a folio
 */
public class TocListView extends ListView {
  /** Navigation controller */
  @Inject NavigationController _navController;
  /** The view model */
  @Inject FolioViewModel _viewModel;
  /** FolioViewUtils */
  @Inject FolioViewUtils _folioViewUtils;
  /** The current folio */
  private Folio _folio = null;
  /** The adapter for this view */
  private final TocListAdapter _adapter;
  /** The drawer layout associated with this list */
  private FolioDrawerLayout _drawerLayout = null;

  /**
   * Constructor for TocListView instances
   *
   * @param context The context in which to operate
   * @param attributeset The attributes used in constructing the view
   */
  public TocListView(final Context context, final AttributeSet attributeset) {
    super(context, attributeset);

    // Injection must come before _viewModel is read on the next line.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _folio = _viewModel.getCurrentFolio();
    // The adapter needs the folio's articles, so a ToC cannot be built without a current folio.
    if (_folio == null) {
      throw new IllegalStateException("Folio must be set before creating the ToC");
    }

    _adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
    setAdapter(_adapter);

    // associate click handlers with this view
    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
          final long id) {
        // get the article and move the folio position to it
        final Article article = ((TocListItemView) view).getArticle();
        _navController.setFolioPosition(article,
            NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

        // close the drawers
        if (_drawerLayout != null) {
          _drawerLayout.closeDrawers();
        }
      }
    });

    setContentDescription(getResources().getString(R.string.toc));
    setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // update the selected article
    updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
  }

  /**
   * Set the associated drawer layout (used for closing the drawer on item
   * click)
   *
   * @param layout The drawer layout associated with this view (if any)
   */
  public void setDrawerLayout(final FolioDrawerLayout layout) {
    this._drawerLayout = layout;
    // This dereferences layout straight away, so a null layout throws here even though the click
    // handler tolerates null.
    _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
      @Override
      public void onDrawerStateChanged(final int newState) {
        switch (newState) {
        case DrawerLayout.STATE_DRAGGING:
          // Dragging with the left drawer not yet visible means it is starting to open, so the
          // check mark is refreshed to the current focus.
          if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
          }
          break;
        default:
          break;
        }
      }

      @Override
      public void onDrawerOpening(final int gravity) {
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
      }
    });
  }

  /**
   * Update the currently selected article
   *
   * @param focusIndex The index of the article currently in focus
   */
  private void updateSelectedArticle(final int focusIndex) {
    final Article[] articles = _folio.getArticles().toArray(
        new Article[_folio.getArticles().size()]);
    // focusIndex is clamped to the article range. For example, 7 with 5 articles gives 4, and -1
    // gives 0.
    int index = Math.max(0, Math.min(articles.length - 1, focusIndex));
    final int size = _adapter.getCount();

    // ensure that the current article is in the ToC
    Article currentArticle = articles[index];
    // Advertisements and hidden articles are not in the ToC, so this steps back to the nearest
    // earlier listed article. It stops at index 0 even if that article is not listed.
    while ((currentArticle.isAdvertisement() || currentArticle.hideFromToc())
        && (index > 0)) {
      currentArticle = articles[--index];
    }
    final String currentId = currentArticle.getId();
    // if the previous article was not found, things broke...
    // we should just default to the first ToC item
    for (index = 0; index < size; ++index) {
      // This compares String references, not contents, so it relies on both sides holding the same
      // id object. If none match, the loop ends with index equal to size.
      if (((Article) _adapter.getItem(index)).getId() == currentId) {
        break;
      }
    }

    if (index == size) {
      index = 0;
    }

    // With an empty adapter, index 0 does not exist in the list.
    setItemChecked(index, true);
    setSelection(index);
  }

  /**
   * Clean up when this view is no longer needed.
   */
  public void onDestroy() {
    // The adapter's signal handlers must be removed, or the articles keep references to the
    // adapter.
    _adapter.onDestroy();
  }
}
