/*
 * Multi-state overlay model: each State holds its own portrait and landscape child overlays and a
 * back reference to the overlay that owns it, and the overlay keeps its states in a map keyed by
 * id.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    public static class State
    {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        public State(final String id, final MultiStateOverlay parent)
        {
            this.id = id;
            this.parent = parent;

            this.portraitChildren = new ArrayList<Overlay>();
            this.landscapeChildren = new ArrayList<Overlay>();
        }

        /**
         * Returns the id, so a state prints as its map key.
         */
        @Override
        public String toString()
        {
            return this.id;
        }
    };

    public enum SwipeBehavior
    {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE
    };

    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    public State defaultState;

    /**
     * LinkedHashMap keeps states in insertion order, which gives a stable order when iterating
     * them; defaultState is a separate field, and nothing here ties it to an entry in this map.
     */
    public final Map<String, State> states;

    public MultiStateOverlay(String id)
    {
        super(id);

        this.states = new LinkedHashMap<String, State>();
    }
}
