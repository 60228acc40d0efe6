/*
 * Dialog that lists storage locations as radio rows and saves the tapped one as the selected
 * storage in StorageUtils. The constructor injects its dependencies, so they are set before
 * onCreate runs. Locations are loaded on the background executor and handed back to the UI thread.
 * The adapter then draws each row from _locations. From onCreate to onDestroy a storage-changed
 * signal reruns that load, so the list follows mounting and unmounting while the dialog is open.
 */
package pl.evdedex.kuchnia.google.play.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;
import pl.evdedex.kuchnia.google.play.utils.StorageLocation;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Injection runs in the constructor, so the application graph must exist before any instance
     * is created, including one the system recreates.
     */
    public StorageSelectorFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * The three views of a row are kept in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }

    /**
     * Stays null until the first background load finishes, and the adapter treats null as zero
     * rows; it is only assigned on the UI thread.
     */
    private List<StorageLocation> _locations;

    @Inject BackgroundExecutor _executor;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject PreferencesService _preferencesService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage changes reload the list while the fragment lives; the handler is removed in
        // onDestroy.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        // Removing the same handler instance that onCreate added stops the signal from holding the
        // destroyed fragment and reloading it.
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists, because refreshUi posts its result
        // through getActivity().
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.two_line_list_view_2, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_choose_storage);
        builder.setView(listView);

        AlertDialog dialog = builder.create();
        // Touching outside cancels the dialog without changing the saved selection.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // The ListView only delivers clicks for enabled positions, so only writable locations
        // reach this point.
        StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);
        // Internal storage is stored as a null volume id and null capacity, which StorageUtils
        // reports as internal storage's id "internal".
        if (location.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        } else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }
        dismiss();
    }

    private void refreshUi() {
        _executor.execute(new Runnable() {
            public void run() {
                // Locations are loaded off the UI thread; _locations is replaced on the UI thread
                // just before the adapter is told to redraw.
                final List<StorageLocation> locations = _storageUtils.getLocations();
                // The fragment may have been detached while the load ran, and getActivity() would
                // then be null.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * The handler is kept in a final field so that add in onCreate and remove in onDestroy receive
     * the same object.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            refreshUi();
        }
    };

    BaseAdapter _storageAdapter = new BaseAdapter() {

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public Object getItem(int position) { return _locations.get(position); }

        @Override
        public int getCount() { return _locations == null ? 0 : _locations.size(); }

        @Override
        public boolean isEnabled(int position) {
            StorageLocation location = (StorageLocation)getItem(position);
            return location.canWrite();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder viewHolder;
            View view = convertView;
            // A new row is inflated only when no recycled view is offered; otherwise its holder is
            // read back from the tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.two_line_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(R.id.first_line);
                viewHolder.sizeView = (TextView) view.findViewById(R.id.second_line);
                viewHolder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            StorageLocation location = (StorageLocation)getItem(position);

            if (location.isInternal()) {
                viewHolder.titleView.setText(R.string.settings_storage_internal);
            } else {
                // The pair from getReadableFileSize fills the two placeholders of the capacity
                // format string, first value then second.
                viewHolder.titleView.setText(
                        String.format(getResources().getString(R.string.settings_storage_capacity),
                                _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                                _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            if (location.canWrite()) {
                viewHolder.sizeView.setText(String.format(getResources().getString(R.string.settings_storage_freeSpace),
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                // Alpha is set in both branches because a recycled view may still carry 0.4 from a
                // dimmed row.
                view.setAlpha(1.0f);
            } else {
                viewHolder.sizeView.setText(getResources().getString(R.string.settings_storage_mediaNotMounted));
                view.setAlpha(0.4f);
            }

            // Internal storage (volume id "internal") matches the selection while none is stored.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                viewHolder.radioButton.setChecked(true);
            } else {
                // A recycled view may arrive already checked, so the button is cleared for every
                // row that does not match.
                viewHolder.radioButton.setChecked(false);
            }

            return view;
        }
    };
}
