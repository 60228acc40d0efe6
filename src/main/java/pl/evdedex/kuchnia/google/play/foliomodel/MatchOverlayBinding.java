/*
 * Plain string binding: a target, an attribute and value to match, and an attribute with values
 * for the match and no-match cases.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding
{
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
