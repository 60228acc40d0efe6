package pl.evdedex.kuchnia.google.play.content.delegates;

import pl.evdedex.kuchnia.google.play.content.HtmlAssetView;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * Loads the HTML asset when NEAR or IN_VIEW and unloads it on OUTSIDE or EXIT_FAR, each through
 * the view's message queue.
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
	private final HtmlAssetView _htmlAssetView;
	private final Object _loadContentLock = new Object();

	// Load and unload are posted to the view's message queue; only the latest
	// posted operation is kept so that the view ends in the expected state.

	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_htmlAssetView.loadContent();
		};
	};

	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_htmlAssetView.unloadContent();
		};
	};

	HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
			LoadPriority.ContentType contentType, SignalFactory signalFactory) {
		super(htmlAssetView, contentType, signalFactory);

		_htmlAssetView = htmlAssetView;
	}

	@Override
	public void onInView() {
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		loadContent();
	}

	@Override
	public void onNear(int location, WindowLocation windowLocation) {
		super.onNear(location, windowLocation);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		loadContent();
	}

	@Override
	public void onOutside() {
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		unloadContent();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
		// Still FAR or closer: keep the page but reload it next time; at OUTSIDE or EXIT_FAR it is
		// unloaded instead.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			_htmlAssetView.forceNextReload();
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
			// Removing both runnables first means the queue never holds a stale load after an
			// unload, or the reverse.
			removeSupercededCallbacks();
			_htmlAssetView.post(postRunnable);
		}
	}

	// only one (load/unload) operation can be scheduled at a time
	// older loadContent() unloadContent() operation is not relevant anymore
	private void removeSupercededCallbacks() {
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
