/*
 * Image overlay model with image assets and PDF thumbnails for each orientation, a transparent
 * background by default, no scaling and centered justification.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay
{
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public Asset landscapePdfThumbnail;
    public Asset portraitPdfThumbnail;
    public int backgroundColor = Color.TRANSPARENT;
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;

    /**
     * Opaque white in Android's ARGB int packing, unlike the transparent backgroundColor above.
     */
    public int pdfBackgroundColor = 0xFFFFFFFF;

    public ImageOverlay(String id)
    {
        super(id);
    }
}
