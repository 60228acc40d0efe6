/*
 * Marker interface with no members; OverlayActionGroup and OnEventOverlayBinding implement it.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public interface IOverlayActionContainer
{
}
