/*
 * Names four marketplace values, including NONE for when none applies.
 */
package pl.evdedex.kuchnia.google.play.library.model;

public enum Marketplace
{
    AMAZON,
    GOOGLE,
    SAMSUNG,
    NONE;
}
