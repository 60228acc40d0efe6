/*
 * Image sequence model with frame lists for each orientation and playback settings: 16 frames per
 * second, with circular view, swipe and tap on and autostart off. loopCount here starts at 0, and
 * the asset lists start null.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    public float framesPerSecond = 16.0f;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public int loopCount = 0;
    public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;
    public List<Asset> landscapeAssets;
    public List<Asset> portraitAssets;

    public ImageSequenceOverlay(String id)
    {
        super(id);
    }
}
