/*
 * Wraps one audio overlay of an article in a MediaPlayer-backed playable whose controls go through
 * a ContentPlayDelegate subclass. play() creates the player on first use and prepares it
 * asynchronously; onPrepared then seeks to the saved position and starts playback only if the
 * delegate is still in the PLAYING state. Completion, a stop action or a permanent loss of audio
 * focus tear the player down with reset followed by release. An optional ProgressListener is fed
 * by a runnable that reposts itself on the UI thread while audio plays. The delegate, the player
 * callbacks and that runnable all share the position, duration and prepared flag.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.overlays.OverlayTracker;
import pl.evdedex.kuchnia.google.play.content.IPlayableContent;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.delegates.ContentPlayDelegate;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.binding.IOverlayActionTarget;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.PauseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.StartOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.StopOverlayAction;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.CalledFromWrongThreadException;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class AudioPlayable implements
        OnAudioFocusChangeListener,
        OnCompletionListener,
        OnErrorListener,
        OnPreparedListener,
        IPlayableContent,
        IOverlayActionTarget {

    private final AudioOverlay _audioOverlay;
    private final Article _article;
    /**
     * Used only in onPrepared to shorten the progress interval; zero or a negative value keeps the
     * default.
     */
    private final int _pauseAssetCount;

    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;

    /**
     * Null until the first play and again after reset or release; the callbacks compare against it
     * so events from a discarded player are ignored.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known playback position from MediaPlayer.getCurrentPosition, in milliseconds; release
     * keeps it so the next prepare seeks back to it, and reset sets it to 0.
     */
    private int _seekProgress = 0;
    /**
     * Stays 0 until the first onPrepared reads the real duration.
     */
    private int _duration = 0;
    /**
     * Set only when a focus request is granted, so abandonFocus gives focus back at most once per
     * grant.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * True from onPrepared until reset or release, and guards the player calls that need a
     * prepared player.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay in milliseconds between progress reports while playing; onPrepared may lower it.
     */
    private int _progressUpdateInterval = 314;

    /**
     * Sends one progress report and reposts itself only while the player is playing, so polling
     * ends by itself once playback stops.
     */
    private final Runnable _progressRunnable = new Runnable() {
        @SuppressWarnings("IfMayBeConditional")
        @Override
        public void run() {
            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    boolean isPlaying = false;
                    // If the player is in an illegal state, isPlaying stays false and the previous
                    // position is reported, so no repost is scheduled.
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {

                    }
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                    if (isPlaying) {
                        _threadUtils.postOnUiThread(this, _progressUpdateInterval, true);
                    }
                } else {
                    // Before preparation finishes or after release, the listener gets a stopped
                    // report with the stored position.
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }
            // Runs even when no listener is set, so every pass that finds no playing player
            // records a stop with the tracker.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                _tracker.trackStop();
            }
        }
    };

    /**
     * Implementations are called from the runnable posted on the UI thread and directly from reset
     * and release.
     */
    public interface ProgressListener {
        /**
         * Callback invoked by the AudioPlayable to report its current playback state and position
         *
         * @param isPlaying Whether or not the current instance is playing
         * @param progress  The current position of the media being player
         * @param duration  The duration of the media being played
         */
        public void onProgress(boolean isPlaying, int progress, int duration);
    }

    /**
     * Each override works on the player only when the base delegate accepts the call, which it
     * signals by returning true.
     */
    private final IPlayable _playDelegate = new ContentPlayDelegate(this) {

        @Override
        public boolean play() {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call play() on main thread");
            }

            if (super.play()) {
                _tracker.trackStart(false);
                // Three cases: with no player yet, create and prepare one; with a prepared player,
                // start it if it is idle; while a player is still preparing, do nothing, because
                // onPrepared starts it when the state is PLAYING.
                if (_mediaPlayer == null) {
                    try {
                        // There is no player yet, so the data source has to be set
                        // before the audio can be prepared for playback
                        DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                        // Registers this playable with the manager before preparing, either as the
                        // background audio or as the content that has focus.
                        if (_audioOverlay.continuePlayingInBackground) {
                            _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                        } else {
                            _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                        }

                        _mediaPlayer = _mediaUtils.getMediaPlayer();
                        _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                        _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                        _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                        _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // Returns at once; playback begins in onPrepared.
                        _mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                        reset();
                        release();
                    }
                } else if (_isMediaPlayerPrepared) {
                    // The audio player has already been prepared and we are merely restarting the playback
                    if (!_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean pause() {
            // Pause also reports a stop to the tracker even when no player exists.
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call pause() on main thread");
            }

            if (super.pause()) {
                if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                    _mediaPlayer.pause();
                }
                _tracker.trackStop();
                return true;
            }
            return false;
        }

        // Frees the player but keeps the position, so a later play prepares a new player and
        // resumes where this one stopped.
        @Override
        public void release() {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call release() on main thread");
            }
            super.release();
            if (_mediaPlayer != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
                if (_progressListener != null) {
                    // The listener is told about the stopped state before the position is
                    // refreshed, so it receives the previously stored position.
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
                _seekProgress = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.release();
                _mediaPlayer = null;
                _isMediaPlayerPrepared = false;

                // Abandoning focus only after the player is freed means a focus callback can no
                // longer reach a live player.
                abandonFocus();
            }
        }

        @Override
        public boolean reset() {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call reset() on main thread");
            }
            _seekProgress = 0;
            if (_progressListener != null) {
                _progressListener.onProgress(false, _seekProgress, _duration);
            }
            if (super.reset()) {
                DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                // Unlike release, this does not read the position first, so the next play starts
                // from 0.
                if (_mediaPlayer != null) {
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;

                    abandonFocus();
                }
                return true;
            }
            return false;
        }

        // Has no main-thread check; before preparation the volume reaches the player in onPrepared
        // through getVolume.
        @Override
        public boolean changeVolume(float volume) {
            if (super.changeVolume(volume)) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    _mediaPlayer.setVolume(volume, volume);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * The AudioManager is fetched once here and reused for every focus request.
     */
    public AudioPlayable(@Nonnull Article article, @Nonnull AudioOverlay audioOverlay, int pauseAssetCount, @Nonnull OverlayTracker tracker, @Nonnull ThreadUtils threadUtils, @Nonnull MediaUtils mediaUtils, @Nonnull MediaPlaybackManager mediaPlaybackManager) {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;

        _article = article;
        _audioOverlay = audioOverlay;
    }

    /**
     * Posting with a delay of 0 gives a new listener the current state at once; passing null does
     * not cancel a post, but the runnable then skips reporting.
     */
    public void setProgressListener(@Nullable ProgressListener listener) {
        _progressListener = listener;
        if (_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    @Nonnull
    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    @Nonnull
    public Article getArticle() {
        return _article;
    }

    /**
     * Callers must already have a prepared, non-null player. If focus is granted, playback starts
     * and progress polling restarts; if it is denied, the delegate pauses, which records a stop.
     */
    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;

            _mediaPlayer.start();
            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            _playDelegate.pause();
        }
    }

    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Uses the article title, or the overlay id when the title is blank, and trims it, so "  Soup
     * " becomes "Soup".
     */
    public String getDisplayTitle() {
        String title = _article.getTitle();
        if (title == null || title.trim().isEmpty()) {
            title = _audioOverlay.id;
        }
        return title.trim();
    }

    /**
     * Uses the folio number, falls back to the magazine title, and returns an empty string when
     * neither exists; the result is trimmed and never null.
     */
    public String getDisplaySubtext() {
        String subtext = null;
        Folio folio = _article.getFolio();
        if (folio != null) {
            subtext = folio.getFolioNumber();
            if (subtext == null || subtext.trim().isEmpty()) {
                subtext = folio.getMagazineTitle();
            }
        }
        if (subtext == null) {
            subtext = "";
        }
        return subtext.trim();
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            // Reset already frees the player and zeroes the position, so the release that follows
            // only runs the base delegate's release.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a prepared event from any player other than the current one, for example a
        // player released before it finished preparing.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();
            if (_duration > 0 && _pauseAssetCount > 0) {
                // Example: a duration of 4000 ms with 20 pause assets gives 4000/20/2 = 100, so
                // the interval drops to 100; a duration of 60000 ms with 10 assets gives 3000, so
                // 314 stays.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }
            // Resumes from the position kept by release, or from 0 after reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
            // If pause was called while the player was preparing, the player stays prepared but
            // idle until the next play.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback that runs to the end zeroes the position and frees the player, so the next play
        // starts over.
        if (mp != null && _mediaPlayer == mp) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion next, which resets and releases this
        // playable.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus gain restores full volume, a permanent loss pauses and releases the player while
        // keeping its position, a transient loss only pauses, and a duckable loss lowers the
        // volume to 0.2.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;

            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }

}
