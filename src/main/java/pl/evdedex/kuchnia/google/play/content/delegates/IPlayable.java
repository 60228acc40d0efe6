/*
 * Contract for content that can play, pause and reset, with a volume and one listener told of each
 * play-state change.
 */
package pl.evdedex.kuchnia.google.play.content.delegates;

import pl.evdedex.kuchnia.google.play.content.IPlayableContent;

public interface IPlayable {
	public enum PlayState {
		RESET, PLAYING, PAUSED
	}

	public interface OnPlayStateChangedListener {
		void onPlayStateChange(IPlayableContent playable, PlayState state);
	}

	boolean play();

	boolean pause();

	void release();

	boolean reset();

	PlayState getPlayState();

	void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

	boolean changeVolume(float volume);

	float getVolume();
}
