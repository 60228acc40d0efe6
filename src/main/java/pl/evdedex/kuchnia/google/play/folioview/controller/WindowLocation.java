package pl.evdedex.kuchnia.google.play.folioview.controller;

import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;

/**
 * Constants describing positions around the article that is in view, each with the
 * lifecycle state that items at that position should have.
 *
 * @see pl.evdedex.kuchnia.google.play.folioview.controller.WindowSize
 */
public enum WindowLocation {
    /*
     * The order of the declarations below matters: earlier elements are processed before later ones.
     */
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),

    /**
     * The second number is the distance from IN_VIEW (+ for right/down, - for left/up); the third
     * orders locations at the same distance.
     */
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, +1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, +1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),

    /**
     * FAR locations sit two steps away; for example, with IN_VIEW at position 5, FAR_LEFT maps to
     * 3.
     */
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, +2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, +2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);


    // ==================================================================================
    private final IContentLifecycle.LifecycleState _initialState; // after reset
    /**
     * Mutable state on an enum constant is shared process-wide; reset() restores the constructor
     * value.
     */
    private IContentLifecycle.LifecycleState _state;
    private final int _distanceFromCenter;

    /**
     * Orders locations that share the same distance from the center.
     */
    private final int _subPriorityWithinWindow;
    // true when this WindowLocation is enabled by default
    private final boolean _enabled;

    // ==================================================================================
    WindowLocation(IContentLifecycle.LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow, boolean enabledByDefault) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabledByDefault;
    }

    /** Get the state of items at "distanceFromCenter" */
    public IContentLifecycle.LifecycleState getLifecycleState() { return _state; }

    /** Set the state of items at "distanceFromCenter" */
    public void setLifecycleState(IContentLifecycle.LifecycleState state) { _state = state; }

    /** Get the distance of items for these location rules from the "center", typically "IN_VIEW" */
    public int getDistanceFromInView() { return _distanceFromCenter; }

    /** Orders locations that share the same distance from the center */
    public int getSubPriorityWithinWindow() { return _subPriorityWithinWindow; }

    /** true for elements enabled by default */
    public boolean isEnabled() { return _enabled; }


    /**
     * Restores the lifecycle state given at construction.
     */
    public void reset() { _state = _initialState; }
}
