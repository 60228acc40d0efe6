/*
 * Base activity that logs each lifecycle callback with the class name and the instance's hex
 * hashCode. It keeps MainApplication's current-activity pointer on whichever activity last
 * resumed. onResume sets the pointer after super.onResume. onPause and onDestroy clear it only
 * while it still refers to this instance, so another activity that has already resumed stays
 * registered. Subclasses that override these callbacks must call super to keep this tracking
 * working.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public abstract class DpsActivity extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The hex hashCode tells apart instances of the same class, for example the old and new
        // instance when the activity is recreated.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onStart();
    }

    @Override
    protected void onResume () {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause () {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());

        // Clearing on pause as well as on destroy keeps a paused activity from staying registered
        // as current.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onStop() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());

        super.onStop();
    }

    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onRestart();
    }

    @Override
    protected void onDestroy () {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());

        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onConfigurationChanged(newConfig);
    }

    /**
     * equals limits clearing to the case where this instance still owns the pointer, which
     * protects an activity that has since resumed.
     */
    private void clearReferences(){
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (this.equals(currentActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the activity's finishing and configuration-change state when a result arrives, then
        // delegates to super unchanged.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());

        super.onActivityResult(requestCode, resultCode, data);
    }
}
