package pl.evdedex.kuchnia.google.play.content;

import android.graphics.Rect;

/**
 * Interface specifying that a content view can scale
 */
public interface IScalableContent
{
    /**
     * A null viewport means the content fills its own bounds; force applies the factor even when
     * it matches the current one.
     */
    public void setScalingFactor(final float contentWidth, final float scaleFactor, final Rect viewport, final boolean force);

    public void setViewportWhenScaled(final Rect viewport, final boolean force);
}
