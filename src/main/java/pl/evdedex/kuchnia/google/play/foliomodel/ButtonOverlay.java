/*
 * Bindable button model with normal, down and disabled assets for each orientation, plus a
 * selected asset for landscape only; stateTransitionDuration defaults to 500.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
    public Asset landscapeDisabledAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeNormalAsset;
    public Asset landscapeSelectedAsset;
    public Asset portraitDisabledAsset;
    public Asset portraitDownAsset;
    public Asset portraitNormalAsset;
    public int stateTransitionDuration = 500;

    public ButtonOverlay(String id)
    {
        super(id);
    }
}
