/*
 * Action that names a target state as a string.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
    public String state;
}
