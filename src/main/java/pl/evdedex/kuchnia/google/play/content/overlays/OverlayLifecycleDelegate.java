/*
 * Drives an overlay view through its content lifecycle and adds an optional auto-start that fires
 * once the overlay is in view, focused and free of visibility blockers. Lifecycle callbacks
 * register the overlay with the binding service while it is near or in view and unregister it on
 * exit-far. They also schedule or cancel a DelayedStarter, and subclasses react in onAutoStart.
 * The starter may wait on an executor thread, so cancellation goes through its synchronized
 * cancel. A paused FolioActivity also cancels it, through a handler added in the constructor and
 * removed in onExitFar.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.app.Activity;

import java.util.concurrent.Executor;

import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
	private OverlayBindingActionService _bindingService;
	private boolean						_autoStart;
	private int								_autoStartDelay;
	private Executor						_executor;
	/**
	 * Holds at most one starter. autoStart does nothing while this is non-null, so repeated focus
	 * or unblock events cannot schedule a second start until it is cleared.
	 */
	private DelayedStarter				_starter;
	private final ActivityLifecycleService	_activityLifecycleService;
	private final Signal.Handler<Activity>	_activityPausedHandler;

	public OverlayLifecycleDelegate(IOverlayView view, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		super(view, LoadPriority.ContentType.OVERLAY, signalFactory);

		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;

		// Without a lifecycle service no pause handler exists, so only view and focus events
		// cancel auto-start.
		if (activityLifecycleService != null) {
			_activityLifecycleService = activityLifecycleService;
			_activityPausedHandler = new Signal.Handler<Activity>() {
				@Override
				public void onDispatch(Activity activity) {
					if (activity instanceof FolioActivity) {
						// A pending auto-start is cancelled when the folio activity pauses.
						cancelAutoStart();
					}
				}
			};
			activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
		else {
			_activityLifecycleService = null;
			_activityPausedHandler = null;
		}

	}

	public OverlayLifecycleDelegate(IOverlayView view, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
		this(view, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}

	/**
	 * This form never auto-starts because autoStart is false, so its null executor is never used.
	 */
	public OverlayLifecycleDelegate(IOverlayView view, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		this(view, bindingService, false, 0, null, null, signalFactory);
	}

	@Override
	public void onInView() {
		// autoStart runs after the superclass call so that canAutoStart sees the state as it
		// stands after the transition.
		registerWithBindingService();
		super.onInView();
		autoStart();
	}

	public void onAutoStart() {}

	/**
	 * Only valid in IN_VIEW; in any other state it just logs an error. In view it cancels a
	 * pending auto-start but starts nothing itself.
	 */
	public void manuallyStart() {
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW)
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);

		else
			cancelAutoStart();
	}

	@Override
	public void onNear(int distance, WindowLocation location) {
		// Near and far keep the overlay registered with the binding service and cancel a pending
		// auto-start.
		registerWithBindingService();
		super.onNear(distance, location);
		cancelAutoStart();
	}

	@Override
	public void onFar(int distance, WindowLocation location) {
		registerWithBindingService();
		super.onFar(distance, location);
		cancelAutoStart();
	}

	@Override
	public void onExitFar() {
		// Leaving the far range undoes everything: it cancels auto-start, unregisters from the
		// binding service, and detaches the pause handler so the service no longer holds this
		// delegate.
		super.onExitFar();
		cancelAutoStart();
		unregisterWithBindingService();

		if (_activityLifecycleService != null) {
			_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
		}
	}

	@Override
	public void onFocus() {
		super.onFocus();
		autoStart();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();
		// Unfocus uses resetAutoStart, which clears the starter even after it fired, so regaining
		// focus can auto-start again.
		resetAutoStart();
	}

	@Override
	public boolean removeVisibilityBlocker(Object token) {
		boolean result = super.removeVisibilityBlocker(token);
		// Removing a blocker can make canAutoStart true, so a start is attempted after every
		// removal.
		autoStart();
		return result;
	}

	protected boolean canAutoStart() {
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}

	private void autoStart() {
		// For example, with _autoStartDelay 500 a starter waiting 500 ms is always handed to the
		// executor. With 0, it goes to the executor when one is set and otherwise runs
		// synchronously before this method returns.
		if (_autoStart && _starter == null && canAutoStart()) {
			if (_autoStartDelay <= 0) {
				_starter = new DelayedStarter(0);
				if (_executor != null) {

					_executor.execute(_starter);
				} else {

					// Without an executor the starter runs on the current thread.
					_starter.run();
				}
			} else {
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}

	protected void resetAutoStart() {
		if (_starter != null) {
			_starter.cancel();
			_starter = null;
		}
	}

	private void cancelAutoStart() {
		if (_starter != null) {
			// cancel returns false once onAutoStart has run, so a fired starter is kept and blocks
			// further auto-starts until resetAutoStart clears it.
			if (_starter.cancel()) {
				_starter = null;
			}
		}
	}

	private class DelayedStarter implements Runnable {
		private boolean _canceled, _hasStarted;
		private int _delay;

		public DelayedStarter(int delay) {
			_canceled = _hasStarted = false;
			_delay = delay;
		}

		@Override
		public synchronized void run() {
			if (_delay > 0) {
				try {
					wait(_delay);
				} catch (InterruptedException e) {}
			}

			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}

		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			// True means onAutoStart has not run and will not, so the caller may drop this
			// starter.
			return !_hasStarted;
		}
	}

	private void registerWithBindingService() {
		if (_bindingService != null) {
			// The casts to IOverlayView hold because every constructor receives the view as an
			// IOverlayView.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.registerOverlay(article, overlay, _content.getView());
		}
	}

	private void unregisterWithBindingService() {
		if (_bindingService != null) {
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlay = ((IOverlayView)_content).getData();
			_bindingService.unregisterOverlay(article, overlay);
		}
	}
}
