/*
 * Action with no fields beyond the inherited target and loop count.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class StopOverlayAction extends OverlayAction
{
}
