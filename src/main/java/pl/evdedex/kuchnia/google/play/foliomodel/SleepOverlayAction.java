/*
 * Action holding a wait time in milliseconds, which defaults to zero.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class SleepOverlayAction extends OverlayAction
{
    public int timeInMs = 0;
}
