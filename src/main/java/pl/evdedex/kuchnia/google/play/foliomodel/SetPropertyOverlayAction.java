/*
 * Action that names a property and its new value, both as strings.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
    public String propertyName;
    public String propertyValue;
}
