/*
 * Ad overlay model held in public mutable fields; the strings start empty and the collections
 * start empty, and the linked set and map types keep their entries in insertion order.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
    public String provider = "";
    public String slotName = "";
    public Set<String> keywords = new LinkedHashSet<String>();
    public Set<String> blockingKeywords = new LinkedHashSet<String>();
    public Map<String,String> keyValues = new LinkedHashMap<String,String>();

    public AdOverlay(String id)
    {
        super(id);
    }
}
