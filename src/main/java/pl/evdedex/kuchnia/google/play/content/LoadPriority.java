package pl.evdedex.kuchnia.google.play.content;

import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;

/**
 * This is the central prioritization strategy for all content
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order matters: compareTo ranks an earlier constant above a later one, so
     * reordering changes load order.
     */
    public static enum ContentType
    {
        OVERLAY_VIEWPORT, // overlays that overlap with the viewport
        TILE_VIEWPORT, // tiles that overlap with the viewport
        OVERLAY, // other overlays

        TILE_FOREGROUND, // tiles that are partially in view
        OVERLAY_BACKGROUND, // background overlays

        TILE_BACKGROUND // background tiles, always compared below every other type
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(final ContentType contentType, final IContentLifecycle.LifecycleState lifecycleState,
                        final int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * Ordering puts higher priority first as greater. TILE_BACKGROUND sits below everything; then
     * a lower lifecycle ordinal wins, then a higher sub priority, then a lower content type
     * ordinal. Example: TILE_VIEWPORT (1) against OVERLAY (2) gives 2-1 = 1, so TILE_VIEWPORT
     * ranks higher.
     */
    @Override
    public int compareTo(final LoadPriority otherPriority)
    {
        // A null argument always ranks above this one, so a null never compares as equal.
        if (otherPriority==null)
            return -1;

        // handle special case for TILE_BACKGROUND. That type is much less important to show than all others.
        // therefore if we're the background tile object, we are automatically lower priority
        if (_contentType==ContentType.TILE_BACKGROUND && otherPriority._contentType!=ContentType.TILE_BACKGROUND)
            return -1;
        // if other the background tile object, we are automatically higher priority
        else if (_contentType!=ContentType.TILE_BACKGROUND && otherPriority._contentType==ContentType.TILE_BACKGROUND)
            return 1;

        // compare the lifecycle states
        if (_lifecycleState.ordinal()>otherPriority._lifecycleState.ordinal())
            return -1;
        else if (_lifecycleState.ordinal()<otherPriority._lifecycleState.ordinal())
            return 1;

        // if lifecycle states are the same, check the sub priority
        final int subPriorityDifference = _subPriority-otherPriority._subPriority;
        // The difference is only checked for its sign. Extreme sub priorities can overflow int and
        // flip that sign.
        if (subPriorityDifference>0)
            return 1;
        else if (subPriorityDifference<0)
            return -1;

        // finally check the content type
        return otherPriority._contentType.ordinal()-_contentType.ordinal();
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:"+_contentType+", lifecycle state:"+_lifecycleState+", sub priority:"+_subPriority;
    }
}
