/*
 * FragmentActivity version of DpsActivity's current-activity tracking. It sets MainApplication's
 * current activity in onResume and clears it in onPause and onDestroy only while it still refers
 * to this instance. It logs resume, pause, destroy and configuration changes, but unlike
 * DpsActivity it does not log onCreate, onStart, onStop, onRestart or activity results.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public abstract class DpsFragmentActivity extends FragmentActivity {
    @Override
    protected void onResume () {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause () {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        // Cleared before super.onPause, so from that point the paused activity is no longer
        // reported as current.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy () {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Leaves the pointer alone when a different activity already holds it, such as one that
     * resumed before this one was destroyed.
     */
    private void clearReferences(){
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (this.equals(currentActivity)){
            MainApplication.setCurrentActivity(null);
        }
    }
}
