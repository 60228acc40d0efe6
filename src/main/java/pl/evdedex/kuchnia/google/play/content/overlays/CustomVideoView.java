package pl.evdedex.kuchnia.google.play.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;

/**
 * This class encapsulates a TextureView and a MediaPlayer and performs tasks such as synchronization between
 * view size and video size.
 */

public class CustomVideoView extends ViewGroup
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener
{
	public interface OnReadyListener
	{
		void onReady();
	}

	public interface OnFinishedListener
	{
		void onFinishedPlaying();
	}

	public interface OnErrorListener
	{
		void onError(MediaPlayer mediaPlayer, int failure, int extra);
	}

	public interface OnProgressListener
	{
		void onProgress(int milliseconds);
	}

	public interface OnPlayStateChangeListener
	{
		enum Playing { YES, NO }
		void onPlayStateChange(Playing playing);
	}

	/**
	 * UNPREPARED means no player exists. PREPARING means a player is being created or
	 * prepareAsync() is pending. isPrepared() is true only for READY and PLAYING. Play-state
	 * listeners fire only on transitions into or out of PLAYING.
	 */
	public enum State { UNPREPARED, PREPARING, READY, PLAYING }


	private MediaPlayer _mediaPlayer = null;
	private TextureView _textureView = null;
	private Uri _dataUri = null;
	private Dimension _size = null;
	private State _state = null;
	/**
	 * Holds the last known position while no prepared player exists. onPrepared() seeks to it, so
	 * a position set while unprepared is restored.
	 */
	private int _seekProgress = 0;
	/**
	 * A play request made before preparation finishes. onPrepared() consumes it, pause() clears
	 * it, and isPlaying() reports it as playing.
	 */
	private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
	private Dimension _videoDimensions = null;
	private int _videoDuration = 0;
	private boolean _shouldRequestAudioFocus;

	private Bitmap _screenshot = null; // The screenshot is used to compensate for TextureView quirks on some devices.
	private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

	private Runnable _progressUpdate = new Runnable() {
		@Override
		public void run() {
			sendProgressUpdate();
		}
	};

	private boolean _hasDeviceAudioFocus = false;
	/**
	 * A duck lowers the volume to 0.2 and AUDIOFOCUS_GAIN restores 1.0. Any loss goes through
	 * pause(), which also abandons focus.
	 */
	private AudioManager.OnAudioFocusChangeListener  _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
					if (_mediaPlayer != null) {
						_mediaPlayer.setVolume(1.0f, 1.0f);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
					pause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
					pause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
					if (_mediaPlayer != null) {
						_mediaPlayer.setVolume(0.2f, 0.2f);
					}
					break;
				default:
					DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
			}
		}
	};

	@Inject
	SignalFactory _signalFactory;
	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

	@Inject
	MediaUtils _mediaUtils;
	private final AudioManager _audioManager;

	private final List<OnReadyListener> _readyListeners;
	private final List<OnFinishedListener> _finishedListeners;
	private final List<OnProgressListener> _progressListeners;
	private final List<OnErrorListener> _errorListeners;
	private final List<OnPlayStateChangeListener> _playStateChangeListeners;


	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Must run before the next two lines, which read the injected fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_creatingMediaPlayerSignal = _signalFactory.createSignal();
		_audioManager = _mediaUtils.getAudioManager();

		// Called before the listener lists exist. This is safe only because neither the old state
		// (null) nor UNPREPARED is PLAYING, so no listener is notified.
		setState(State.UNPREPARED);
		// Keeps _dataUri non-null for logging until setDataUri() is called.
		_dataUri = Uri.parse("");
		_size = Dimension.NULL;

		_readyListeners = new ArrayList<>();
		_finishedListeners = new ArrayList<>();
		_progressListeners = new ArrayList<>();
		_errorListeners = new ArrayList<>();
		_playStateChangeListeners = new ArrayList<>();

		setSoundEffectsEnabled(false);
	}


	/**
	 * Creates and initializes the TextureView and the MediaPlayer.
	 */
	public void prepare() {
		// Only UNPREPARED starts a new preparation. Repeat calls while PREPARING or prepared do
		// nothing.
		if(_state == State.UNPREPARED) {
			setState(State.PREPARING);
			
			// The first call only adds the view. The player is created later, in
			// onSurfaceTextureAvailable().
			if(_textureView == null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
				_textureView = new TextureView(getContext());
				_textureView.setLayoutParams(params);
				_textureView.setSurfaceTextureListener(this);
				_textureView.setScaleX(1.00001f);
	
				addView(_textureView);
			}
			else {
				// If the surface texture is not available yet, createMediaPlayer() does nothing
				// and the state stays PREPARING.
				createMediaPlayer(_textureView.getSurfaceTexture());
			}
		}
		//End if
	}
	//End prepare()


	/**
	 * Releases the MediaPlayer, keeping the current progress and a snapshot of the last frame.
	 */
	public void unprepare() {

		// Must run before release() so _seekProgress captures the player's position, which
		// getProgress() returns afterwards.
		updateProgress();
		

		if(_mediaPlayer != null) {

			// The last frame is captured before release() and drawn by dispatchDraw() while
			// unprepared. A failure only costs that frame.
			if(Build.VERSION.SDK_INT > 17 && _textureView.isAvailable()) {

				try {
					_screenshot = _textureView.getBitmap();
				}
				catch (Throwable t) {
					DpsLog.e(DpsLogCategory.VIDEO,t, "Failed to generate a video snapshot. This may result in a black screen.");
				}
			}

			if(_state == State.PLAYING) {
				pause();
			}
			//End if

			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		//End if
		
		setState(State.UNPREPARED);
	}
	//End unprepare()
	
	public void close() {
		if(_mediaPlayer != null) {
			if(_state != State.UNPREPARED) {
				_mediaPlayer.release();
			}
			
			_mediaPlayer = null;
		}
		//End if
		
		if(_screenshot != null) {
			_screenshot.recycle();
			_screenshot = null;
		}
		//End if
		
		if(_textureView != null) {
			_textureView.setKeepScreenOn(false);
			removeView(_textureView);
			_textureView = null;
		}
		//End if
		
		setState(State.UNPREPARED);
	}
	//End close()


	/**
	 * Starts or resumes video playback. 
	 * When unprepared, this call will prepare the MediaPlayer and, if prepared, it will start the playback. 
	 * If the MediaPlayer is playing, it will have no effect.
	 */
	public void play() {
		// The request is remembered in every unprepared case. If already PREPARING, onPrepared()
		// will start playback, so the method returns before keeping the screen on.
		if(!isPrepared()) {
			_needsPlayOnPrepared.set(true);

			if(_state != State.UNPREPARED) {
				return;
			}

			prepare();
		}
		else {
			if(_state == State.PLAYING) {
				return;
			}
			//End if
			
			if(_screenshot != null) {
				// Live frames replace the saved frame once playback starts.
				_screenshot.recycle();
				_screenshot = null;
			}
			//End if

			if(!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
				// Focus is requested only when the media has an audio track and focus is not
				// already held. A refusal is logged and playback starts anyway.
				int response = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,  AudioManager.AUDIOFOCUS_GAIN);
	
				if(response == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					_hasDeviceAudioFocus = true;
				}
				else {
					DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
				}

				// Undoes any earlier duck to 0.2.
				_mediaPlayer.setVolume(1.0f, 1.0f);
			}
			else {
				DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s", _hasDeviceAudioFocus, _shouldRequestAudioFocus,  _dataUri);
				
			}
			//End if
			
			_mediaPlayer.start();
			setState(State.PLAYING);
		}
		//End if


		_textureView.setKeepScreenOn(true);
		// Starts progress polling. sendProgressUpdate() reschedules every 300 ms only while
		// PLAYING.
		postDelayed(_progressUpdate, 300);
	}
	//End play()

	public void pause() {
		// Clearing this stops a player that is still preparing from starting once ready.
		_needsPlayOnPrepared.set(false);
		
		if(_state == State.PLAYING && _mediaPlayer != null) {
			_mediaPlayer.pause();
			_textureView.setKeepScreenOn(false);
			setState(State.READY);
		}
		

		// Abandons focus on every pause of media with audio, even when focus is not held.
		// _hasDeviceAudioFocus is cleared only on a GRANTED response.
		if(_shouldRequestAudioFocus) {
			int response = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

			if(_hasDeviceAudioFocus ) {
				switch(response) {
					case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
						DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s",  _dataUri);
						_hasDeviceAudioFocus = false;
						break;
					case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
						DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
						break;
					default:
						DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", response,  _dataUri);
				}
			}
			//End if
		}
		//End if
	}
	//End pause()


	/**
	 * Seeks to a specific position in the playing file.
	 * @param milliseconds The position to seek to in the file.
	 * @param shouldPrepare When true, the method will prepare the playback if it is when the method is called unprepared.
	 */
	public void seekTo(int milliseconds, boolean shouldPrepare) {
		// Stored in every case, so an unprepared view applies it in onPrepared().
		_seekProgress = milliseconds;

		if(!isPrepared()) {
			if(_state == State.UNPREPARED && shouldPrepare) {
				prepare();
			}
		}
		else {
			_mediaPlayer.seekTo(milliseconds);
			// Reports the new position right away instead of waiting for the next poll.
			post(_progressUpdate);
		}
	}
	

	public void addOnReadyListener(OnReadyListener listener) {
		_readyListeners.add(listener);
	}
	//End addOnReadyListener()


	public void addOnFinishedListener(OnFinishedListener listener) {
		_finishedListeners.add(listener);
	}
	//End addOnFinishedListener()


	public void addOnProgressListener(OnProgressListener listener) {
		_progressListeners.add(listener);
	}
	//End addOnProgressListener()


	public void addOnErrorListener(OnErrorListener listener) {
		_errorListeners.add(listener);
	}
	//End addOnErrorListener()


	public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
		_playStateChangeListeners.add(listener);
	}
	//End addOnPlayStateChangeListener()


	public void removeOnReadyListener(OnReadyListener listener) {
		_readyListeners.remove(listener);
	}
	//end removeOnReadyListener()
	
	public void removeOnProgressListener(OnProgressListener listener) {
		_progressListeners.remove(listener);
	}
	//end removeOnProgressListener()
	
	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
		_playStateChangeListeners.remove(listener);
	}
	//end removeOnPlayStateChangeListener()


	public int getProgress() {
		return isPrepared() && _mediaPlayer != null ? _mediaPlayer.getCurrentPosition() : _seekProgress;
	}
	//End getProgress()


	public Uri getDataUri() {
		return _dataUri;
	}
	//End getDataUri()


	public Dimension getDisplayedVideoSize() {
		return _size;
	}
	//End getDisplayedVideoSize()


	public State getState() {
		return _state;
	}
	//End getState()


	public int getDuration() {
		
		// Cached so the last known duration is still returned after unprepare(). It is 0 before
		// the first preparation.
		if(isPrepared()) {
			_videoDuration = _mediaPlayer.getDuration();
		}
		//End if
		
		return _videoDuration;
	}
	//End getDuration()


	public void setDataUri(Uri dataUri) {
		_dataUri = dataUri;
	}
	//End setDataUri()


	public void setSize(Dimension size) {
		_size = size;
	}
	//End setSize()


	public boolean isPrepared() {
		 return _state != State.UNPREPARED && _state != State.PREPARING;
	}
	//End isPrepared()
	

	public boolean isPlaying() {
		 return _state == State.PLAYING || _needsPlayOnPrepared.get(); 
	}
	//End isPlaying()
	

	/**
	 * Gives access to an object that is dispatched before each time a new MediaPlayer is created.
	 */
	Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
		return _creatingMediaPlayerSignal;
	}
	//End getCreatingMediaPlayerSignal()


	private void sendProgressUpdate() {
		// A single update is still sent when not PLAYING, such as after a seek or right after
		// preparation.
		updateProgress();

		if(_state == State.PLAYING) {
			postDelayed(_progressUpdate, 300);
		}
	}
	//End sendProgressUpdate()


	private void updateProgress() {
		_seekProgress = getProgress();
		
		for(OnProgressListener listener : _progressListeners) {
			listener.onProgress(_seekProgress);
		}
		//End for
	}
	//End updateProgress()
	
	
	@SuppressLint("NewApi")
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// No longer the player we care about?
		if(_state == State.UNPREPARED) {
			return;
		}

		boolean shouldFallbackToOldAndroidScreenshotView = false;


		// A saved frame means this is a re-preparation after unprepare(). The frame is dropped
		// here because live frames will follow.
		if(_screenshot != null) {
			_screenshot.recycle();
			_screenshot = null;
			shouldFallbackToOldAndroidScreenshotView = true;
		}
		//End if
		
		_mediaPlayer.seekTo(_seekProgress);
		// The seek above restores the saved position, which is 0 for a first preparation.
		post(_progressUpdate);
		
		// Before API 21, toggling visibility forces the TextureView to redraw after the saved
		// frame is dropped.
		if(shouldFallbackToOldAndroidScreenshotView && Build.VERSION.SDK_INT < 21) {
			_textureView.setVisibility(View.INVISIBLE);
			_textureView.setVisibility(View.VISIBLE);
		}
		
		//Check if the video has Audio Track - we don't need to ask for Audio Focus if it doesn't
		if(Build.VERSION.SDK_INT > 15) {
			// getTrackInfo() exists only from API 16. Older versions always assume an audio track.
			for(MediaPlayer.TrackInfo ti : _mediaPlayer.getTrackInfo()) {
				if(ti.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO){
					_shouldRequestAudioFocus = true;
					break;
				}
				//End if
			}
			//End for
		}
		else {
			_shouldRequestAudioFocus = true;
		}
		//End if

		setState(State.READY);

		// READY is set just before this, so listeners see isPrepared() as true. The
		// requestLayout() at the end refits the view to the now-known video size.
		for(OnReadyListener listener : _readyListeners) {
			listener.onReady();
		}
		//End for

		if(_needsPlayOnPrepared.getAndSet(false)) {
			// getAndSet clears the flag before play(), so isPlaying() does not stay true after a
			// later pause.
			play();
		}
		else if(_state != State.PLAYING && Build.VERSION.SDK_INT >= 21) {
			// Start and pause right away so the first frame gets rendered.
			_mediaPlayer.start();
			_mediaPlayer.pause();
		}
		//End if

		requestLayout();
	}
	//End onPrepared()
	

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int failure, int extra) {

		// Returning true means MediaPlayer does not call onCompletion() after an error. The state
		// is left unchanged.
		for(OnErrorListener listener : _errorListeners) {
			listener.onError(mediaPlayer, failure, extra);
		}
		//End for
		
		return true; //true = we handled it! 
	}
	//End onError()


	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Moving from PLAYING to READY notifies play-state listeners with NO. The player is kept,
		// so play() can restart it.
		if(isPrepared()) {
			setState(State.READY);
			_textureView.setKeepScreenOn(false);
			pause();
		}
		//End if
		
		for(OnFinishedListener listener : _finishedListeners) {
			listener.onFinishedPlaying();
		}
		//End for
	}
	//End onCompletion()


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		createMediaPlayer(surfaceTexture);
	}
	//End onSurfaceTextureAvailable()


	private void createMediaPlayer(SurfaceTexture surface) {

		try {
			// Skipped if unprepare() or close() ran before the surface appeared, or if there is no
			// surface yet.
			if (_state != State.UNPREPARED && surface != null)  {

				// Observers are notified before each new MediaPlayer is created.
				_creatingMediaPlayerSignal.dispatch(this);

				_mediaPlayer = new MediaPlayer();
				_mediaPlayer.setOnCompletionListener(this);
				_mediaPlayer.setOnErrorListener(this);
				_mediaPlayer.setOnPreparedListener(this);
				_mediaPlayer.setDataSource(getContext(), _dataUri);
				_mediaPlayer.setSurface(new Surface(surface));
				_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				_mediaPlayer.prepareAsync();
			}
			//End if

		}
		catch(Exception ex) {
			// On failure the state stays PREPARING. Only unprepare() or close() returns it to
			// UNPREPARED so a new attempt can start.
			DpsLog.e(DpsLogCategory.VIDEO, ex, "Exception thrown while preparing MediaPlayer. %s", _dataUri);


		}
		//End try/catch


	}
	//End createMediaPlayer()
	
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Below API 17, toggling visibility forces a visible TextureView to redraw after a resize.
		if(_textureView != null && Build.VERSION.SDK_INT < 17 && _textureView.getVisibility() == View.VISIBLE) {
			_textureView.setVisibility(View.INVISIBLE);
			_textureView.setVisibility(View.VISIBLE);
		}
		//End if
	}
	//End onSurfaceTextureSizeChanged()


	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return false; // return false to have the surface stay around.
	}
	//End onSurfaceTextureDestroyed()


	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) { /* nothing to do */ }
	//End onSurfaceTextureUpdated()


	private void setState(State state) {
		// Listeners run before _state is updated, so getState() inside a listener still returns
		// the old state.
		if(_state != state) {

			if(state == State.PLAYING) {
				notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
			}
			else if(_state == State.PLAYING) {
				notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
			}
			//End if

			_state = state;
		}
		//End if
	
	}//End setState()


	private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
		for(OnPlayStateChangeListener listener : _playStateChangeListeners) {
			listener.onPlayStateChange(playing);
		}
		//End for
	}
	//End notifyOfPlayStateChange()


	private Dimension getScaledVideoDimensions() {
		
		// The video size is read once, when the first prepared measurement happens, and then
		// reused.
		if(_videoDimensions == null && isPrepared()) {
			_videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
		}

		if(_videoDimensions != null) {
			float width = getMeasuredWidth();
			float height = getMeasuredHeight();

			if(width > 0 && height > 0) {
				// This fits the video inside the view while keeping its aspect ratio. For a
				// 1080x1920 view and a 1920x1080 video, the ratio is min(0.5625, 1.778) = 0.5625,
				// giving 1080x608.
				float ratio = Math.min(width / _videoDimensions.width, height / _videoDimensions.height);

				int scaledWidth = Math.round(_videoDimensions.width * ratio);
				int scaledHeight = Math.round(_videoDimensions.height * ratio);

				return new Dimension(scaledWidth, scaledHeight);
			}
		}
		//End if

		return null;
	}//End getScaledVideoDimensions()


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Initially, the TextureView is measured at the size coming from widthMeasureSpec and heightMeasureSpec. 
		// Once the video is prepared, the TextureView is measured to fit the video's aspect ratio.

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        
        // The view always takes the full size of the specs. Only the TextureView is shrunk to the
        // video's aspect ratio.
        setMeasuredDimension(width, height);
        

        if(_textureView != null) {
            Dimension dims = getScaledVideoDimensions();
            
            if(dims == null) {
            	_textureView.measure(width, height);
            }
            else {
            	_textureView.measure(dims.width, dims.height);
            }
            //End if
        }
        //End if
	}
	//End onMeasure()


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		if(_textureView != null) {
			Dimension dims = getScaledVideoDimensions();

			if(dims == null) {
				_textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			}
			else {
				// Centers the video. In the example above, top = (1920 - 608) / 2 = 656 and left =
				// 0. The division is integer division, done before the rounding.
				left = Math.round((getMeasuredWidth() - dims.width) / 2);
				top = Math.round((getMeasuredHeight() - dims.height) / 2);

				_textureView.layout(left, top, left + dims.width, top + dims.height);
			}
			//End if
		}
		//End if
	}
	//End onLayout()


	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The saved frame is drawn over the children, in the same centered rectangle as the
		// TextureView.
		super.dispatchDraw(canvas);
		
		if(_screenshot != null) {
			int left = 0;
			int top = 0;

			int width = getMeasuredWidth();
			int height = getMeasuredHeight();

			Dimension dims = getScaledVideoDimensions();

			if(dims == null) {
				_screenshotCanvasRect.set(left, top, width, height);
			}
			else {
				left = Math.round((width - dims.width) / 2);
				top = Math.round((height - dims.height) / 2);

				_screenshotCanvasRect.set(left, top, left + dims.width, top + dims.height);
			}
			//End if
			
			canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
		}
		//End if
	}
	//End dispatchDraw()
}
//End CustomVideoView
