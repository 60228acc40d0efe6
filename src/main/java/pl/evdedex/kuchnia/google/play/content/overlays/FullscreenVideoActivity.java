/*
 * Plays one video overlay full screen, taking its state from the FolioViewModel's fullscreen video
 * overlay view model. onCreate wires a CustomVideoView and FullscreenCustomVideoControls to that
 * view model, and onReady restores the seek position and may start playback. onPause stores
 * position and play state without dispatching, so onDestroy can publish them with
 * DispatchChange.YES when the activity finishes. Play-state changes from other senders that stop
 * playback close the activity, while a VideoOverlayTracker receives start, resume, pause and stop
 * events throughout.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.analytics.overlays.VideoOverlayTracker;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.folioview.model.ContentViewModel;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.folioview.model.VideoOverlayViewModel;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.DpsActivity;

public class FullscreenVideoActivity extends DpsActivity
        implements CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener
{
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioViewModel _folioViewModel;

    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    private VideoOverlayViewModel _videoViewModel;
    /**
     * True until the first onReady; lets a video that does not play in context start automatically
     * only on its first ready.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set in each onResume and cleared when playback starts, either automatically in onReady or by
     * the first play press, so the play handler sends trackVideoStart at most once per resume.
     */
    private boolean _needsAnalyticsStartEvent = false;
    private VideoOverlayTracker _tracker;
    private final boolean _immersiveModeEnabled;

    public FullscreenVideoActivity()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Must follow the inject call, which is what sets _deviceUtils; the value is read once and
        // kept for the activity's lifetime.
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // Without this overlay the activity has nothing to play, so creation fails with an
        // exception.
        if (_videoViewModel == null)
            throw new IllegalStateException("View model did not contain the video overlay");

        _tracker = _videoViewModel.getTracker();
        // Removed again in onDestroy; while registered, the handler can close this activity.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        final VideoOverlay overlay = _videoViewModel.model;

        // Initialize View
        setContentView(R.layout.fullscreen_video_activity);

        _videoView = (CustomVideoView)findViewById(R.id.custom_videoview_fullscreen);
        _videoView.setDataUri(overlay.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the video toggles the controls only when the overlay allows pausing.
                if (_videoViewModel.model.allowPause)
                    toggleControlVisibility();
            }
        });

        _videoControls = (FullscreenCustomVideoControls)findViewById(R.id.custom_video_controls_fullscreen);
        _videoControls.setCustomVideoView(_videoView);
        // Controls start hidden and in the fullscreen state; their fullscreen button then closes
        // the activity through _fullscreenButtonClickedHandler.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A stored seek time equal to the recorded finish time means the last playback ran to its
        // end, so the view model is reset instead of resuming at that end point.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
            _videoViewModel.reset();
    }

    // CustomVideoView.OnReadyListener
    @Override
    public void onReady()
    {
        adjustVideoControlsPositionInImmersiveMode();

        int seekTime = _videoViewModel.getSeekTime();
        // Restores the position held by the view model, which onPause saves across pauses and
        // rotations, and keeps the seek bar in step.
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Plays when the view model says it was playing, or on the first ready of a video that
        // does not play in context. Example: playInContext false, not playing, first ready, so it
        // starts and reports trackVideoStart; after a plain pause and a later ready, the same
        // video stays paused until the user presses play.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
        {
            _needsAnalyticsStartEvent = false;

            if (!_videoViewModel.model.playInContext)
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            else
                _tracker.trackVideoResume(_videoView.getProgress());

            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        adjustVideoControlsPositionInImmersiveMode();
    }

    /*
     * CustomVideoView.OnFinishedListener implementation
     */

    @Override
    public void onFinishedPlaying()
    {
        _tracker.trackVideoStop(_videoView.getProgress());
        // Records where playback ended before the reset, so onCreate can recognise a completed
        // video next time.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    /*
     * Essential Lifecycle Management
     */

    @Override
    protected void onPause()
    {
        super.onPause();

        // Preserve
        if (_videoView.isPrepared())
        {
            // Position and play state are stored with DispatchChange.NO so no listener hears them
            // yet; onDestroy publishes them when the activity finishes.
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

            // If the activity is only being paused, store the video as not playing.
            // If it is changing configurations or finishing,
            // keep the current play state in the view model.
            if (!isChangingConfigurations() && !isFinishing())
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            else
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
        }

        // Playback is paused and the player unprepared on every pause; onResume prepares it again.
        if (_videoView.getState() == CustomVideoView.State.PLAYING)
        {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }
        _videoView.unprepare();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (isFinishing())
        {
            // Re-sets the stored values with DispatchChange.YES so listeners receive the final
            // play state and position saved in onPause.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

            // In-context videos report no stop here.
            if (!_videoViewModel.model.playInContext)
                _tracker.trackVideoStop(_videoView.getProgress());
        }

        _videoView.close();
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0);
    }

    // Called when the activity is already running
    @Override
    protected void onNewIntent(Intent intent)
    {
        // A new intent rebuilds the activity, which reads the overlay from the view model again.
        recreate();
    }

    /*
     * CustomVideoView.OnErrorListener implementation
     */

    @Override
    public void onError(MediaPlayer mp, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // Errors end the activity the same way as completed playback, including the stop event and
        // the view model reset.
        onFinishedPlaying();
    }

    /*
     * User Events
     */

    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent)
    {
        boolean returnValue = super.dispatchTouchEvent(motionEvent);

        // While the controls are visible, a finger held on the screen disables their auto-hide
        // timer and lifting it enables the timer again.
        if (_videoControls.getVisibility() == View.VISIBLE)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                _videoControls.setHideTimerEnabled(false);
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                _videoControls.setHideTimerEnabled(true);
        }

        return returnValue;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only real backgrounding reports a stop here; configuration changes keep the playing
        // state and finishing is handled in onDestroy.
        if (!isChangingConfigurations() && !isFinishing())
            _tracker.trackVideoStop(_videoView.getProgress());
    }

    /*
     * Private methods
     */

    private void toggleControlVisibility()
    {
        // Each tap on the video reports trackStart(false) before showing or hiding the controls.
        _tracker.trackStart(false);
        if (_videoControls.getVisibility() == View.VISIBLE)
        {
            // Hide controls
            _videoControls.setHideTimerEnabled(false);
            // The hide timer is turned off before hiding and on after showing, so it only runs
            // while the controls are visible.
            _videoControls.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Show controls
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    @SuppressLint("NewApi")
    private void adjustVideoControlsPositionInImmersiveMode()
    {
        // Places the controls above the soft navigation bar using the real display height, which
        // includes the bar. Example: a real height of 1920, controls 120 tall and a bar of 144
        // give topMargin 1920 - 120 - 144 = 1656.
        if (_immersiveModeEnabled)
        {
            Point realScreenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(realScreenSize);

            // Position the video controls in immersive mode
            PlaceAtBottom: {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
                params.topMargin = realScreenSize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
                _videoControls.setLayoutParams(params);
            }
        }
    }

    /*
     * Signal Handlers
     */

    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void point)
        {
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
    {
        @Override
        public void onDispatch(Object sender)
        {
            // Changes this activity makes itself pass _videoView as the sender and are ignored.
            if (sender == _videoView)
                return;

            // Any other sender that stops playback closes the player and the activity.
            if (!_videoViewModel.isPlaying())
            {
                // Stop the video and finish the activity
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
    {
        @Override
        public void onDispatch(IPlayable.PlayState nextState)
        {
            // Every play press reports a resume; the first one after onResume, when onReady did
            // not start playback, also reports trackStart and trackVideoStart.
            if (nextState == IPlayable.PlayState.PLAYING)
            {
                if (_needsAnalyticsStartEvent)
                {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            }
            else if (nextState == IPlayable.PlayState.PAUSED)
            {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            }
            else
            {
                // Only PLAYING and PAUSED are expected from the controls.
                throw new IllegalArgumentException("Unexpected play state: " + nextState);
            }
        }
    };
}
