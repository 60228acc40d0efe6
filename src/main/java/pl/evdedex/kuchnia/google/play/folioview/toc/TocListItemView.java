package pl.evdedex.kuchnia.google.play.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.image.RefCountedBitmap;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * This class represents an item in the folio ToC
 */
public class TocListItemView extends LinearLayout implements Checkable {
  /** The color for a checked ToC item */
  private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources()
      .getColor(R.color.toc_current_item_color);
  /** Keeps view up-to-date when Article properties change */
  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(final List<PropertyChange<Article>> value) {
      // Property changes may arrive off the UI thread, so the view sync is posted to the view. A
      // weak reference is used so a pending update does not keep a detached view alive.
      post(new UpdateRunnable(TocListItemView.this));
    }
  };
  /** A bitmap factory */
  @Inject
  BitmapFactory _bitmapFactory;
  /** The article represented by this item */
  private Article _article = null;
  /** Whether or not the item is checked */
  private boolean _isChecked = false;

  /**
   * Constructor for ToCListItemView instances
   * @param context The context in which to operate
   * @param attributeSet The attributes used in constructing the view
   */
  public TocListItemView(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);

    final MainApplication application = (MainApplication) context.getApplicationContext();
    application.getApplicationGraph().inject(this);
  }

  /**
   * Change the backing member representing this item
   * @param article The article to back this view
   */
  public void setArticle(final Article article) {
    // The handler on the previous article must be removed first. Otherwise a recycled view would
    // keep refreshing for articles it no longer shows.
    if (article == null) {
      throw new IllegalArgumentException("Expected non-null article!");
    }

    if (_article != null) {
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }

    _article = article;

    _article.getChangedSignal().add(_propertyChangedHandler);

    // synchronize states
    syncWithArticle();
  }

  /**
   * Obtain the article for this view
   * @return the article for this view
   */
  public Article getArticle() {
    return _article;
  }

  /**
   * Ensures that the state of the ToC item view matches the backing member's
   * state
   */
  private void syncWithArticle() {
    // With no article or no thumbnail, the fields reset to empty text and no image instead of
    // keeping a recycled view's old content.
    Bitmap bitmap = null;
    String kicker = "";
    String title = "";

    if (_article != null) {
      final Uri thumbnail = _article.getTocThumbnail();
      if (thumbnail != null) {
        // Only the Bitmap is kept, and the returned RefCountedBitmap is not held onto.
        final RefCountedBitmap bitmapRef = _bitmapFactory.decodeFile(thumbnail.getPath());

        if (bitmapRef != null) {
          bitmap = bitmapRef.getBitmap();
        }
      }

      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    // update the thumbnail
    final ImageView thumbnailView = (ImageView) findViewById(R.id.toc_thumbnail_view);
    thumbnailView.setImageBitmap(bitmap);

    // update the kicker header
    final TextView kickerView = (TextView) findViewById(R.id.toc_section_name_view);
    kickerView.setText(kicker);
    kickerView.setContentDescription(kicker);

    // update the title
    final TextView titleView = (TextView) findViewById(R.id.toc_article_title_view);
    titleView.setText(title);
    titleView.setContentDescription(title);
  }

  @Override
  public void setChecked(final boolean checked) {
    // 0 is fully transparent, so an unchecked item shows whatever is behind it.
    setBackgroundColor(checked ? CHECKED_ITEM_COLOR : 0);
    this._isChecked = checked;
  }

  @Override
  public boolean isChecked() {
    return _isChecked;
  }

  @Override
  public void toggle() {
    setChecked(!_isChecked);
  }

  static class UpdateRunnable implements Runnable {
    /** The TocListItemView that should be synchronized */
    final WeakReference<TocListItemView> _view;

    /**
     * Constructor for UpdateRunnable instances
     * @param view The TocListItemView that should be synchronized
     */
    public UpdateRunnable(final TocListItemView view) {
      _view = new WeakReference<TocListItemView>(view);
    }

    @Override
    public void run() {
      final TocListItemView view = _view.get();
      if (view != null) {
        // If the view has been collected the update is dropped; by then there is nothing left to
        // display.
        view.syncWithArticle();
      }
    }
  }
}
