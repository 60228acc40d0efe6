/*
 * Marker interface with no members for the entries of a bindable overlay's bindings list.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public interface IOverlayBinding
{
}
