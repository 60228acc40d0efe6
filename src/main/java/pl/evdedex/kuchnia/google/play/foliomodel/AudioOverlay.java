/*
 * Audio overlay model: a playback URI, autostart and background-play settings, and four asset
 * lists for pause and play images per orientation, which stay null until set.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean continuePlayingInBackground = false;
    public Uri uri;
    public List<Asset> landscapePauseAssets;
    public List<Asset> landscapePlayAssets;
    public List<Asset> portraitPauseAssets;
    public List<Asset> portraitPlayAssets;

    public AudioOverlay(String id)
    {
        super(id);
    }
}
