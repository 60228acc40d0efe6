/*
 * Loads and unloads a web overlay view as it moves through the window states, on top of the
 * overlay delegate's auto-start handling. Content loads straight away on entering near or in view
 * when auto-start is set with zero delay, and otherwise on the auto-start callback. Every load or
 * unload is posted to the view's queue as one of two fixed runnables, and each post first removes
 * both of them, so only the latest request stays pending. Moving from in view back to near hides
 * the soft keyboard and clears the view's focus.
 */
package pl.evdedex.kuchnia.google.play.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.Executor;

import pl.evdedex.kuchnia.google.play.content.overlays.OverlayLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {
	private final WebOverlayView _webOverlayView;
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;
	/**
	 * Makes each removal of pending runnables and the post that follows one step across threads.
	 */
	private final Object _loadContentLock = new Object();

	/**
	 * Fixed instances let removeCallbacks find the pending runnable by identity.
	 */
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.loadContent();
		};
	};

	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
		};
	};

	WebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
			boolean shouldAutoStartWhenReachingInView, int autoStartDelay,
			Executor autoStartExecutor, ActivityLifecycleService activityLifecycleService,
			SignalFactory signalFactory) {
		super(webOverlayView, shouldAutoStartWhenReachingInView, autoStartDelay,
				autoStartExecutor, activityLifecycleService, signalFactory);

		_webOverlayView = webOverlayView;

		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStartWhenReachingInView;
	}

	@Override
	public void onAutoStart() {
		super.onAutoStart();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
		// With auto-start off, the superclass still runs, but nothing is tracked or loaded here.
		if (_shouldAutoStart) {
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}

	@Override
	protected boolean canAutoStart() {
		// a single blocker is tolerated when it is the overlay view itself
		return _state == LifecycleState.IN_VIEW && _isFocused
				&& (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers
				.contains(_webOverlayView)));
	}

	@Override
	public void onInView() {
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		// A delayed or disabled auto-start only marks the ready state FULL, which dispatches to
		// ready-to-display handlers if the state changed.
		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		} else {
			setReadyState(ReadyState.FULL);
		}
	}

	@Override
	public void onNear(int location, WindowLocation windowLocation) {
		// Captured before super.onNear overwrites _state.
		LifecycleState previousState = _state;
		super.onNear(location, windowLocation);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		// Only IN_VIEW ranks above NEAR, so this runs when content leaves the view for the near
		// range.
		if (previousState.ordinal() > LifecycleState.NEAR.ordinal()) {
			InputMethodManager imm = (InputMethodManager) _webOverlayView
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			_webOverlayView.clearFocus();
		}

		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		}
	}

	@Override
	public void onOutside() {
		LifecycleState previousState = _state;
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		// FAR, NEAR and IN_VIEW rank above OUTSIDE; arriving from OUTSIDE or EXIT_FAR posts no
		// unload.
		if (previousState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			unloadContent();
		}

		resetAutoStart();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();

		resetAutoStart();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		// Content still in range with immediate auto-start stays loaded and is only marked to
		// reload next time; every other case unloads.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()
				&& _shouldAutoStart && _autoStartDelay == 0) {
			_webOverlayView.forceNextReload();
		} else {
			unloadContent();
		}
	}

	private void loadContent() {
		postExclusively(_loadRunnable);
	}

	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}

	// the lock makes the remove and post operations atomic
	private void postExclusively(Runnable postRunnable) {
		synchronized (_loadContentLock) {
			// Removing first means a quick load then unload leaves only the unload pending.
			removeSupercededCallbacks();
			_webOverlayView.post(postRunnable);
		}
	}

	// only one (load/unload) operation can be scheduled at a time
	// older loadContent() unloadContent() operation is not relevant anymore
	private void removeSupercededCallbacks() {
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
