/*
 * Scaling choices, each with a lowercase name that toString returns.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public enum ScalingBehavior
{
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private String _name;

    private ScalingBehavior(final String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Exact, case-sensitive match against any CharSequence; "None" or null throws
     * IllegalArgumentException rather than falling back to NONE.
     */
    static public ScalingBehavior fromString(final CharSequence name)
    {
        if (null != name)
        {
            for (ScalingBehavior o : values())
            {
                if (o.toString().contentEquals(name))
                    return o;
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
