/*
 * A retained fragment that shows its layout and, on each resume, may ask the user to opt in to
 * usage tracking. Its preferences, settings and tracker services are injected from the
 * application's object graph.
 */
package pl.evdedex.kuchnia.google.play;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.analytics.TrackerServiceUtils;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;

public class HtmlLibraryFragment extends Fragment {

	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	
	public HtmlLibraryFragment() {
		super();
		
		// Injection runs inside the constructor, so the application graph must already exist when
		// the fragment is created.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		this.setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The prompt appears only when this setting is present and true and the preference lookup
		// returns null. A stored true or false suppresses it, and a missing setting counts as
		// false.
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// check if we've already prompted the user has set preference and display alert
		if (showOptInDialog != null && showOptInDialog && _preferencesService.getBoolean(2131296256) == null) {
			// show dialog and allow user to opt-in
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(2130903045, container, false);
		
		return view;
	}

}
