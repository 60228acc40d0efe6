/*
 * Base for single actions that adds a target name to the shared loop count.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction
{
    public String target;
}
