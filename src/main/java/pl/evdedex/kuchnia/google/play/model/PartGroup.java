/*
 * Marker interface extending Content that adds no methods of its own.
 */
package pl.evdedex.kuchnia.google.play.model;

public interface PartGroup extends Content {
}
