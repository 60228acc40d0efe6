/*
 * Start action whose stopAtEnd flag defaults to false.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class StartOverlayAction extends OverlayAction
{
    public boolean stopAtEnd = false;
}
