/*
 * Common root of single actions and action groups; loopCount defaults to one.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public abstract class BaseOverlayAction
{
    public int loopCount = 1;
}
