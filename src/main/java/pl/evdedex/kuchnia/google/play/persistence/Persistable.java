package pl.evdedex.kuchnia.google.play.persistence;

/**
 * All Model classes/entities should implement this interface.
 */
public interface Persistable
{
}
