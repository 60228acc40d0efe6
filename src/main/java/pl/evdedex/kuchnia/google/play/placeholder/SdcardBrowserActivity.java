/*
 * Activity that lets the user browse directories on external storage and open one that holds a
 * Folio.xml. The text field holds a path relative to the storage root. Each edit calls
 * setBaseDirectory, which rebuilds the sorted list of subdirectories that the list adapter reads.
 * Tapping a row either opens that directory as a folio or writes its path into the field, which
 * moves the browser into it; the BACK button trims the last path segment the same way. Injected
 * services are set by the constructor, before onCreate runs.
 */
package pl.evdedex.kuchnia.google.play.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.FolioOpenController;
import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

public class SdcardBrowserActivity 
	extends DpsActivity
{
	@Inject TrackerService _trackerService; 
    @Inject FolioOpenController _folioOpenController; 

	/**
	 * Static, so the last browsed directory carries over to later instances of the activity and
	 * seeds the text field.
	 */
	private static String _baseDirectory = "/";
	private List<File> _folioDirectories = null;
	/**
	 * Lock held while the directory list is rebuilt.
	 */
	private Object _dataHandle = new Object();
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;
	
	public SdcardBrowserActivity() {
		
        // Injection happens at construction, so both services are set by the time onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The adapter must exist before setBaseDirectory, which notifies it of the new list.
		_adapter = new FolioListAdapter();
		setBaseDirectory(_baseDirectory);	
		_listView = new FolioListView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(params);
		_view = new FolioListLayout(this);
		_listView.setAdapter(_adapter);
		_view.addView(_listView);
		setContentView(_view);
		// _edit is created inside the FolioListLayout constructor, so this line only works after
		// _view is built. It places the cursor at the end of the path.
		_edit.setSelection(_edit.getText().length());
	}
	
	public void setBaseDirectory(String directory) {
		_baseDirectory = directory;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Collects the sub-directories of the current base directory on external storage.
	 */
	private void buildDirectoryList()
	{
		synchronized (_dataHandle) 
		{
			// The base is appended to the storage root. For example, base /Books gives the root
			// followed by //Books, and File collapses the doubled separator.
			File sdcardRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
			if (sdcardRoot.exists()) {
				if (sdcardRoot.isDirectory()) {
					File[] files = sdcardRoot.listFiles();
					// The list is replaced only after a successful listing. When the path is
					// missing, is not a directory, or cannot be listed, the previous list stays
					// and the adapter keeps showing it.
					if (files != null) {						
						_folioDirectories = new ArrayList<File>();
						for (File f : files) {
							if (f != null && f.isDirectory()) {
								_folioDirectories.add(f);
							}
						}						
						// Sorts by File's natural path order, so entries appear in lexicographic
						// name order.
						Collections.sort(_folioDirectories);
					}
				}
				else {
					DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", sdcardRoot);
				}
			}
			else {
				DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", sdcardRoot);
			}
		}		
	}
	
	/**
	 * Opens the directory as a folio when it directly contains a file named Folio.xml in any
	 * letter case. Otherwise it shows the directory's path in the text field, which fires the
	 * watcher and moves the browser into it.
	 */
	public void onFileSelected(File file) {
		// Check to see if file is a Folio directory.	
		boolean containsFolio = false;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f != null && "Folio.xml".compareToIgnoreCase(f.getName()) == 0) {
					containsFolio = true;
				}
			}
		}
		if (containsFolio) {
			_folioOpenController.openFolio(file);
		}
		else {
			// Strips the storage root so the field holds a relative path. For example, with root
			// /sdcard, /sdcard/Books/A becomes /Books/A.
			_edit.setText(file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
		}
	}
	
	/**
	 * Rows read the activity's _folioDirectories directly, so they show whatever
	 * buildDirectoryList last produced.
	 */
	public class FolioListAdapter
		extends BaseAdapter
	{
		@Override
		public int getCount() {
			return (_folioDirectories == null) ? 0 : _folioDirectories.size();
		}

		@Override
		public File getItem(int position) {
			File file = null; 
			if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
				file = _folioDirectories.get(position);
			}
			return file;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ID; every position reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// convertView is not reused: a new TextView is built on each call, and an out-of-range
			// position returns null.
			View view = null;
			
			if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
			{
				TextView text = new TextView(parent.getContext());
				text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				File file = getItem(position);
				if (file != null) {
					text.setText(file.getName());
					File folioFile = new File(file.getAbsoluteFile() + "/Folio.xml");
					// Matches only the exact name Folio.xml, whereas onFileSelected ignores letter
					// case.
					if (folioFile != null && folioFile.isFile()) {
						text.setBackgroundColor(Color.GREEN);
					}
				}
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				text.setPadding(0, 20, 0, 20);
				view = text;
			}

			return view;
		}		
	}
	
	public class FolioListView
		extends ListView
	{
		public FolioListView(Context context) {
			super(context);
			init();
		}

		private void init()
		{
			setOnItemClickListener(new OnItemClickListener() 
			{
				@Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) 
				{
					// Same bounds guard as the adapter; taps outside the current list are ignored.
					if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
						onFileSelected(_folioDirectories.get(position));
					}							
				}
			});						
		}
	}
	
	public class FolioListLayout
	extends LinearLayout
	{
		public FolioListLayout(Context context) {
			super(context);
			init();
		}
		
		private void init()
		{
			setOrientation(LinearLayout.VERTICAL);
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			
			// Create buttons
			LinearLayout buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(HORIZONTAL);
			buttonLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			buttonLayout.setPadding(0, 20, 0, 20);
			
			// Create edit text
			_edit = new EditText(getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The text is set before the watcher is attached, so filling in the initial path does
			// not rebuild the list.
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (s != null) {
						// Every keystroke rebuilds the directory list for the typed path.
						setBaseDirectory(s.toString());
						_edit.setSelection(_edit.getText().length());
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}		
			});
			
			_backButton = new Button(getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Go up one directory level.
					if (_baseDirectory != null) {
						// Trims one segment. /a/b and /a/b/ both become /a; /a has its slash at
						// index 0 and becomes /; /a/ becomes the empty string, which lists the
						// storage root; a path with no slash becomes /. Setting the text fires the
						// watcher, which does the navigation.
						int backInd = _baseDirectory.lastIndexOf('/');
						if (backInd > 0) {
							String newText;
							if (backInd >= _baseDirectory.length() - 1) 
							{
								String temp = _baseDirectory.substring(0, backInd);
								
								newText = temp.substring(0, Math.max(0, temp.lastIndexOf('/')));
							}
							else 
							{ 
								newText = _baseDirectory.substring(0, backInd);
							}
							_edit.setText(newText);
						}
						else {
							_edit.setText("/");
						}
					}
				}
			});

			// The button sits to the left of the text field, in a row above the list.
			buttonLayout.addView(_backButton);
			buttonLayout.addView(_edit);
			addView(buttonLayout);
		}
	}

}
