/*
 * Action whose direction flag is set by the constructor; stopAtEnd defaults to false.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class NextStateOverlayAction extends OverlayAction
{
    public boolean stopAtEnd = false;
    public boolean isForwardDirection;

    public NextStateOverlayAction(final boolean forwardDirection)
    {
        isForwardDirection = forwardDirection;
    }
}
