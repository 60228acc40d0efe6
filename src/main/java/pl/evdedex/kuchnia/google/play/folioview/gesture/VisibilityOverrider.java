package pl.evdedex.kuchnia.google.play.folioview.gesture;

/**
 * Lets an overlay report itself as visible even when nothing under it is visible.
 */
public interface VisibilityOverrider {
    /**
     * @return true if the overlay wishes to be detected as visible if no underlying overlay is visible
     */
    public boolean actingVisible();
}
