/*
 * Overlay base that owns a final bindings list, empty at first, so callers add to it rather than
 * replace it.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay
{
    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

    public BindableOverlay(String id)
    {
        super(id);
    }
}
