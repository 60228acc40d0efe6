/*
 * Shows an audio overlay as a sequence of image frames picked from playback progress, and routes
 * taps and overlay actions to an audio playable that can be shared with other views. The
 * constructor picks the asset lists for the screen orientation, reuses a playable for the same
 * article and overlay or creates one, and wires a lifecycle delegate whose visibility callbacks
 * turn progress updates on and off. Each progress callback picks a frame index and queues one
 * background decode at a time. The decoded bitmap is handed over under _swapLock and swapped in on
 * the next onDraw. Three option slots (current, next, swap) rotate so that a retired bitmap can be
 * passed to the next decode.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.IPlayableContent;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.IOverlayActionTarget;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnDoubleTapListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.BitmapUtils;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;
import pl.evdedex.kuchnia.google.play.utils.UiUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/** A view that displays an audio overlay.  The play and pause assets are drawn as frames chosen
 * from the current playback progress, scaled to fit the view without distorting the image. */
public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent,
        IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Options whose inBitmap is the frame being drawn, with _currentAsset naming its source; both
     * are cleared when progress updates stop.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset                 _currentAsset = null;
    /**
     * A decode result waiting for onDraw, with _nextAsset naming the asset requested; while either
     * is non-null, new progress is held in _pendingProgressUpdate instead of starting another
     * decode.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset                 _nextAsset = null;
    /**
     * Options retired by the last swap in onDraw, passed to the next decode; the decode takes them
     * and nulls this field under the lock, so the two threads never hold them at once.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards the six slot fields, the pending update and the decode thread's check of
     * _progressUpdatesEnabled.
     */
    private final Object          _swapLock = new Object();
    /**
     * Destination rectangle reused on every draw rather than allocated each time.
     */
    private final Rect            _canvasRect = new Rect();
    /**
     * Only the latest progress that arrived during an outstanding decode; onDraw replays it after
     * the swap, so earlier throttled values are dropped.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;

    private final Article _article;
    private final AudioOverlay _overlay;
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Bytes for at most two decoded frames, reported only in the IN_VIEW and NEAR states.
     */
    private final int _memoryEstimate;
    private final ThreadUtils _threadUtils;
    private final pl.evdedex.kuchnia.google.play.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * May belong to the playback manager rather than to this view, when an existing playable is
     * reused.
     */
    private AudioPlayable _audioPlayable = null;
    /**
     * Makes enableProgressUpdates idempotent: repeated enable or disable calls do nothing.
     */
    private boolean _progressUpdatesEnabled = false;

    public AudioOverlayView(
            Context context,
            Article article,
            AudioOverlay audioOverlay,
            Orientation screenOrientation,
            OverlayBindingActionService overlayActionService,
            BackgroundExecutor executor,
            ActivityLifecycleService activityLifecycleService,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager playbackManager,
            pl.evdedex.kuchnia.google.play.image.BitmapFactory bitmapFactory,
            BitmapUtils bitmapUtils,
            SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = audioOverlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        // Uses the overlay's automation description as this view's accessibility content
        // description.
        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape are supported; any other orientation throws before playback
        // is set up.
        switch (screenOrientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + screenOrientation + " for overlay " + _overlay.id);
        }

        // Memory estimation is based on the first pause state asset, for at most two decoded bitmaps
        Dimension memoryEstimateAssetSize = _pauseAssets == null || _pauseAssets.isEmpty() ? null : _pauseAssets.get(0).size;
        // The estimate is 0 when the pause list is null or empty or its first asset has no size.
        // For example, five pause assets whose first is 100x100 give min(5, 2) times the estimate
        // for one 100x100 bitmap.
        _memoryEstimate = memoryEstimateAssetSize == null ? 0 : Math.min(_pauseAssets.size(), 2) *
                bitmapUtils.getEstimatedBitmapSizeInBytes(memoryEstimateAssetSize.width, memoryEstimateAssetSize.height);

        // If this is a background audio overlay and it is already playing attempt to reference the
        // existing audio overlay
        if (_overlay.continuePlayingInBackground) {
            // A background playable is reused only when both the article id and the overlay id
            // match; otherwise _audioPlayable stays null and a new one is made below.
            AudioPlayable audioPlayable = playbackManager.getBackgroundAudioPlayable();
            if (audioPlayable != null &&
                    audioPlayable.getArticle().getId().equals(article.getId()) &&
                    audioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = audioPlayable;
            }
        } else {
            // Overlays that do not keep playing in the background look at the current focus
            // content instead, which must be an AudioPlayable for the same article and overlay.
            IPlayableContent playableContent = playbackManager.getFocusContent();
            if (playableContent instanceof AudioPlayable) {
                AudioPlayable audioPlayable = (AudioPlayable)playableContent;
                if (audioPlayable.getArticle().getId().equals(article.getId()) &&
                        audioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                    _audioPlayable = audioPlayable;
                }
            }
        }

        // Create a new audio playable if one doesn't already exist
        if (_audioPlayable == null) {
            OverlayTracker tracker = new OverlayTracker(audioOverlay, article, OverlayType.AUDIO);
            // The frame count passed in is the number of pause assets, or 0 when there are none.
            _audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), tracker,
                    threadUtils, mediaUtils, playbackManager);
        }

        // Near and in-view callbacks turn frame updates on; far, outside and exit-far callbacks
        // turn them off and release the decoded bitmaps.
        _lifecycle = new OverlayLifecycleDelegate(this, overlayActionService, _overlay.autoStart,
                _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int lastFarEvent, WindowLocation location) {
                super.onNear(lastFarEvent, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int lastNearEvent, WindowLocation location) {
                super.onFar(lastNearEvent, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Stop and release playback unless the overlay keeps playing in the background
                if (!_overlay.continuePlayingInBackground) {
                    // Resets before releasing, so a foreground-only overlay stops playback when it
                    // loses focus.
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Auto start fires only when nothing has played yet, so an overlay that is
                // revisited after partial playback does not restart.
                if (_audioPlayable.getProgress() <= 0) {
                    // Start playback on the main thread
                    if (!_threadUtils.isMainThread()) {
                        // When called off the main thread, tracking and play are posted with no
                        // delay so that both run on the UI thread.
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public ReadyState getReadyState() {
                return ReadyState.FULL;
            }

            // The && short-circuits: while playing, the superclass is never asked and false is
            // returned, so playing audio never adds a visibility blocker.
            @Override
            public boolean addVisibilityBlocker(Object visibilityBlocker) {
                // No visibility blocker is added while the audio is playing
                return _audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING &&
                        super.addVisibilityBlocker(visibilityBlocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Consume the event only while in view
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }

                // Marks a manual start before toggling, so the lifecycle delegate knows the user
                // began playback.
                _lifecycle.manuallyStart();

                // Toggle playing
                IPlayable audioPlayDelegate = _audioPlayable.getPlayDelegate();
                // RESET and PAUSED start playback and PLAYING pauses; any other state throws
                // instead of being ignored.
                switch (audioPlayDelegate.getPlayState()) {
                    case RESET:
                    case PAUSED:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                        audioPlayDelegate.play();
                        break;
                    case PLAYING:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                        audioPlayDelegate.pause();
                        break;
                    default:
                        throw new IllegalStateException("Unhandled play state: " + audioPlayDelegate.getPlayState());
                }
                return true;
            }
        };
    }

    /**
     * Enabling removes this view as a visibility blocker and attaches the progress listener only
     * when at least one asset list has entries. Disabling adds the blocker, detaches the listener
     * and recycles the bitmaps held in the next, current and swap slots under the lock.
     */
    private void enableProgressUpdates(boolean enabled) {
        if (enabled) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);

                if ((_playAssets != null && _playAssets.size() > 0) ||
                        (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                _lifecycle.addVisibilityBlocker(this);
                _audioPlayable.setProgressListener(null);

                // The decode thread checks _progressUpdatesEnabled under this same lock, so a
                // decode that finishes after this point recycles its own result instead of
                // publishing it.
                synchronized (_swapLock) {
                    // Discard any decode results
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }

                    // Discard decoded asset
                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;

                    // Discard the swap bitmap
                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    /**
     * The remaining overrides hand the lifecycle, playback and tracking interfaces to callers,
     * mostly by delegating to the shared playable.
     */
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always returns false, so layer type changes requested through this method are declined.
        return false;
    }

    /**
     * Zero in every other state, because leaving NEAR disables updates and frees the decoded
     * bitmaps.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * The action runs on the UI thread, and done() is called there only after the playable has
     * executed it.
     */
    @Override
    public void executeAction(final OverlayAction action,
                              final ExecutionDelegate executionDelegate,
                              final OnEventOverlayBinding.Type triggeringEvent) {

        // Run on the main thread
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, executionDelegate, triggeringEvent);
                executionDelegate.done();
            }
        }, 0, false);
    }

    /**
     * Called with playback progress; it picks the frame for that moment and starts a decode unless
     * one is already outstanding.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int progress, int duration) {
            synchronized (_swapLock) {
                // A decode is queued or waiting to be drawn, so only the latest values are stored,
                // to be replayed from onDraw.
                if (_nextAsset != null || _nextOptions != null) {
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = progress;
                    _pendingProgressUpdate.maxProgress = duration;

                    return;
                }

                // Discard any pending updates
                _pendingProgressUpdate = null;

                // Pause assets are used while audio is playing and past position 0; play assets
                // are used when it is stopped or at the very start.
                List<Asset> assets = isPlaying && progress != 0 ? _pauseAssets : _playAssets;
                if (assets == null || assets.isEmpty()) {
                    return; // We can't do anything with this
                }
                // Example: progress 30000 of duration 120000 with 4 assets gives 0.25 and index 1.
                // Progress equal to duration gives index 4, which is clamped to 3. A duration of 0
                // or less always gives index 0.
                float percent = duration <= 0 ? 0 : (float)progress / (float)duration;
                int index = Math.max(0, Math.min((int)(percent * assets.size()), assets.size() - 1));

                Asset nextAsset = assets.get(index);
                // Skips the decode when the frame is already shown or already requested, so steady
                // progress within one frame causes no work.
                if (nextAsset != null && nextAsset != _nextAsset && nextAsset != _currentAsset) {
                    _nextAsset = nextAsset;
                    _executor.execute(_decodeRunnable);

                    DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, progress, duration, _nextAsset.uri);
                }
            }
        }
    };

    /**
     * Reads the requested asset and takes the swap options under the lock, decodes outside it,
     * then publishes the result or recycles it if updates were turned off meanwhile.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {

            Asset asset;
            BitmapFactory.Options options;
            synchronized (_swapLock) {
                // If the asset has gone null, this has been unfocused.  When it refocuses, a new
                // update will be issued
                asset = _nextAsset;
                if (asset == null) {
                    return;
                }

                // We will modify the swap options
                options = _swapOptions;
                _swapOptions = null;
            }
            // The returned options carry the decoded frame in inBitmap, which onDraw later draws
            // and rotates through the slots.
            BitmapFactory.Options swappedOutOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                    _lifecycle.getLifecycleState(), asset, options);

            synchronized (_swapLock) {
                // If we've gone inactive while decoding, discard any bitmaps
                if (!_progressUpdatesEnabled) {
                    if (swappedOutOptions.inBitmap != null) {
                        swappedOutOptions.inBitmap.recycle();
                    }

                    return;
                }

                // Otherwise, assign the next to swap in on the next onDraw
                _nextOptions = swappedOutOptions;
            }

            // Invalidates from the worker thread so onDraw runs on the UI thread and performs the
            // swap.
            UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
        }
    };

    /**
     * Swaps in a finished decode if there is one, replays any throttled progress, and draws the
     * current frame centred and scaled to fit.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;

        synchronized (_swapLock) {
            if (_nextOptions != null) {
                // Swap out the current for the next
                bitmap = _nextOptions.inBitmap;
                // The previously shown options become the swap slot, which the next decode
                // receives.
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                // There was an update that we throttled.  Re-issue the update
                if (_pendingProgressUpdate != null) {
                    // With the next slots now null, this replay is not throttled again and may
                    // queue the following frame's decode; re-entering _swapLock here is allowed
                    // because Java monitors are reentrant.
                    _progressListener.onProgress(
                            _pendingProgressUpdate.isPlaying,
                            _pendingProgressUpdate.currentProgress,
                            _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Render the current, if there is one
            if (bitmap != null && _progressUpdatesEnabled) {
                // Example: a 300x200 view with a 100x100 bitmap gives ratio min(3, 2) = 2 and a
                // 200x200 frame, so marginLeft is (300 - 200) / 2 = 50 and marginTop is 0. The
                // margins use integer division before rounding, so odd leftovers lose half a
                // pixel.
                float ratio = Math.min(
                        (float)getMeasuredWidth() / (float)bitmap.getWidth(),
                        (float)getMeasuredHeight() / (float)bitmap.getHeight());
                int overlayWidth = Math.round(bitmap.getWidth() * ratio);
                int overlayHeight = Math.round(bitmap.getHeight() * ratio);
                int marginLeft = Math.round((getMeasuredWidth() - overlayWidth) / 2);
                int marginTop = Math.round((getMeasuredHeight() - overlayHeight) / 2);
                _canvasRect.set(marginLeft, marginTop, marginLeft + overlayWidth, marginTop + overlayHeight);

                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    /**
     * Holds the arguments of one throttled onProgress call until onDraw replays them.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
