package pl.evdedex.kuchnia.google.play.content;

import android.view.View;

import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;

/**
 * Interface specifying a content view
 */
public interface IContent
{
    /**
     * Access to the underlying content view
     *
     * @return the view
     */
    public View getView();

    /**
     * Access to the lifecycle delegate
     *
     * @return the lifecycle delegate
     */
    public IContentLifecycle getLifecycleDelegate();

    /**
     * @param layerType @see {@link View}
     * @return true if successful
     */
    public boolean setLayerType(final int layerType);

    /**
     * Get an estimate how much memory is held by the data for this content piece
     *
     * @param mostGranularLifecycleState the most granular lifecycle state
     * @return the memory estimate
     */
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState mostGranularLifecycleState);
}
