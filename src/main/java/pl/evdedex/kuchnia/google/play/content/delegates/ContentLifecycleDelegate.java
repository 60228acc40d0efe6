/*
 * Tracks where a content object sits relative to the visible window, whether it has focus, how
 * ready it is to show and which objects are hiding its view. Each window callback sets the
 * lifecycle state and window location, then rebuilds the load priority from the content type, that
 * state and the location index. A ready-state change dispatches the content to handlers registered
 * on the ready-to-display signal. Visibility blockers hide the view while any are held and report
 * each switch on the changing-visibility signal. Subclasses override the callbacks and read the
 * protected fields directly.
 */
package pl.evdedex.kuchnia.google.play.content.delegates;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Base implementation of methods for interface {@link IContentLifecycle}.
 * 
 * See interface for full documentation.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {
	/**
	 * The content whose view is shown or hidden and which is handed to ready-to-display handlers.
	 */
	protected final IContent _content;

	protected final LoadPriority.ContentType _contentType;

	protected LoadPriority _loadPriority;

	/**
	 * Starts as OUTSIDE, and only onExitFar moves it to EXIT_FAR.
	 */
	protected LifecycleState _state = LifecycleState.OUTSIDE;

	protected WindowLocation _location = null;

	protected boolean _isFocused = false;

	/**
	 * While this set is non-empty the view stays INVISIBLE; it changes only through the add and
	 * remove blocker methods.
	 */
	protected final Set<Object> _visibilityBlockers = new HashSet<Object>();

	protected ReadyState _readyState = ReadyState.NONE;

	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	/**
	 * Mirrors the handlers on the signal, so the same handler is never added twice and only
	 * registered handlers are removed.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;

	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

	public ContentLifecycleDelegate(IContent content,
			LoadPriority.ContentType contentType, SignalFactory signalFactory) {
		_content = content;
		_contentType = contentType;

		_readyToDisplaySignal = signalFactory.createSignal();
		_readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();

		_changingVisibilitySignal = signalFactory.createSignal();
	}

	@Override
	public void onOutside() {
		_state = LifecycleState.OUTSIDE;
		_location = null;
	}

	@Override
	public void onFar(int location, WindowLocation windowLocation) {
		_state = LifecycleState.FAR;
		_location = windowLocation;

		// The location index becomes the sub-priority of the load priority.
		updateLoadPriority(location);
	}

	@Override
	public void onNear(int location, WindowLocation windowLocation) {
		_state = LifecycleState.NEAR;
		_location = windowLocation;

		updateLoadPriority(location);
	}

	@Override
	public void onInView() {
		_state = LifecycleState.IN_VIEW;
		_location = WindowLocation.IN_VIEW;

		// Content in view always gets sub-priority 0.
		updateLoadPriority(0);
	}

	@Override
	public void onExitFar() {
		_state = LifecycleState.EXIT_FAR;
		_location = null;
		// Leaving the far range drops the load priority and every ready-to-display handler, so
		// content that comes back must register its handlers again.
		_loadPriority = null;

		_readyToDisplaySignal.removeAll();
		_readyToDisplayHandlers.clear();
	}

	@Override
	public void onFocus() {
		_isFocused = true;
	}

	@Override
	public void onUnfocus() {
		_isFocused = false;
	}

	@Override
	public synchronized LifecycleState getLifecycleState() {
		return _state;
	}

	public synchronized WindowLocation getWindowLocation() {
		return _location;
	}

	@Override
	public synchronized boolean isFocused() {
		return _isFocused;
	}

	@Override
	public void setReadyState(ReadyState readyState) {
		synchronized (_readyState) {
			// Dispatch happens only on a real change, including a change back to NONE: NONE to
			// PARTIAL dispatches, and a second PARTIAL does not.
			if (_readyState != readyState) {
				_readyState = readyState;

				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}

	public synchronized LoadPriority getLoadPriority() {
		return _loadPriority;
	}

	@Override
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		// Set.add returns false for a handler already present, which keeps the signal from holding
		// duplicates.
		if (_readyToDisplayHandlers.add(handler)) {
			_readyToDisplaySignal.add(handler);
		}
	}

	@Override
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.remove(handler)) {
			_readyToDisplaySignal.remove(handler);
		}
	}

	@Override
	public ReadyState getReadyState() {
		synchronized (_readyState) {
			return _readyState;
		}
	}

	@Override
	public boolean addVisibilityBlocker(Object blocker) {
		boolean changed = false;

		if (_visibilityBlockers.add(blocker)) {
			// Only the step from zero to one blocker hides the view and returns true: adding A
			// hides it, then adding B or adding A again returns false.
			if (_visibilityBlockers.size() == 1) {
				setContentVisibility(blocker, View.INVISIBLE);

				changed = true;
			}
		}

		return changed;
	}

	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		boolean changed = false;

		if (_visibilityBlockers.remove(blocker)) {
			// Only removing the last blocker shows the view again; removing an unknown blocker
			// returns false.
			if (_visibilityBlockers.isEmpty()) {
				setContentVisibility(blocker, View.VISIBLE);

				changed = true;
			}
		}

		return changed;
	}

	protected void setContentVisibility(Object blocker, int visibility) {
		_content.getView().setVisibility(visibility);

		// Listeners get the View visibility constant that was just applied.
		_changingVisibilitySignal.dispatch(visibility);
	}

	@Override
	public Signal<Integer> getChangingVisibilitySignal() {
		return _changingVisibilitySignal;
	}

	protected void updateLoadPriority(int location) {
		// A new LoadPriority is built only when the type, state or sub-priority differs, so
		// repeated callbacks with the same values keep the same instance.
		if (_loadPriority == null
				|| _loadPriority.getContentType() != _contentType
				|| _loadPriority.getLifecycleState() != _state
				|| _loadPriority.getSubPriority() != location) {
			_loadPriority = new LoadPriority(_contentType, _state, location);
		}
	}
}
