/*
 * Scrollable frame model with child lists for each orientation, created once and final, plus
 * scrollable bounds and chunk grids that start null. Scrolling is off in both directions by
 * default, while indicators are on.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public Rect portraitScrollableBounds = null;
    public Rect landscapeScrollableBounds = null;
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;
    /**
     * Three-level arrays of overlays that stay null until assigned; nothing in this class sizes
     * them.
     */
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;

    public ScrollableFrameOverlay(String id)
    {
        super(id);

        this.portraitChildren = new ArrayList<Overlay>();
        this.landscapeChildren = new ArrayList<Overlay>();
    }
}
