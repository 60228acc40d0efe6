/*
 * Horizontal justification values, each tied to a lowercase name that toString returns and
 * fromString matches.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public enum HorizontalJustification
{
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private String _name;

    private HorizontalJustification(final String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Matching is exact and case-sensitive through contentEquals, so any CharSequence works; null
     * or unmatched input such as "Left" throws IllegalArgumentException.
     */
    static public HorizontalJustification fromString(final CharSequence name)
    {
        if (null != name)
        {
            for (HorizontalJustification o : values())
            {
                if (o.toString().contentEquals(name))
                    return o;
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
