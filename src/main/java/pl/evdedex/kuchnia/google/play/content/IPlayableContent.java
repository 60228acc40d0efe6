package pl.evdedex.kuchnia.google.play.content;

import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;

/**
 * Interface specifying that a content view can play or not play.
 */
public interface IPlayableContent
{
    /**
     * Access to the {@link IPlayable} delegate
     *
     * @return the delegate
     */
    IPlayable getPlayDelegate();

}
