/*
 * Full-screen video controls that, when the device reports immersive mode enabled, change the
 * video view's system UI flags each time the controls are shown or hidden. Showing the controls
 * clears the hiding flags, so the status and navigation bars come back. Hiding them also hides the
 * bars, dims the UI and uses immersive mode. The immersive setting is read once, in the
 * constructor.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

/**
 * A {@link CustomVideoControls} implementation for full screen video.
 * It updates the system UI visibility flags of the video view whenever the controls' visibility changes.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Cached at construction, so a later change in the device setting is not picked up.
     */
    private final boolean _immersiveModeEnabled;


    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needs _deviceUtils to be injected by the time the super constructor returns; otherwise
        // this throws NullPointerException.
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void setVisibility(int visibility) {
        // Called first, so the controls change visibility even when the flags are skipped.
        super.setVisibility(visibility);

        if(_immersiveModeEnabled && _videoView != null) {
            if(visibility == View.VISIBLE) {
                // The three layout flags keep the content laid out as if the bars were hidden, so
                // showing them does not resize the video.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                _videoView.setSystemUiVisibility(flags);
            }
            else {
                // FULLSCREEN and HIDE_NAVIGATION hide the bars; IMMERSIVE keeps them hidden during
                // touches until the user swipes from an edge.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;

                _videoView.setSystemUiVisibility(flags);
            }
            //End if
        }
        //End if
    }
}
