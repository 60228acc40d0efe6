/*
 * Builds its bar in code and drives nothing directly: the play and fullscreen buttons only
 * dispatch signals that the owner must act on, while a drag on the seek bar seeks the video view
 * itself. The video view pushes progress and play state through two listeners that are attached in
 * setCustomVideoView, so no updates appear until that method is called. All timer work goes
 * through a main-looper handler, so hiding always happens on the UI thread.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

/**
 * The control bar of a video: play/pause, a seek bar with the time, and a button to enter or leave
 * full screen. It follows its video view's progress and play state, asks for play or pause through
 * its toggle signal (with the state wanted next), and can hide itself a few seconds after it was
 * last shown.
 */
public class CustomVideoControls extends RelativeLayout {

    public enum FullscreenState {
        YES,
        NO
    }

    private static final int HIDE_DELAY_MS = 3000;

    /**
     * Filled by the graph injection in the constructor, which must run before the two signals are
     * created from it.
     */
    @Inject SignalFactory _signalFactory;

    /**
     * Null until setCustomVideoView is called; every use below checks for null.
     */
    protected CustomVideoView _videoView;

    private final ImageButton _playPauseButton;
    private final SeekBar _seekBar;
    private final TextView _timeView;
    private final Button _fullscreenButton;
    /**
     * Bound to the main looper, so the hide runnable runs on the UI thread whichever thread posts
     * it.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    /**
     * Off by default, so the controls stay visible until setHideTimerEnabled(true) is called.
     */
    private boolean _hideTimerEnabled = false;

    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    private final CustomVideoView.OnProgressListener _progressListener = new CustomVideoView.OnProgressListener() {
        @Override
        public void onProgress(int milliseconds) {
            setSeekBarProgress(milliseconds);
        }
    };

    private final CustomVideoView.OnPlayStateChangeListener _playStateListener = new CustomVideoView.OnPlayStateChangeListener() {
        @Override
        public void onPlayStateChange(Playing playing) {
            showPlaying(playing == Playing.YES);
        }
    };

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();
        // 0x99000000 is black with alpha 0x99, which is 153 of 255, or about 60% opaque.
        setBackgroundColor(0x99000000);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        _playPauseButton = new ImageButton(context);
        _playPauseButton.setImageResource(R.drawable.play);
        _playPauseButton.setContentDescription(context.getString(R.string.video_play_pause));
        _seekBar = new SeekBar(context);
        _timeView = new TextView(context);
        _timeView.setTextColor(0xFFFFFFFF);
        _fullscreenButton = new Button(context);
        bar.addView(_playPauseButton);
        // A width of 0 with weight 1 lets the seek bar take whatever width the other three views
        // leave.
        bar.addView(_seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(_timeView);
        bar.addView(_fullscreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Gives the button its first label; the controls start in the non-fullscreen state.
        setFullscreenState(FullscreenState.NO);

        _playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no video view attached, this counts as not playing, so a click asks for
                // PLAYING.
                boolean playing = _videoView != null && _videoView.isPlaying();
                // The value is the state wanted next: a playing video asks for PAUSED and a
                // stopped one for PLAYING. The owner must apply it.
                _togglePlayClickedSignal.dispatch(playing ? IPlayable.PlayState.PAUSED : IPlayable.PlayState.PLAYING);
                restartHideTimer();
            }
        });
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _fullscreenClickedSignal.dispatch(null);
            }
        });
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTime(progress);
                // Only drags by the user seek; without the fromUser check, every progress update
                // coming from the video would be sent back to it as a seek.
                if (fromUser && _videoView != null) {
                    _videoView.seekTo(progress, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Holding the thumb cancels any pending hide so the bar stays up during a drag;
                // onStopTrackingTouch then restarts the countdown.
                _handler.removeCallbacks(_hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                restartHideTimer();
            }
        });
    }

    /**
     * The video these controls drive; the previous one is let go.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        // Detaching the old video's listeners first stops a replaced video from still driving
        // these controls.
        if (_videoView != null) {
            _videoView.removeOnProgressListener(_progressListener);
            _videoView.removeOnPlayStateChangeListener(_playStateListener);
        }
        _videoView = videoView;
        if (_videoView != null) {
            _videoView.addOnProgressListener(_progressListener);
            _videoView.addOnPlayStateChangeListener(_playStateListener);
            // Shows the new video's current state at once instead of waiting for its next
            // callback.
            showPlaying(_videoView.isPlaying());
            setSeekBarProgress(_videoView.getProgress());
        }
    }

    public Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    public Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    public void setSeekBarProgress(int milliseconds) {
        // The max changes only once the duration is known to be above 0. Before that the bar keeps
        // its old max, so progress is clamped: with the default max of 100, 5000 ms fills the bar
        // while the text reads 0:05.
        if (_videoView != null && _videoView.getDuration() > 0) {
            _seekBar.setMax(_videoView.getDuration());
        }
        _seekBar.setProgress(milliseconds);
        showTime(milliseconds);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setFullscreenState(FullscreenState state) {
        _fullscreenButton.setText(getContext().getString(state == FullscreenState.YES ? R.string.video_exit_fullscreen : R.string.video_fullscreen));
    }

    /**
     * While enabled, the controls hide a few seconds after they were last shown or used.
     */
    public void setHideTimerEnabled(boolean enabled) {
        _hideTimerEnabled = enabled;
        // Enabling starts the countdown at once. Disabling cancels a pending hide, but it does not
        // make hidden controls visible again.
        if (enabled) {
            restartHideTimer();
        } else {
            _handler.removeCallbacks(_hideRunnable);
        }
    }

    private void restartHideTimer() {
        // Removing first means repeated calls never stack up several hides; only the latest 3 s
        // countdown remains.
        _handler.removeCallbacks(_hideRunnable);
        // A hidden bar schedules nothing. After it is shown again, the countdown restarts only
        // through a play click, a drag release or setHideTimerEnabled.
        if (_hideTimerEnabled && getVisibility() == VISIBLE) {
            _handler.postDelayed(_hideRunnable, HIDE_DELAY_MS);
        }
    }

    private void showPlaying(boolean playing) {
        _playPauseButton.setImageResource(playing ? R.drawable.pause : R.drawable.play);
    }

    private void showTime(int milliseconds) {
        // Integer division drops the fraction: 125400 ms gives 125 s, which shows as 2:05. Minutes
        // are never folded into hours, and Locale.US keeps the digits ASCII.
        int seconds = milliseconds / 1000;
        _timeView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }
}
