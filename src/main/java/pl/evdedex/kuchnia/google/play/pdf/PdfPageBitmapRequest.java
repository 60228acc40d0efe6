package pl.evdedex.kuchnia.google.play.pdf;

import android.graphics.Rect;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HorizontalJustification;
import pl.evdedex.kuchnia.google.play.foliomodel.ScalingBehavior;
import pl.evdedex.kuchnia.google.play.foliomodel.VerticalJustification;

public class PdfPageBitmapRequest {
	public String		filePath				= null;

	// Zero based page number.
	public int			pageNum					= -1;

	// Relative scale of the pdf page. 
	public double		zoomLevel				= 1.0;

	/**
	 * Defaults to 1.0, like zoomLevel.
	 */
	public double 		anchorZoomLevel 		= 1.0;

	// The dimensions and location of the rendered pdf page.
	public Rect srcRect = null;

	// The actual size of the viewable page.
	public Dimension	declaredSize			= null;

	// The size of the viewing window.
	public Dimension	windowSize				= null;

	// The actual zoom and pan position of the rendered pdf page.
	public Rect 		viewportRect 			= null;

	// Whether the output bitmap is an overlay bitmap
	public boolean isOverlay = false;
	/**
	 * Null by default, unlike the justifications, which default to left and top.
	 */
	public ScalingBehavior scalingBehavior = null;
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
	public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
