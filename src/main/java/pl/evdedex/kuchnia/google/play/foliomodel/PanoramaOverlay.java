/*
 * Panorama model with view limits, an initial rotation, and field-of-view bounds where the initial
 * value of 55 lies between the defaults of 0 and 100.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public class PanoramaOverlay extends Overlay
{
    public float upLimit = 0.0f;
    public float downLimit = 0.0f;
    public float leftLimit = 0.0f;
    public float rightLimit = 0.0f;
    public float rotX = 0.0f;
    public float rotY = 0.0f;
    public float initialFieldOfView = 55.0f;
    public float minFieldOfView = 0.0f;
    public float maxFieldOfView = 100.0f;
    public boolean useRectilinearFieldOfView = false;
    public Asset[] portraitAssets;
    public Asset[] landscapeAssets;

    public PanoramaOverlay(String id)
    {
        super(id);
        // Both arrays get six slots, and each slot is null until an asset is stored there.
        portraitAssets = new Asset[6];
        landscapeAssets = new Asset[6];
    }
}
