/*
 * Viewer build kinds. toString yields the reported label, "Development" or "Distribution".
 */
package pl.evdedex.kuchnia.google.play.analytics;

public enum ViewerType
{
    DEVELOPMENT("Development"), DISTRIBUTION("Distribution");

    String _type;

    ViewerType(String type)
    {
        _type = type;
    }


    @Override
    public String toString()
    {
        return _type;
    }
}
