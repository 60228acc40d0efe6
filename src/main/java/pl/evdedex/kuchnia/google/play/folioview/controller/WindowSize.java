package pl.evdedex.kuchnia.google.play.folioview.controller;

/**
 * A set of enabled WindowLocations together with an optional center location.
 */
public class WindowSize {
    private WindowLocation _centerLocation;
    /**
     * Indexed by WindowLocation ordinal, so reordering the enum shifts which slot each location
     * uses, but the array size always matches.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];


    /**
     * Creates a window with all locations disabled.
     */
    public WindowSize() {
        setLocationsToDisabled();
    }

    /**
     * Set the provided WindowLocation to be the "center location".  Like the rest
     * of the locations, this location may either be enabled or disabled.  It is
     * used for the relative distance calculations of the slice methods.
     * @param location element within the enablable locations
     */
    public void setCenterLocation(final WindowLocation location) {
        _centerLocation = location;
    }

    /**
     * Get the WindowLocation at the center of this window.
     * @return the center location, or null if none is set
     */
    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    /**
     * Disable all pre-allocated WindowLocation ids
     */
    public void setLocationsToDisabled() {
        for (final WindowLocation size : WindowLocation.values()) {
            _locations[size.ordinal()] = false;
        }
    }

    /**
     * Restore all pre-allocated WindowLocation ids to their "default" value.
     */
    public void setLocationsToInitialValues() {
        for(final WindowLocation size : WindowLocation.values()) {
            _locations[size.ordinal()] = size.isEnabled();
        }
    }

    /**
     * Find if any window locations are enabled.
     * @return true if at least one location is enabled
     */
    public boolean containsEnabledWindowLocation() {
        boolean isActive = false;
        for (final boolean isEnabled : _locations) {
            if (isEnabled) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    /**
     * Find if the right-hand side (any) is enabled
     * @return true if any right-sided location is active
     */
    public boolean containsEnabledRightSideWindowLocation() {
        // Only NEAR_RIGHT and FAR_RIGHT count; IN_VIEW is not a side location.
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()]
                || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    /**
     * Find if the left-hand side (any) is enabled
     * @return true if any left-sided location is active
     */
    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()]
                || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Copies the enabled state of every WindowLocation from "src" into "this".
     *
     * @param src to scan for permissible WindowLocations
     */
    public void copyEnabledWindowLocations(final WindowSize src) {
        for(final WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = src.get(location);
        }
    }

    /**
     * Copies the enabled state of the right-side WindowLocations from "src" and
     * disables all others.  The first enabled right-side location becomes the
     * center location, or the center is null if none is enabled.
     *
     * @param src to scan for permissible WindowLocations
     */
    public void copyEnabledRightWindowLocations(final WindowSize src) {
        // The center is cleared first so that the first enabled right location in declaration
        // order, NEAR before FAR, becomes the center.
        _centerLocation = null;

        for(final WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    boolean locationEnabled = src.get(location);
                    if (locationEnabled  &&  _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = locationEnabled;
                    break;
                default:
                    _locations[location.ordinal()] = false;
            }
        }  // for locations
    }


    /**
     * Copies the enabled state of the left-side WindowLocations from "src" and
     * disables all others.  The first enabled left-side location becomes the
     * center location, or the center is null if none is enabled.
     *
     * @param src to scan for permissible WindowLocations
     */
    public void copyEnabledLeftWindowLocations(final WindowSize src) {
        // Same rule as the right side: NEAR_LEFT wins over FAR_LEFT when both are enabled.
        _centerLocation = null;

        for(final WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    boolean isLocationEnabled = src.get(location);
                    if (isLocationEnabled  &&  _centerLocation == null) {
                        _centerLocation = location;
                    }
                    _locations[location.ordinal()] = isLocationEnabled;
                    break;
                default:
                    _locations[location.ordinal()] = false;
            }
        }  // for locations
    }



    /**
     * Reduces the window to a vertical slice through the center location.  For a
     * side center only the center keeps its state; for IN_VIEW the center and all
     * up/down locations are enabled and the rest disabled.
     *
     * @throws IllegalStateException when the center location is not supported
     */
    public void consumeVerticalSlice() {
        // Switching on a null center throws NullPointerException, so a center must be set first.
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                // For side centers, zero out all except the center
                // element...
                int centerOrdinal = _centerLocation.ordinal();
                // For a side center the center keeps its current flag, enabled or not, and
                // everything else is disabled.
                for(int jj=0; jj < _locations.length; jj++) {
                    if (jj != centerOrdinal) {
                        _locations[jj] = false;
                    }
                }
                break;

            case IN_VIEW:
                // For center Locations, keep all vertical slices, but zap
                // everything else...
                for(int jj=0; jj < _locations.length; jj++) {
                    // IN_VIEW and the up/down locations are forced on here even if they were
                    // disabled before.
                    final WindowLocation size = WindowLocation.values()[jj];
                    switch (size) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[jj] = true;
                            break;
                        default:
                            _locations[jj] = false;
                    }
                }
                break;

