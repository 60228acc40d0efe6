/*
 * Stores a value of any type against an Overlay and returns it for that overlay.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;

public interface IOverlayDataStore
{
    public void storeDataForOverlay(Overlay overlay, Object value);
    public Object retrieveDataForOverlay(Overlay overlay);
}
