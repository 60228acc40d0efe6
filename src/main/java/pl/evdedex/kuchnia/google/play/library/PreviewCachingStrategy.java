/*
 * Keeps the preview provider's in-memory and on-disk caches aimed at the rows around the visible
 * part of a CoverGridView. Scroll callbacks and layout changes feed the first visible row and
 * visible row count into updateCachingWindows. That method gathers the folio lists of rows in a
 * window around the view and hands them to the provider. The memory window is small and rebuilt
 * whenever the first visible row changes. The disk window is large and rebuilt only the first time
 * or after the view moves far enough. A layout change resets both positions so both windows are
 * rebuilt.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.model.Orientation;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {

  /**
   * The window sizes are rows added on each side of the visible rows. The disk threshold is how
   * far the first visible row must move before the disk window is rebuilt.
   */
  private static final int MEMORY_CACHE_WINDOW_EXTEND = 8; //In number of rows
  private static final int DISK_CACHE_WINDOW_EXTEND = 500; //In number of rows
  private static final int DISK_REINIT_MOVEMENT_THRESHOLD = 250; //in number of rows

  private final FolioPreviewProvider _previewProvider;
  private final CoverGridView _view;

  /**
   * Each holds the first visible row at the last rebuild, or -1 when a rebuild is due.
   */
  private int _lastMemoryUpdatePosition = -1;
  private int _lastDiskUpdatePosition = -1;


  public PreviewCachingStrategy(CoverGridView coverGridView, FolioPreviewProvider previewProvider) {
    super();
    _previewProvider = previewProvider;
    // Portrait is set as the high-priority prefetching orientation as soon as the strategy is
    // built.
    _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
    _view = coverGridView;
     // Only layout changes are registered here. Scroll callbacks need this object to be set as the
     // view's scroll listener elsewhere.
     _view.addOnLayoutChangeListener(this);
  }


  //AbsListView.OnScrollListener methods implementation------------------------

  @Override
  public void onScrollStateChanged(AbsListView absListView, int state) {
  }

  @Override
  public void onScroll(AbsListView absListView, int firstContainerVisible, int visibleContainersCount, int totalItemCount) {
    updateCachingWindows(firstContainerVisible, visibleContainersCount, totalItemCount);
  }

  //End of AbsListView.OnScrollListener methods implementation------------------------

  private void updateCachingWindows(int firstContainerVisible, int visibleContainersCount, int totalItemCount) {
    // Empty or not-yet-laid-out lists are skipped, and the last positions stay unchanged.
    if (visibleContainersCount > 0 && totalItemCount > 0) {
      if (_lastMemoryUpdatePosition != firstContainerVisible) {
        // For example, with first visible row 10, 3 visible rows and 100 rows, the memory window
        // is rows 2 to 20. Both ends are clamped into 0 to total-1.
        int firstCacheRow = Math.max(0, firstContainerVisible - MEMORY_CACHE_WINDOW_EXTEND);
        int lastCacheRow = Math.max(0, Math.min(totalItemCount - 1, firstContainerVisible + visibleContainersCount - 1 + MEMORY_CACHE_WINDOW_EXTEND));

        List coversToPrefetch = new ArrayList<>(lastCacheRow - firstCacheRow + 1);

        for (int cacheRow = firstCacheRow; cacheRow <= lastCacheRow; ++cacheRow) {
          // Each grid position is one row whose item is a list of folios, so a row's whole list is
          // cached. Null rows are skipped.
          List containerModel = (List) _view.getItemAtPosition(cacheRow);
          if (containerModel != null) {
            coversToPrefetch.addAll(containerModel);
          }
        }

        _previewProvider.setFoliosToCacheInMemory(coversToPrefetch);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)",
            firstCacheRow, lastCacheRow);
        _lastMemoryUpdatePosition = firstContainerVisible;
      }

      // With first visible row 10 and 100 rows, the disk window covers rows 0 to 99. It is not
      // rebuilt again until the first visible row is 250 or more rows away from 10.
      if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstContainerVisible) >= DISK_REINIT_MOVEMENT_THRESHOLD) {
        int firstCacheRow = Math.max(0, firstContainerVisible - DISK_CACHE_WINDOW_EXTEND);
        int lastCacheRow = Math.max(0, Math.min(totalItemCount - 1, firstContainerVisible + visibleContainersCount - 1 + DISK_CACHE_WINDOW_EXTEND));

        List coversToPrefetch = new ArrayList<>(lastCacheRow - firstCacheRow + 1);

        for (int cacheRow = firstCacheRow; cacheRow <= lastCacheRow; ++cacheRow) {

          List containerModel = (List) _view.getItemAtPosition(cacheRow);
          if (containerModel != null) {
            coversToPrefetch.addAll(containerModel);
          }
        }

        _previewProvider.setFoliosToCacheOnDisk(coversToPrefetch);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)",
            firstCacheRow, lastCacheRow);
        _lastDiskUpdatePosition = firstContainerVisible;
      }

    }
  }

  /**
   * Both windows are rebuilt on the next update, whatever the scroll distance.
   */
  private void invalidateCurrentCachingWindow() {
    _lastDiskUpdatePosition = -1;
    _lastMemoryUpdatePosition = -1;
  }

  @Override
  public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7,
                             int i8) {
   // The count is the last minus the first visible position. With a single visible row it is 0,
   // and nothing is reset.
   int visibleContainersCount =_view.getLastVisiblePosition() - _view.getFirstVisiblePosition();
    if (visibleContainersCount > 0) {
      invalidateCurrentCachingWindow();

      // The item count comes from the adapter, so an adapter must be set before the first layout
      // change.
      updateCachingWindows(_view.getFirstVisiblePosition(),
          visibleContainersCount,
          _view.getAdapter().getCount());
    }
  }

}
