package pl.evdedex.kuchnia.google.play.folioview.model;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.overlays.VideoOverlayTracker;
import pl.evdedex.kuchnia.google.play.content.overlays.CustomVideoView;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    /** The last known seekTime of the video view (used for restoring purposes when returning/entering related views. */
    private int _seekTime = 0;
    /** True iff the video overlay is currently playing (used for restoring purposes when returning/entering related views */
    private boolean _isPlaying = false;
    /** Is set when one video is finished playing and holds the content of the seek position. Otherwise, this is -1 */
    private int _finishedPlayingSeekTime = -1;

    /** Dispatches the video view passed to setSeekTime(). */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
    /** Dispatches the originator object passed to setPlaying(). */
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article owningArticle) {
        super(overlay, owningArticle);
        // Safe to use _signalFactory here only because the super constructor has already injected
        // it.
        _seekTimeChangedSignal = _signalFactory.createSignal();
        _isPlayingChangedSignal = _signalFactory.createSignal();
        // Injects this subclass's own members, which is a second injection after the base
        // constructor's.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(overlay, owningArticle);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * The lock guards only the write; the signal is sent after it is released, so listeners can
     * call getSeekTime without deadlock.
     */
    public void setSeekTime(int seekTime, CustomVideoView origin, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        if (dispatch == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(origin);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * The originator is dispatched as-is to listeners so they can recognise and ignore changes
     * they caused.
     */
    public void setPlaying(boolean playing, Object playbackInErrorStateOriginator, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }

        if (dispatch == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(playbackInErrorStateOriginator);
        }
    }

    /** Returns true iff this overlay is playing */
    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }

    }

    /**
     * Not locked, unlike seek time and playing state; -1 means no finished position.
     */
    public void setFinishedSeekTime(int seekTime) {
        _finishedPlayingSeekTime = seekTime;
    }

    /** Gets the seek time at which the video finished playing (iff video is finished). Returns -1 otherwise */
    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Call this method iff you don't want to remember the last seek position and playing status (e.g. restoring).
     */
    public void reset() {
        // Clears seek time and playing state together under one lock without dispatching signals;
        // the finished seek time is left unchanged.
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }

}
