/*
 * Image pan model with assets and initial viewports for each orientation; anchorPoint starts at
 * (0.5, 0.5), and the viewports start null.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public PointF anchorPoint = new PointF(0.5f, 0.5f);
    public Rect landscapeInitialViewport;
    public Rect portraitInitialViewport;

    public ImagePanOverlay(String id)
    {
        super(id);
    }
}
