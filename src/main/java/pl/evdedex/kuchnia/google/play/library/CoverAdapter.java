/*
 * Adapts a flat folio list to ListView rows: each adapter position is one row holding _numColumns
 * folios, drawn by a CoverGroup of CoverViews. The list starts as the constructor argument and is
 * replaced through setFolioList, on the UI thread, whenever the library view model's changed
 * signal fires. Filtering computes no results itself; it asks the view model to recompute its
 * displayable folios, and the signal that follows delivers the new list.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

import pl.evdedex.kuchnia.google.play.library.model.LibraryViewModel;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.library.preview.PreviewLoadPriority;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Provides views representing the Folios in a library
 */
public class CoverAdapter extends BaseAdapter implements Filterable {
	private final Activity															_activity;
	private       List<Folio>												_folioList				= null;
	private 			CoverFilter														_coverFilter			= null;

  private LibraryViewModel _libraryViewModel;
  private int _numColumns										= 1;
	private int _verticalSpacing;
	private int _horizontalSpacing;
  FolioPreviewProvider _previewProvider;

  private final Signal.Handler<Void> _changeHandler;
  private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;


  public CoverAdapter(final Activity activity, final LibraryViewModel libraryViewModel,
                      FolioPreviewProvider previewProvider,
                      final List<Folio> initialFolioList) {
    _previewProvider = previewProvider;
    _activity = activity;
		_folioList = initialFolioList;
		_libraryViewModel = libraryViewModel;
		
		_changeHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void data) {
				setFolioList(libraryViewModel.getDisplayableFolios());
			}
		};

    libraryViewModel.getChangedSignal().add(_changeHandler);
    _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
  }

	public void setNumColumns(int newNumColumns) {
		if (newNumColumns <= 0 || _numColumns == newNumColumns) {
			return;
		}
		
		_numColumns = newNumColumns;
		notifyDataSetChanged();
	}

	public void setSpacing(int horizontal, int vertical) {
		_verticalSpacing = vertical;
		_horizontalSpacing = horizontal;
	}

	@Override public int getCount() {
		// Rows are rounded up: 7 folios in 3 columns give ceil(2.33) = 3 rows, the last one only
		// partly filled.
		return (int) ((_folioList == null) ? 0 : Math.ceil((double)_folioList.size() / _numColumns));
	}

	@Override public int getViewTypeCount() {
		return 1;
	}

  /**
   * Returns one row's folios as a subList view; for position 2 with 3 columns and 7 folios,
   * fromIndex 6 and toIndex min(9, 7) = 7 give a single folio.
   */
  @Override public Object getItem(int position) {
    int fromIndex = _numColumns * position;
    int toIndex = Math.min(fromIndex + _numColumns, _folioList.size());
    return (_folioList == null) ? null : _folioList.subList(fromIndex, toIndex);
  }

	@Override public long getItemId(int position) {
		return position;
	}

  @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    CoverGroup coverGroup;

    // A recycled row is reused only if it was built for the current column count; after a column
    // change, a new group is built with the current spacing.
    if (convertView instanceof CoverGroup && ((CoverGroup) convertView).getNumColumns() == _numColumns) {
      coverGroup = (CoverGroup)convertView;
    }
		else {
      coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
		}

		for (int i = 0; i < _numColumns; i++) {
			int folioPosition = _numColumns * position + i;
      CoverView coverView = coverGroup.getCoverView(i);
			// Slots past the end of the list get a null folio, so in the 7-folio, 3-column
			// example, row 2 fills slot 0 and clears slots 1 and 2.
			if(folioPosition < _folioList.size()) {
        coverView.setFolio((_folioList == null) ? null : _folioList.get(folioPosition));
			}
			else {
        coverView.setFolio(null);
			}
		}

    return coverGroup;
	}

  private void setFolioList(final List<Folio> newList) {
		// The change may arrive on a Filter worker thread, so the swap and notifyDataSetChanged
		// are posted to the UI thread; null lists and lists equal to the current one are ignored,
		// which avoids needless redraws.
		_activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (newList != null && !newList.equals(_folioList)) {
					_folioList = newList;
					notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public Filter getFilter() {
		if (_coverFilter == null) {
			_coverFilter = new CoverFilter();
		}
		
		return _coverFilter;
	}
	
	private class CoverFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// performFiltering runs on the Filter's worker thread and returns null, because the
			// new list reaches the adapter through the view model's changed signal rather than
			// through publishResults.
			_libraryViewModel.updateDisplayableFolios();
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Covered by signal
		}
	}
}
