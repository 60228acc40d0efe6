package pl.evdedex.kuchnia.google.play;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import pl.evdedex.kuchnia.google.play.utils.DpsFragmentActivity;
import pl.evdedex.kuchnia.google.play.webview.InAppBrowserFragment;

/**
 * Activity that hosts a single in-app browser fragment and keeps it across recreation.
 */
public class InAppBrowserActivity extends DpsFragmentActivity {
	
	private Fragment _fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content view must be set before addFragment, because the fragment goes into a
		// container defined by this layout.
		setContentView(2130903042);
		// If this is the first time creating the activity
		if (savedInstanceState == null) {
			// Add fragments
			addFragment();
		}
		else {	
			// On recreation, restore the same fragment instance that was saved under
			// "browser_fragment" rather than creating a duplicate.
			_fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
			// Add fragment in case it does not exist in saved state
			if(_fragment == null) {
				addFragment();
			}
		}
		
	}

	/**
	 * Creates the browser fragment and adds it to the placeholder
	 */
	private void addFragment() {
		final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		
		_fragment = new InAppBrowserFragment();
		// The fragment is retained, so the browser state survives rotation together with the
		// fragment.
		_fragment.setRetainInstance(true);
		transaction.add(2131099662, _fragment, "browser_fragment");
		
		transaction.commit();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
		if(_fragment != null) {
			// Saves a reference under the key that onCreate reads back. If nothing was created,
			// nothing is saved.
			getSupportFragmentManager().putFragment(outstate, "browser_fragment", _fragment);
		}
	}
}
