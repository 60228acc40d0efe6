/*
 * Root overlay model: an id set at construction, a content description for automation, and bounds
 * rectangles for each orientation.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
    public String id;
    public String contentDescriptionForAutomation;
    public Rect landscapeBounds;
    public Rect portraitBounds;

    protected Overlay(String id)
    {
        this.id = id;
    }
}
