/*
 * Turns Android activity lifecycle callbacks into signals. The constructor registers an inner
 * listener with the application and creates eight signals, and each callback dispatches on its
 * matching signal. Created and save-instance-state events carry an ActivityBundle that pairs the
 * activity with its bundle, while the others carry the activity alone. Only the resumed,
 * post-resumed, paused and destroyed signals have public getters. Singleton scope keeps one
 * instance, and so one registered listener, per object graph.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

@Singleton
public class ActivityLifecycleService {

    
    /*
     * SIGNALS
     */
    
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;
    
    
    /**
     * Data holder class, which makes it easy to pass two activity-related objects as signal value.
     */
    public static class ActivityBundle {
        
        /**
         * bundle is null in the created case when the activity starts without saved state. Both
         * fields are set once.
         */
        public final Activity activity;
        public final Bundle bundle;
        
        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
    
    @Inject
    public ActivityLifecycleService(MainApplication mainApplication, SignalFactory signalFactory) {
        // The listener is a non-static inner class, so its callbacks reach this instance's signal
        // fields. The application calls it for each of its activities.
        mainApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
        
        // initialize the signals
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
        
        
    }
    
    /**
     * The getters return the SignalImpl fields typed as Signal, and dispatching stays inside this
     * class.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }
    
    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }
    
    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }
    
    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }
    
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A new ActivityBundle is built for each callback and is not reused.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }
        
        @Override
        public void onActivityResumed(Activity activity) {
            // Post-resumed is dispatched only after the resumed dispatch call returns, for the
            // same activity. It therefore serves as a second phase of each resume.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }
        
        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // outState is the bundle Android passes for saving the activity's state, wrapped
            // together with the activity.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }
        
        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }
}
