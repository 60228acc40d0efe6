/*
 * Shows one video overlay of an article page, either playing it inline in a CustomVideoView with
 * controls or, when the authored model turns off in-context play, handing playback to a fullscreen
 * activity. Two anonymous delegates connect it to the reader. The ContentPlayDelegate takes play,
 * pause, release and reset requests and posts the private methods of the same names to the UI
 * thread through ThreadUtils. The OverlayLifecycleDelegate turns visibility changes into prepare,
 * unload, auto-start and reset. State is shared with a VideoOverlayViewModel: the view follows its
 * seek and play signals only while prepared, and marks its own writes with _videoView as source so
 * that its handlers skip them.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.analytics.overlays.ITrackableOverlay;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.analytics.overlays.VideoOverlayTracker;
import pl.evdedex.kuchnia.google.play.content.IPlayableContent;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentPlayDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.IOverlayActionTarget;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.OverlayBindingActionService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.PauseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.StartOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.StopOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.folioview.controller.WindowLocation;
import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnDoubleTapListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.HasOnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.gesture.OnGestureListener;
import pl.evdedex.kuchnia.google.play.folioview.model.ContentViewModel;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.folioview.model.VideoOverlayViewModel;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent,
        CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener,
        CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView,
        IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    private final Article _article;

    /**
     * Holds the authored VideoOverlay (model) and also the live seek time, finished seek time and
     * playing flag, which other sources can change as well.
     */
    private final VideoOverlayViewModel _videoViewModel;

    /**
     * Selects which authored bounds initView uses.
     */
    private final Orientation _orientation;

    /**
     * The injected fields are filled in the constructor before the delegates are built, which
     * matters because _executor is passed to the lifecycle delegate.
     */
    @Inject
    FolioViewGestureDetector _gestureDetector;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Null unless the overlay plays in context, because initView looks it up only in that case;
     * the callbacks that use it without a check are registered on it only in that case.
     */
    private CustomVideoView _videoView = null;

    private CustomVideoControls _videoControls = null;

    /**
     * The frame around the video; initView hides it, playVideo shows it and reset hides it again.
     */
    private View _videoContainer = null;

    /**
     * True while the seek and play-state handlers are subscribed to the view model, so prepare and
     * unload never add or remove them twice.
     */
    private boolean _listeningToViewModel = false;

    /**
     * The delegate of a pending StartOverlayAction; it gets done only when playback finishes, and
     * it is cancelled by a new play, a reset, an error or another start action.
     */
    private ExecutionDelegate _currentExecutionDelegate = null;

    /**
     * Set by play and cleared by reset; before the first play a single tap starts playback instead
     * of toggling it, and onReady restores the model's seek time only while this flag is false.
     */
    private boolean _hasPlayedSinceLastReset = false;

    private final VideoOverlayTracker _tracker;

    private final ContentPlayDelegate _playDelegate;

    private final OverlayLifecycleDelegate _lifecycleDelegate;

    /**
     * True only while launchFullScreenActivity runs, so a release that happens during that call
     * skips trackVideoStop.
     */
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(final Context context, final Article article, final VideoOverlayViewModel videoViewModel,
            final Orientation orientation, final OverlayBindingActionService overlayBindingService,
            final ActivityLifecycleService lifecycleService, final SignalFactory signalFactory) {
        super(context);
        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;

        // Must come before initView and the lifecycle delegate, because the @Inject fields stay
        // null until it returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = _videoViewModel.getTracker();

        initView();

        // Uses the authored automation label as the content description when one is set.
        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override lets the base delegate update its play state first and schedules the
        // private method on the UI thread only when the base reports a change, so a repeated
        // request does nothing. The outer methods are called through VideoOverlayView.this because
        // the delegate's own methods of the same names shadow them.
        _playDelegate = new ContentPlayDelegate(this) {

            @Override
            public boolean play() {
                // An overlay that does not play in context always schedules play, even when the
                // base state did not change, so every request reaches play and opens the
                // fullscreen activity again.
                if (super.play() || _videoViewModel.model.playInContext == false) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public boolean pause() {
                if (super.pause()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public void release() {
                // Release returns nothing to check, so the view's release is always scheduled
                // after the base release.
                super.release();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public boolean changeVolume(final float targetVolume) {
                // Volume changes go to the base delegate only and never touch the player.
                return super.changeVolume(targetVolume);
            }
        };

        // Gets the authored autoStart flag and delay together with the injected _executor; the
        // overrides add video work to the visibility steps.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, overlayBindingService,
                videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, lifecycleService,
                signalFactory) {

            @Override
            public void onNear(final int screenWidth, final WindowLocation location) {
                super.onNear(screenWidth, location);

                // Both onNear and onInView call prepare; prepare returns early when it is already
                // subscribed.
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onInView() {
                super.onInView();

                _tracker.trackView();

                VideoOverlayView.this.prepare();
            }

            @Override
            public void onAutoStart() {
                // Does not call super. It records an automatic start and goes through the play
                // delegate, whose play still needs the IN_VIEW state.
                _tracker.trackStart(true);
                VideoOverlayView.this.getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                VideoOverlayView.this.unload();
            }

            @Override
            public void onUnfocus() {
                // Losing focus also rewinds the video through reset, while onExitFar only unloads.
                super.onUnfocus();

                _playDelegate.reset();
                VideoOverlayView.this.unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(final Object blocker) {
                // A playing video refuses a visibility blocker and returns false without passing
                // the blocker to the base.
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                }

                return super.addVisibilityBlocker(blocker);
            }
        };

        // Resumes a model that is already marked playing; the private play returns early unless
        // the lifecycle state is IN_VIEW when the UI-thread runnable runs.
        if (_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

    /**
     * Sizes the view to the bounds for the current orientation and inflates the layout. For
     * in-context video it also wires the player and the controls to this view's listeners and
     * handlers, which are field initializers and so already set when the constructor calls this.
     * Missing bounds log an error and return before inflating, which leaves every view field null.
     */
    private void initView() {
        final Rect bounds = _orientation == Orientation.PORTRAIT ? _videoViewModel.model.portraitBounds
                : _videoViewModel.model.landscapeBounds;

        if (bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));

        inflate(getContext(), R.layout.overlay_video, this);

        _videoControls = (CustomVideoControls) findViewById(R.id.video_controls);

        if (_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) findViewById(R.id.video_view);
            _videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            // Gives the player the same pixel size as the layout; for example, bounds from 0,0 to
            // 640,360 give a size of 640 by 360.
            _videoView.setSize(new Dimension(bounds.width(), bounds.height()));
            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = findViewById(R.id.video_frame_layout);
        // Both start hidden. playVideo shows the container, and in this class the controls become
        // visible only through the single-tap handler.
        _videoContainer.setVisibility(View.INVISIBLE);
        _videoControls.setVisibility(View.INVISIBLE);
    }

    /**
     * Subscribes once to the model's seek and play signals; an overlay that does not play in
     * context never subscribes, since it has no player to keep in step.
     */
    private void prepare() {
        if (!_videoViewModel.model.playInContext || _listeningToViewModel) {
            return;
        }
        _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        _listeningToViewModel = true;
    }

    /**
     * Closes the player on every call, even when nothing is subscribed, then unsubscribes only if
     * prepare had subscribed.
     */
    public void unload() {
        if (!_videoViewModel.model.playInContext) {
            return;
        }
        _videoView.close();
        if (!_listeningToViewModel) {
            return;
        }
        _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _listeningToViewModel = false;
    }

    @Override
    public View getView() {
        return this;
    }

    @SuppressWarnings("javadoc")
    @Override
    public boolean setLayerType(final int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        return 0;
    }

    /**
     * Runs on the UI thread through the play delegate and does nothing unless the state is
     * IN_VIEW. Otherwise it cancels any pending start action, marks the video as played and tells
     * the lifecycle delegate that playback was started by hand. Then it plays inline or hands off
     * to fullscreen.
     */
    private void play() {
        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }
        _tracker.trackStart(false);

        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _hasPlayedSinceLastReset = true;

        _lifecycleDelegate.manuallyStart();

        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }

    /**
     * The value is the state the controls ask for; only PLAYING and PAUSED are expected, and any
     * other value throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(final IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                // When the player sits at the recorded end position it rewinds to 0 first; for
                // example, a progress of 30000 with a finished seek time of 30000 restarts from
                // the beginning.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                    _videoView.seekTo(0, true);
                }
                _playDelegate.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void ignore) {
            launchFullScreenActivity();
        }
    };

    /**
     * Runs as the player creates its MediaPlayer and makes this overlay the media manager's
     * focused content.
     */
    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler =
            new Signal.Handler<CustomVideoView>() {

                @Override
                public void onDispatch(final CustomVideoView v) {
                    _mediaManager.setFocusContent(VideoOverlayView.this);
                }
            };

    /**
     * Applies seek changes that come from other sources to the player and the seek bar.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {

        @Override
        public void onDispatch(final CustomVideoView v) {
            if (v == _videoView) {
                // Ignore events created from our custom video view
                return;
            }

            // A seek to the finished position on an overlay that hides when finished resets it
            // instead of seeking.
            if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                    && _videoViewModel.model.hideWhenFinishedPlaying) {
                _playDelegate.reset();
            } else {
                final int seekTime = _videoViewModel.getSeekTime();
                _videoView.seekTo(seekTime, true);
                _videoControls.setSeekBarProgress(seekTime);
            }
        }
    };

    /**
     * Follows the model's playing flag by starting or pausing through the play delegate, unless
     * the change came from this view's player.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

        @Override
        public void onDispatch(final Object v) {
            if (v == _videoView) {
                // Ignore events created from our custom video view
                return;
            }

            if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                // Started playing.
                _playDelegate.play();
            } else {
                // Stopped playing.
                _playDelegate.pause();
            }
        }
    };

    /**
     * Hands playback to FullscreenVideoActivity. It decides whether the video should play there,
     * pauses the inline player, drops media focus, copies the playing flag and seek bar position
     * into the model, registers the model as the folio's fullscreen overlay and starts the
     * activity.
     */
    @SuppressWarnings("synthetic-access")
    private void launchFullScreenActivity() {
        final boolean currentlyPlaying = _videoViewModel.isPlaying();

        final boolean isPlaying;
        // Once the player is prepared its own state decides; before that the model's flag is used.
        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared()) {
                isPlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
            } else {
                isPlaying = currentlyPlaying;
            }

            // Pause the in-context video; the fullscreen player takes over.
            _videoView.pause();

        } else {
            // Without an inline player, the fullscreen player always starts in the playing state.
            isPlaying = true;
        }

        _launchingFullScreen = true;
        _mediaManager.setFocusContent(null);

        // Hand the current state over to the fullscreen player without notifying listeners.
        _videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
        // The source passed is _videoView, which is null for an overlay that does not play in
        // context.
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        final Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);

        // startActivity returns without waiting for the activity, so the flag covers only work
        // done within this call.
        _launchingFullScreen = false;
    }

    /**
     * Shows the frame and tracks a video start only when the player is past UNPREPARED; for an
     * unprepared player, onReady tracks the start once it is ready and playing.
     */
    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        _videoView.play();
    }

    /**
     * Clears the model's playing flag with dispatch so that other subscribers see the pause; this
     * view's own handlers skip it because the source is _videoView.
     */
    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    /**
     * Tracks a stop only for a player that was prepared and only outside a fullscreen handoff,
     * then unprepares the player.
     */
    private void release() {
        if (_videoViewModel.model.playInContext) {
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            _videoView.unprepare();
        }
    }

    /**
     * Cancels any pending start action and forgets that playback happened. For inline video it
     * tracks a stop, pauses, seeks to 0 and hides the controls and the frame before resetting the
     * model.
     */
    private void reset() {
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _hasPlayedSinceLastReset = false;
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());

            // Stop the video.
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }
        _videoViewModel.reset();
    }

    @Override
    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        // The end position becomes the model's finished seek time, which the toggle and seek
        // handlers compare against.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        // A StartOverlayAction's delegate completes only when playback reaches the end, before the
        // reset below, which would cancel it. Error, reset or a new play cancel it instead.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
        // An overlay that hides when finished is reset; otherwise it only pauses and stays at the
        // end.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * When the player becomes ready while already playing, this is where the start is tracked.
     */
    @Override
    public void onReady() {
        if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY
                && _videoView.isPlaying()) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        // Before any play since the last reset, it moves the player to the model's saved position
        // if the two differ; for example, a model at 12000 with the player at 0 seeks to 12000.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    /**
     * Work is posted to the view's queue, so it runs on the UI thread after this call returns.
     * Pause and stop complete their delegate at once, before the posted work runs. A start action
     * keeps its delegate until playback ends, and it is skipped while inline video already plays.
     * Other action types do nothing.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate,
            final OnEventOverlayBinding.Type type) {
        if (action instanceof StartOverlayAction) {
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
                // A newer start action replaces the pending one and cancels its delegate.
                if (_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                }
                _currentExecutionDelegate = delegate;
                post(new Runnable() {
                    @Override
                    public void run() {
                        _playDelegate.play();
                    }
                });
            }

        } else if (action instanceof PauseOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });
            delegate.done();
        } else if (action instanceof StopOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });
            delegate.done();
        }
    }

    /**
     * While a finger is down on visible controls their hide timer is paused, and it is turned back
     * on when the finger lifts; onDown always returns true and onUp false.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(final MotionEvent e) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onUp(final MotionEvent e) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            return false;
        }

        // When pausing is not allowed, an in-context auto-start video ignores taps by returning
        // false, and other combinations are logged as invalid and handled normally. After that,
        // the tap plays, toggles the controls or toggles play and pause.
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (!_videoViewModel.model.allowPause) {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // An overlay that does not play in context, or one that has not played since the last
            // reset, always plays on a tap.
            if (!_videoViewModel.model.playInContext || !_hasPlayedSinceLastReset) {
                _playDelegate.play();
                return true;
            }

            if (!_videoViewModel.model.allowPause) {
                if (!_videoViewModel.model.playInContext || !_videoViewModel.model.autoStart) {
                    DpsLog.w(DpsLogCategory.VIDEO,
                            "Video authoring is incorrect: video does not support allowPause == false");
                } else {
                    return false;
                }
            }

            if (_videoViewModel.model.showControlsByDefault) {
                // Each tap here records a manual start on the tracker, whether it shows or hides
                // the controls.
                _tracker.trackStart(false);

                final int visibility = _videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
                _videoControls.setVisibility(visibility);
                // The hide timer is turned on only when the tap makes the controls visible.
                if (_videoControls.getVisibility() == View.VISIBLE) {
                    _videoControls.setHideTimerEnabled(true);
                }
            } else {
                // Without default controls, the tap switches between pause and play based on the
                // player's actual state.
                if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                    _playDelegate.pause();
                } else {
                    _playDelegate.play();
                }
            }
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener object also handles double-tap callbacks, so its type implements
        // GestureDetector.OnDoubleTapListener as well.
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void onError(final MediaPlayer mp, final int what, final int extra) {
        // Logs the MediaPlayer error codes together with the overlay id.
        DpsLog.e(DpsLogCategory.VIDEO,
                "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
                what, extra, _videoViewModel.model.id);

        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        // Unsubscribes, closes the player and rewinds to 0 only when the delegate's pause reports
        // a change.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void onPlayStateChange(final Playing playing) {
        // Changes that come from the player are passed back through the play delegate, so that its
        // state and the model follow. Because the delegate schedules work only when its state
        // changes, a change it already knows about does not play or pause the player again.
        if (!_videoViewModel.model.playInContext) {
            return;
        }

        if (playing == Playing.NO) {
            _playDelegate.pause();
            _tracker.trackVideoPause(_videoView.getProgress());
        } else {
            _playDelegate.play();
            _tracker.trackVideoResume(_videoView.getProgress());
        }
    }

    @Override
    @SuppressLint("NewApi")
    // We check SDK again below.
    public void onWindowSystemUiVisibilityChanged(final int visible) {

        // The delayed repaint below runs only on API level 16; every other version returns at
        // once.
        if (Build.VERSION.SDK_INT != 16) {
            return;
        }

        // Only a playing inline player needs the repaint, and a null player means the overlay does
        // not play in context.
        if (_videoView == null || !_videoView.isPlaying()) {
            return;
        }

        // When the system UI goes fullscreen, schedule a delayed repaint so the
        // video does not stay frozen.
        if ((visible & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // Waits 400 ms before invalidating, and the runnable reads _videoView at the moment it
            // runs.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                    _videoView.invalidate();
                }
            }, 400);
        }
    }
}