            default:
                throw new IllegalStateException
                        ("Unsupported location for vertical slice "
                                + _centerLocation);
        }
    }


    /**
     * Given a vertical slice around samePosition, keeps the enabled locations of
     * that slice whose positions lie within [minValue, maxValue] and writes the
     * covered range into minAndMax.
     *
     * @param minAndMax in/out array of [minVal,maxVal]; [-1,-1] when a disabled side center is used
     * @param samePosition position of the center location
     * @param minValue lowest valid position
     * @param maxValue highest valid position
     * @throws IllegalStateException when applied to an illegal
     * WindowLocation
     */
    public void unconsumeAroundVerticalSlice
            (final int[] minAndMax, final int samePosition,
             final int minValue, final int maxValue)
    {
        // Throws NullPointerException when no center is set; the copy-side methods leave the
        // center null when no side location is enabled.
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                // For side centers, zero out all except the center
                // element...
                int centerOrdinal = _centerLocation.ordinal();
                for(int jj=0; jj < _locations.length; jj++) {
                    if (jj == centerOrdinal) {
                        // With a disabled side center, minAndMax becomes [-1,-1]; callers must
                        // treat -1 as "no range", which a real position of -1 would make
                        // ambiguous.
                        if (_locations[jj]) {
                            minAndMax[0] = samePosition;
                            minAndMax[1] = samePosition;
                        } else {
                            // center is disabled: no range
                            minAndMax[0] = -1; minAndMax[1] = -1;
                        }
                    } else {
                        _locations[jj] = false;
                    }
                }
                break;

            case IN_VIEW:
                // Keep up/down locations whose position lies within the
                // valid range and widen [min, max] to include them.
                minAndMax[0] = samePosition;
                minAndMax[1] = samePosition;
                for(int jj=0; jj < _locations.length; jj++) {
                    if (_locations[jj]) {
                        final WindowLocation size = WindowLocation.values()[jj];
                        switch (size) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP: {
                                // Up/down use the raw distance, for example samePosition 4 with
                                // FAR_UP (-2) gives 2, kept only if 2 >= minValue.
                                int unconsumeNewValue =
                                            samePosition +
                                            size.getDistanceFromInView();
                                _locations[jj] = _locations[jj]
                                        && unconsumeNewValue >= minValue
                                        && unconsumeNewValue <= maxValue;
                                if (_locations[jj]) {
                                    // The else-if is enough because min and max start equal, so a
                                    // value cannot be both lower than min and higher than max.
                                    if (unconsumeNewValue < minAndMax[0]) {
                                        minAndMax[0] = unconsumeNewValue;
                                    } else if (unconsumeNewValue > minAndMax[1]) {
                                        minAndMax[1] = unconsumeNewValue;
                                    }
                                }
                                break;
                            }

                            default:
                                _locations[jj] = false;
                        }
                    }
                    // else NOOP
                }
                break;

            default:
                throw new IllegalStateException
                        ("Unsupported location for vertical slice "
                                + _centerLocation);
        }
    }

    /**
     * Given a horizontal slice around samePosition, keeps the enabled locations
     * of that slice whose positions, relative to the center location, lie within
     * [minValue, maxValue] and writes the covered range into minAndMax.
     *
     * @param minAndMax item to receive [MIN,MAX] values
     * @param samePosition position of the center location
     * @param minValue to use when determining validity of given value
     * @param maxValue to use when determining validity of given value
     * @throws IllegalStateException when applied to an illegal
     * WindowLocation
     */
    public void unconsumeAroundHorizontalSlice
    (final int[] minAndMax, final int samePosition,
     final int minValue, final int maxValue)
    {
        // Every horizontal location is accepted as center, but a null center still throws
        // NullPointerException.
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:
                // Keep left/right locations whose position lies within the
                // valid range and widen [min, max] to include them.
                minAndMax[0] = samePosition;
                minAndMax[1] = samePosition;
                for(int jj=0; jj < _locations.length; jj++) {
                    if (_locations[jj]) {
                        final WindowLocation size = WindowLocation.values()[jj];
                        switch (size) {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW: {
                                     // start at "samePosition", then offset
                                    // by the distance difference between
                                    // "size" and "centerLocation".
                                int unconsumeNewValue =
                                        samePosition +
                                            size.getDistanceFromInView() -
                                            _centerLocation.getDistanceFromInView();
                                    _locations[jj] = _locations[jj]
                                        && unconsumeNewValue >= minValue
                                        && unconsumeNewValue <= maxValue;
                                    if (_locations[jj]) {
                                        if (unconsumeNewValue < minAndMax[0]) {
                                            minAndMax[0] = unconsumeNewValue;
                                        } else if (unconsumeNewValue > minAndMax[1]) {
                                            minAndMax[1] = unconsumeNewValue;
                                        }
                                    }
                                    break;
                            }

                            default:
                                _locations[jj] = false;
                        }
                    }
                    // else NOOP
                }
                break;

            default:
                throw new IllegalStateException
                        ("Unsupported location for horizontal slice "
                                + _centerLocation);
        }
    }


    /**
     * Mark the pre-allocated WindowLocation ids in the given source as now
     * disabled in "this"
     * @param location the source for the disable
     */
    public void disableFrom(final WindowSize location) {
        // Disable cells for "this" WindowLocation
        for(final WindowLocation size : WindowLocation.values()) {
            // This only turns locations off; locations disabled in the source leave this window
            // unchanged.
            if (location.get(size)) {
                _locations[size.ordinal()] = false;
            }
        }
    }


    /**
     * Find if the given locationId is enabled in THIS WindowSize
     * @return true if given value is enabled
     */
    public boolean get(final WindowLocation locationId) {
        // Throws NullPointerException for a null location.
        return _locations[locationId.ordinal()];
    }

}
