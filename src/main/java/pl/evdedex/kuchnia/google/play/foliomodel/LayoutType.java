/*
 * Layout direction values whose lowercase names are returned by toString.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public enum LayoutType
{
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private String _name;

    private LayoutType(final String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Matching ignores case, so "Vertical" gives VERTICAL; null or unknown names throw
     * IllegalArgumentException, unlike the case-sensitive justification lookup.
     */
    static public LayoutType fromString(final String name)
    {
        if (null != name)
        {
            for (LayoutType o : values())
            {
                if (name.equalsIgnoreCase(o.toString()))
                    return o;
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }
}
