/*
 * Slideshow action settings: delayInMs defaults to 2000 and stateTransitionDurationInMs to 0, and
 * the stop-at-end, reverse and toggle flags all start false.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
    public boolean stopAtEnd = false;
    public int delayInMs = 2000;
    public boolean reverseDirection = false;
    public boolean toggle = false;
    public int stateTransitionDurationInMs = 0;
}
