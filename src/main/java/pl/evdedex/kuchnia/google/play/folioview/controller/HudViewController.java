/*
 * Shows and hides the activity's action bar and system bars, and hides them again automatically
 * after a delay. The activity is held weakly, so each method fetches it first and skips the work
 * once it has been collected. showHud restores the bars and posts a HudTimerTask on the content
 * view, and 3000 ms later the task calls hideHud, which goes fullscreen and cancels any pending
 * timer. initWithFolio requests the action bar window feature, so it must run while window
 * features can still be requested, and it sets the title and subtitle from the folio.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;
import pl.evdedex.kuchnia.google.play.model.Folio;

public class HudViewController {
	
	/**
	 * The weak reference alone does not keep the activity reachable, so get() may return null once
	 * the activity is collected.
	 */
	private final WeakReference<Activity> _activity;

	private final SettingsService _settingsService;

	HudViewController(Activity activity, SettingsService settingsService) {
		
		if ( activity == null ) throw new NullPointerException("Expected a non-null activity!");
			
		_activity = new WeakReference<Activity>(activity);
		_settingsService = settingsService;
	}
	
	public void initWithFolio(Folio folio) {
		
		Activity activity = _activity.get();
		
		if ( activity != null ) {
			
			// Window features must be requested before the activity's content is set, so this call
			// has to come before setContentView.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			
			ActionBar actionBar = activity.getActionBar();
	    	
			// Up navigation is enabled on every marketplace except SAMSUNG.
			if ( _settingsService.getMarketplace() != Marketplace.SAMSUNG ) {
				
				actionBar.setDisplayHomeAsUpEnabled(true);
				
			} 
				
			actionBar.setTitle(folio.getMagazineTitle());
	    	actionBar.setSubtitle(folio.getFolioNumber());
		}
	}
	
	private Runnable _hudTimerTask = null;
	
	/**
	 * Synchronized with stopHudTimer so that replacing the pending task is atomic. Cancelling
	 * first means only the latest 3000 ms countdown can fire.
	 */
	public synchronized void startHudTimer() {
		
		stopHudTimer();
		
		_hudTimerTask = new HudTimerTask(this);
		getContentView().postDelayed(_hudTimerTask, 3000);
	}
	
	public synchronized void stopHudTimer() {
		
		if ( _hudTimerTask != null ) {
			
			getContentView().removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}
	
	@SuppressLint("InlinedApi")
	public void hideHud() {
	
		Activity activity = _activity.get();
	
		if ( activity != null ) {
			
			activity.getActionBar().hide();
		}
		
		View contentView = getContentView();
		
		if ( contentView != null ) {
		
			// On KitKat and later, the immersive flags hide both the status bar and the navigation
			// bar. API 16 to 18 can hide only the status bar, and older versions get no system UI
			// change.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				
				contentView.setSystemUiVisibility(
					SYSTEM_UI_FLAG_LAYOUT_STABLE
					| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_FULLSCREEN
					| SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LOW_PROFILE
					);
				
				// The fullscreen window flag is added only while the activity has window focus.
				if ( activity.hasWindowFocus() ) {
					
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			
			} else if (Build.VERSION.SDK_INT > 15) {
				
				contentView.setSystemUiVisibility( SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_FULLSCREEN );
				
				if ( activity.hasWindowFocus() ) {
				
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		
			// Clears the pending task, including one that is running now, so that a later
			// stopHudTimer has nothing to remove.
			stopHudTimer();
		
		}
		
	}
	
	@SuppressLint("InlinedApi")
	public void showHud() {
		
		Activity activity = _activity.get();
		
		if ( activity != null ) {

			activity.getActionBar().show();
	     
			// Clears the FLAG_FULLSCREEN that hideHud adds, on API 16 and later, the same versions
			// where hideHud sets it.
			if (Build.VERSION.SDK_INT > 15) {
				
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		View contentView = getContentView();
		
		if ( contentView != null ) {
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				
				// The layout flags stay set, so the content keeps its full-screen layout while the
				// bars are drawn over it.
				contentView.setSystemUiVisibility(
					SYSTEM_UI_FLAG_LAYOUT_STABLE
					| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					);
			
			} else if (Build.VERSION.SDK_INT > 15) {
				
				contentView.setSystemUiVisibility(
					SYSTEM_UI_FLAG_LAYOUT_STABLE
					| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					);
			}
		
			// Every show restarts the auto-hide countdown.
			startHudTimer();
		
		}
		
	}
	
	public boolean hudIsVisible() {
		
		Activity activity = _activity.get();
		
		// Visibility is read from the action bar only, and with no activity the method reports the
		// HUD as hidden.
		return activity != null
			? activity.getActionBar().isShowing()
			: false;
	}
	
	private View getContentView() {
		
		Activity activity = _activity.get();
		
		return activity == null
				? null
				: activity.findViewById(android.R.id.content);
	}
	
	/**
	 * Holds the controller strongly, so a posted task keeps the controller reachable until it runs
	 * or is removed.
	 */
	final static class HudTimerTask implements Runnable {
		
		private final HudViewController _controller;
		
		HudTimerTask(HudViewController controller) {
			
			_controller = controller;
		}
		
		public void run() {
			
			_controller.hideHud();
		}
	}
}
