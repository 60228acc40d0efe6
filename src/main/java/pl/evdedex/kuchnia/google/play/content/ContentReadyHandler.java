/*
 * Each item counts as ready once its lifecycle ready-state ordinal reaches the target state's
 * ordinal; otherwise it is pending. The handler registers itself with every item's lifecycle
 * delegate and re-sorts an item into the ready or pending set whenever that delegate dispatches
 * it. Dispatches arriving off the main thread are reposted to the UI thread before the sets are
 * touched. The listener is called only on transitions, not on every dispatch.
 */
package pl.evdedex.kuchnia.google.play.content;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.overlays.IOverlayView;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/*
 * Tracks the ready state of a group of content and tells the listener to show it
 * once none is pending, or to hide it again when some becomes pending.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {
	private final ThreadUtils _threadUtils;
	private final Object _key;

	public interface ContentReadyListener {
		void onShowContent(Object key);

		void onHideContent(Object key);
	}

	private final ContentReadyListener _listener;
	private final List<IContent> _contentList;
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * Cached because every comparison uses ordinals, which relies on ReadyState's declaration
	 * order running from less to more ready.
	 */
	private final int _readyStateOrdinal;
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	private boolean _enabled = true;
	/**
	 * Starts false, so the constructor's updateContentShown fires onShowContent at once when
	 * nothing is pending, including for an empty list.
	 */
	private boolean _contentShown = false;

	public ContentReadyHandler(final Object key, List<IContent> contentList, final ContentReadyListener listener, IContentLifecycle.ReadyState readyState,
			ThreadUtils threadUtils) {
		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();

		for (final IContent content : contentList) {
			// With a target ordinal of 2, an item at 1 goes to pending, while one at 2 or 3 goes
			// to ready.
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			} else {
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}
		updateContentShown();
	}

	public void setEnabled(boolean enabled) {
		if (_enabled != enabled) {
			_enabled = enabled;
			for (final IContent content : _contentList) {
				if (_enabled) {
					if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					} else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				} else {
					// Disabling unregisters every item and clears both sets, but leaves
					// _contentShown unchanged and does not notify the listener.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			// Re-enabling re-sorts every item by its current state, so a change missed while
			// disabled can still produce a show or hide call here.
			if (_enabled) {
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data) {
		// A dispatch from another thread is reposted to the UI thread, and _enabled is checked
		// only when it runs there. A dispatch queued before a disable is therefore dropped.
		if (!_threadUtils.isMainThread()) {
			_threadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onDispatch(data);
				}
			});
		} else if (_enabled) {
			final IContentLifecycle.ReadyState dataReadyState = data.getLifecycleDelegate().getReadyState();
			// Items are re-sorted in both directions, so content can fall back from ready to
			// pending and cause a hide.
			if (dataReadyState.ordinal() >= _readyStateOrdinal) {
				_readyContent.add(data);
				_pendingContent.remove(data);
			} else {
				_pendingContent.add(data);
				_readyContent.remove(data);
			}
			DpsLog.v(
                    DpsLogCategory.FOLIO_VIEW,
                    "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                    _key, dataReadyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(),
                    data instanceof IOverlayView?((IOverlayView) data).getData().id:null);
			updateContentShown();
		}
	}

	private void updateContentShown() {
		// onShowContent fires only when the pending set has just emptied, and onHideContent only
		// when it has just gained an item; repeated updates in the same state stay silent.
		if (_pendingContent.isEmpty()) {
			if (!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		} else if (_contentShown) {
			_contentShown = false;
			_listener.onHideContent(_key);
		}
	}
}
