/*
 * Keeps a play state and a volume for playable content without driving any media itself. play,
 * pause and reset each report whether they changed the state. Each change calls the one registered
 * listener with the wrapped content and the new state.
 */
package pl.evdedex.kuchnia.google.play.content.delegates;

import pl.evdedex.kuchnia.google.play.content.IPlayableContent;

/**
 * Base implementation of interface {@link IPlayable}.
 * 
 * See interface for full documentation.
 */
public class ContentPlayDelegate implements IPlayable {
	private final IPlayableContent _playable;

	private PlayState _state = PlayState.RESET;

	/**
	 * Starts at full volume; changeVolume keeps it within 0 to 1.
	 */
	private float _volume = 1;

	private OnPlayStateChangedListener _listener;

	public ContentPlayDelegate(IPlayableContent playable) {
		_playable = playable;
	}

	@Override
	public boolean play() {
		boolean changed = false;

		// Moves to PLAYING from RESET or PAUSED; calling it while playing returns false and does
		// not notify.
		if (_state != PlayState.PLAYING) {
			changed = true;
			_state = PlayState.PLAYING;

			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			}
		}

		return changed;
	}

	@Override
	public boolean pause() {
		boolean changed = false;

		// Only a playing item can pause, so pausing from RESET returns false.
		if (_state == PlayState.PLAYING) {
			changed = true;
			_state = PlayState.PAUSED;

			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			}
		}

		return changed;
	}

	@Override
	public void release() {
		if (_state == PlayState.PLAYING) {
			// No playable object
		}
	}

	@Override
	public boolean reset() {
		boolean changed = false;

		// Any state other than RESET can be reset, including PAUSED.
		if (_state != PlayState.RESET) {
			changed = true;
			_state = PlayState.RESET;

			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			}
		}

		return changed;
	}

	@Override
	public PlayState getPlayState() {
		return _state;
	}

	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		// Only one listener is kept; a new one replaces the old, and null stops notifications.
		_listener = listener;
	}

	@Override
	public boolean changeVolume(float volume) {
		// Bounds are inclusive: 0 and 1 pass, while 1.5 or -0.1 throws.
		if (volume < 0 || volume > 1) {
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		}

		boolean changed = false;

		// Exact float comparison, so setting the current volume again returns false.
		if (_volume != volume) {
			_volume = volume;
			changed = true;
		}

		return changed;
	}

	@Override
	public float getVolume() {
		return _volume;
	}
}
