package pl.evdedex.kuchnia.google.play.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingList;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * An adapter that provides views representing Articles for the
 * TocListView
 */
public class TocListAdapter extends BaseAdapter {
  /** The properties of an Article that should cause the data set to change */
  private static final String[] DATA_SET_CHANGE_PROPERTIES = new String[] {
      "title", "kicker", "tocThumbnail", "hideFromToc" };
  /** The filtered list of articles */
  private final List<Article> _filteredArticles = new ArrayList<Article>();
  /** A runnable that synchronizes the list of filtered articles */
  private final Runnable _updateArticlesRunnable = new Runnable() {
    @Override
    public void run() {
      // Rebuilding the filtered list must come before the notification, so the list view reads the
      // new count and items rather than the stale ones.
      updateFilteredArticles();
      notifyDataSetChanged();
    }
  };
  /**
   * Schedules a resync when articles are added, removed or reordered
   */
  private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
    @Override
    public void onDispatch(final List<Article> value) {
      // The whole list is rebuilt from scratch, so the kind of change and the payload are ignored;
      // the work is posted to the UI thread because the adapter's list is read there.
      _threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
    }
  };
  /**
   * Schedules a resync when a displayed property of an article changes
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(final List<PropertyChange<Article>> value) {
      // One posted resync is enough for the whole batch, so the method returns at the first change
      // to a displayed property; changes to any other property are ignored.
      for (final PropertyChange<Article> propertyChange : value) {
        final String propertyName = propertyChange.getPropertyName();
        for (final String publicProperty : DATA_SET_CHANGE_PROPERTIES) {
          if (publicProperty.equals(propertyName)) {
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
            return;
          }
        }
      }
    }
  };
  /** The total list of articles */
  private final SignalingList<Article> _articles;
  /** The layoutInflater to use for view inflation */
  private final LayoutInflater _layoutInflater;
  /**
   * Whether or not articles should be displayed in right binding fashion
   */
  private final boolean _isRightBinding;
  /** A ThreadUtils implementation */
  @Inject
  ThreadUtils _threadUtils;

  /**
   * Constructor for TocListAdapter instances
   * @param context The context in which to operate
   * @param articles The list of articles
   * @param isRightBinding Whether or not the articles are sorted in right
   *          binding order
   */
  public TocListAdapter(final Context context,
      final SignalingList<Article> articles, final boolean isRightBinding) {
    if (context == null) {
      throw new IllegalArgumentException("Expected a non-null context.");
    }

    if (articles == null) {
      throw new IllegalArgumentException(
          "Expected a non-null list of articles.");
    }

    // Injection must happen before any signal fires, because the handlers use _threadUtils.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    this._articles = articles;
    this._layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this._isRightBinding = isRightBinding;

    // add handlers to the underlying data set
    articles.getAddSignal().add(_articleListChangeHandler);
    articles.getRemoveSignal().add(_articleListChangeHandler);
    articles.getReorderSignal().add(_articleListChangeHandler);

    // The initial sync runs synchronously so the list view sees a correct count as soon as the
    // adapter is set; it also registers the per-article change handlers.
    updateFilteredArticles();
  }

  /**
   * Remove signal handlers when this object is no longer needed
   */
  public void onDestroy() {
    // remove handlers from the underlying data set
    _articles.getAddSignal().remove(_articleListChangeHandler);
    _articles.getRemoveSignal().remove(_articleListChangeHandler);
    _articles.getReorderSignal().remove(_articleListChangeHandler);

    // The change handler was added to every article seen by updateFilteredArticles, hidden ones
    // included, so it is removed from every current article. An article removed from the list
    // before this point keeps its handler.
    for (final Article article : _articles.toArray(new Article[_articles
        .size()])) {
      article.getChangedSignal().remove(_articleChangeHandler);
    }
  }

  @Override
  public int getCount() {
    return _filteredArticles.size();
  }

  @Override
  public Object getItem(final int position) {
    // This rejects an empty list too: with size 0 the upper bound is -1.
    if ((position < 0) || (position > (_filteredArticles.size() - 1))) {
      throw new IllegalArgumentException("Requested item that doesn't exist!");
    }
    return _filteredArticles.get(position);
  }

  @Override
  public long getItemId(final int position) {
    if ((position < 0) || (position > (_filteredArticles.size() - 1))) {
      throw new IllegalArgumentException(
          "Requested id for item that doesn't exist!");
    }
    // The id is the position, so ids are not stable across resyncs or reordering.
    return position;
  }

  @Override
  public View getView(final int position, final View convertView,
      final ViewGroup parent) {
    final TocListItemView view;
    if (convertView != null) {
      // A recycled view is assumed to come from toc_list_item_view; any other view type would fail
      // this cast.
      view = (TocListItemView) convertView;
    } else {
      view = (TocListItemView) _layoutInflater.inflate(
          R.layout.toc_list_item_view, parent, false);
    }
    view.setArticle(_filteredArticles.get(position));
    return view;
  }

  /**
   * Synchronize the list of filtered articles
   */
  private void updateFilteredArticles() {
    _filteredArticles.clear();
    for (final Article article : _articles.toArray(new Article[_articles
        .size()])) {
      // register for change notifications
      article.getChangedSignal().add(_articleChangeHandler);
      if (!article.hideFromToc()) {
        _filteredArticles.add(article);
      }
    }
    if (_isRightBinding) {
      // In right binding order the list is reversed, so position 0 holds the last visible article.
      Collections.reverse(_filteredArticles);
    }
  }
}
