package pl.evdedex.kuchnia.google.play.foliomodel;

public enum SupportedOrientations
{
    /**
     * Parsed names differ from constant names: "never" maps to NONE and "always" maps to BOTH.
     */
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private String _name;

    private SupportedOrientations(final String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Case-insensitive: "Portrait" gives PORTRAIT_ONLY; null or unknown names throw.
     */
    static public SupportedOrientations fromString(final String name)
    {
        if (null != name)
        {
            for (SupportedOrientations o : values())
            {
                if (name.equalsIgnoreCase(o.toString()))
                    return o;
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }

    /**
     * If the two provided supported orientations are compatible, e.g. if both are portrait-only, then return that
     * orientation supported value. Otherwise return {@link #NONE}.
     * @param so1 supported orientations value 1
     * @param so2 supported orientations value 2
     * @return The value of the combination of the two provided orientations, or {@link #NONE} if the two provided values
     * have disjoint orientation lists or if either of the provided argument objects is {@code null}.
     */
    static public SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations so1, SupportedOrientations so2)
    {
        // Null counts as no support. Example: BOTH with PORTRAIT_ONLY gives PORTRAIT_ONLY, and
        // LANDSCAPE_ONLY with PORTRAIT_ONLY gives NONE.
        if ((null == so1) || (so1 == NONE) || (null == so2) || (so2 == NONE))
            return NONE;

        if (so1 == BOTH)
            return so2;
        else if (so2 == BOTH)
            return so1;
        else if (so1 == so2)
            return so1;
        else
            return NONE;
    }
}
