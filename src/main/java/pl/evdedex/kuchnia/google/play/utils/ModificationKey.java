/*
 * Empty class with no fields or methods.
 */
package pl.evdedex.kuchnia.google.play.utils;

public class ModificationKey {
}
