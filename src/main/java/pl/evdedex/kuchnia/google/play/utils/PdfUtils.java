package pl.evdedex.kuchnia.google.play.utils;

import android.graphics.Point;
import android.graphics.Rect;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HorizontalJustification;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.ScalingBehavior;
import pl.evdedex.kuchnia.google.play.foliomodel.VerticalJustification;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;

/**
 * This is a class to put static PDF functions
 */
public class PdfUtils {
    /**
     * Global switches read by other rendering code; both are mutable statics shared across
     * threads.
     */
    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    /**
     * Calculates the scaled size for a provided size and scaling factor
     */
    public static Dimension calScaledSize(Dimension dimension, double scalingFactor) {
        int width = (int) Math.round(dimension.width * scalingFactor);
        int height = (int) Math.round(dimension.height * scalingFactor);
        return new Dimension(width, height);
    }

    /**
     * Calculates the rect of an overlay inside the window, scaled and aligned as requested
     * and clipped to the window size. Returns null if either size is missing.
     */
    public static Rect calculateOverlayRect(Dimension modelWindowSize, Dimension overlaySize,
                                            ScalingBehavior scalingBehavior, double scalingFactor,
                                            VerticalJustification verticalJustification,
                                            HorizontalJustification horizontalJustification) {
        // Stays null when either size is missing or empty, and callers must handle that.
        Rect overlayRect = null;

        if(modelWindowSize != null && !modelWindowSize.isNull()){
            if(overlaySize != null && !overlaySize.isNull()){
                int left = 0;
                int top = 0;

                // Factors that would make the overlay fill the window on each axis, for example
                // window 800 and overlay 400 give 2.0.
                double xAdjFactor = (double) modelWindowSize.width / (double) overlaySize.width;
                double yAdjFactor = (double) modelWindowSize.height / (double) overlaySize.height;
                // Any behaviour other than the two below keeps the caller's scaling factor on both
                // axes.
                double xPropAdjFactor = scalingFactor;
                double yPropAdjFactor = scalingFactor;

                if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                    // In isomorphic resizing, the resulting image is scaled proportionally so the visual
                    // proportions of the pre-resize and post-resize images are the same.
                    double propAdjFactor = Math.min(xAdjFactor, yAdjFactor);
                    xPropAdjFactor = propAdjFactor;
                    yPropAdjFactor = propAdjFactor;
                } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC){
                    // In anisomorphic resizing, the resulting image does not have to
                    // retain the visual propotions of the pre-resized image on all axes
                    xPropAdjFactor = xAdjFactor;
                    yPropAdjFactor = yAdjFactor;
                }

                // Calculate total width and height according to scaling factors
                int totalWidth = (int)Math.min(Math.round(xPropAdjFactor * overlaySize.width), modelWindowSize.width); // make sure to clip to viewport
                int totalHeight = (int)Math.min(Math.round(yPropAdjFactor * overlaySize.height), modelWindowSize.height); // make sure to clip to viewport


                // Accurately align bitmap to viewport.
                // Remember that (0, 0) is the top left corner of a layout

                // Calc vertical alignment
                if(verticalJustification == VerticalJustification.TOP){
                    top = 0;
                }
                else if(verticalJustification == VerticalJustification.BOTTOM){
                    top = modelWindowSize.height - totalHeight;
                }
                else{
                        // use java integer arithmetic to force remainders to drop
                        top = (modelWindowSize.height - totalHeight) / 2;
                }

                // Calc Horizontal Alignment
                if(horizontalJustification == HorizontalJustification.LEFT){
                    left = 0;
                }
                else if(horizontalJustification == HorizontalJustification.RIGHT){
                    left = modelWindowSize.width - totalWidth;
                }
                else{
                    // use java integer arithmetic to force remainders to drop
                    left = (modelWindowSize.width - totalWidth) / 2;
                }

                // Rect takes right and bottom edges, not width and height.
                overlayRect = new Rect(left, top, totalWidth + left, totalHeight + top);
            }
            else{
                DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
            }
        }
        else{
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }

        return overlayRect;
    }

    /**
     * Returns the part of the scaled overlay that falls inside cutoutRect, in the overlay's own
     * coordinates.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension modelWindowSize,
                                                                Dimension overlaySize,
                                                                Rect cutoutRect,
                                                                ScalingBehavior scalingBehavior,
                                                                double scalingFactor,
                                                                VerticalJustification verticalJustification,
                                                                HorizontalJustification horizontalJustification){
        // calculates the offset into the overlay's bitmap that is to be "cut out".  Values can be negative
        int overlayWidth = (int) Math.round(overlaySize.width * scalingFactor);
        int overlayHeight = (int) Math.round(overlaySize.height * scalingFactor);
        Rect rectResult = new Rect(0, 0, overlayWidth, overlayHeight);

        // The offset is null when either size is missing, and the rect is then left unshifted.
        Point offsetPt = calculateOverlayOffset(modelWindowSize, overlaySize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
        if (offsetPt != null) {
            rectResult.offset(offsetPt.x, offsetPt.y);
        }

        // An empty or null cutout leaves the whole offset rect in place.
        if (cutoutRect != null && !cutoutRect.isEmpty()) {
            rectResult.intersect(cutoutRect);
        }

        if (offsetPt != null) {
            // Subtract the overlay offset so we return a rect relative to the overlay
            int x = rectResult.left >= offsetPt.x ? rectResult.left - offsetPt.x : rectResult.left;
            int y = rectResult.top >= offsetPt.y ? rectResult.top - offsetPt.y : rectResult.top;
            rectResult.set(x, y, x + rectResult.width(), y + rectResult.height());
        }

        return rectResult;
    }

    /**
     * Calculates an accurate number to use as a cap on the anchor scaling factor.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdf){
        // Default of 1.0 is returned when there is no pdf or its size is empty.
        float maxAnchorScalingFactor = 1.0f;

        if(pdf == null || pdf.size.isNull()){
            // pdf size is bad, so return all good defaults
        }
        else{
            // The longer side sets the limit so the scaled page never exceeds the largest allowed
            // bitmap on either axis.
            int maxDim = Math.max(pdf.size.width, pdf.size.height);
            maxAnchorScalingFactor = (float)BitmapFactory.MAX_BITMAP_SIZE / (float)maxDim;
        }

        return maxAnchorScalingFactor;
    }

    /**
     * Calculates the X and Y offset of the modelOverlay, so vertical centering can be done.
     */
    private static Point calculateOverlayOffset(Dimension modelWindowSize, Dimension overlaySize, ScalingBehavior scalingBehavior,
                                                double scalingFactor,
                                               VerticalJustification verticalJustification,
                                               HorizontalJustification horizontalJustification) {
    Rect rect = PdfUtils.calculateOverlayRect(modelWindowSize, overlaySize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
    return rect == null ? null : new Point(rect.left, rect.top);
}
}
