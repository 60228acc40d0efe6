package pl.evdedex.kuchnia.google.play.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory;

/**
 * Monitors activity start and stop to send app start, app install and app close events.<br>
 * Initializing the tracking is done by calling the {@link #initWithHandler(Signal.Handler)}
 * Showing an activity causes the activity to be added to the list of monitored activities and a
 * possible app start event to be sent.<br>
 * Hiding an activity causes the activity to be removed from the list of monitored activities and a possible
 * app close event to be sent.<br>
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
    /**
     * Null until initWithHandler runs; every monitor method checks it first, so calls made before
     * initialization are dropped.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    /**
     * Holds one entry per start that has not yet been stopped, so the same class name can appear
     * more than once if it was started twice.
     */
    private List<String> _startedActivities;
    /**
     * If this flag is true, the first activity becoming active will also dispatch an app start event. After
     * app start event was fired, the flag is set to false, so the next time all the activities become
     * inactive, this flag will be set to true again, so next showing of an activity will again dispatch an
     *  app start event.
     */
    private boolean _shouldDispatchStartupEvent;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * Injectable constructor.
     */
    @Inject
    public AnalyticsAppStartCloseMonitor() {}

    /**
     * Initializes tracking. Start and close events will be dispatched to the handler. If the method is
     * called more than once, the second and further calls will be ignored.
     * @param handler Handler receiving start and close events. The startup event will be sent for every
     * startup following a period of time in which the app was completely closed. The close event is sent for
     * every close of the app. That is, after closing the app, the start event will be sent again when the
     * app is once again opened.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        // Only the first handler is accepted; later calls leave the handler, the list and the
        // start flag as they are.
        if (_handler == null) {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * Keeps track of the user's active activity. If the user was inactive before the activity became active,
     * the app start event is dispatched.
     * @param trackEvent Event that triggered the activity to resume. A startup event with basic properties
     * will be dispatched. If tracking is not initialized, this event is ignored and does not even spawn the
     * app start event.
     */
    public void monitorActivityStarted(TrackEvent trackEvent){
        // only tracked once initialized
        if (_handler != null) {
            // The activity is added even when no start event follows, so the matching stop can
            // still find and remove it.
            _startedActivities.add(trackEvent.activityClassName);
            if (_shouldDispatchStartupEvent) {
                // The return value is not used.
                trackEvent.activity.getCacheDir();

                TrackEvent trackStartEvent = TrackEvent
                        .duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
                _handler.onDispatch(trackStartEvent);

                // The install event is checked only on an app start, after the start event has
                // been dispatched, so a handler always sees APP_START before APP_INSTALL.
                if (isFreshInstall()) {
                    TrackEvent trackInstallEvent = TrackEvent
                            .duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(trackInstallEvent);
                    // The flag is written after the install event is dispatched, so if the handler
                    // throws, the next start reports the install again.
                    persistInstalledFlag();
                }
                // Cleared only after both dispatches, so an exception from the handler leaves the
                // flag set and the next start retries the start event.
                _shouldDispatchStartupEvent = false;
            }
        }
    }

    /**
     * Getter for the list of activities started, but not stopped. This is the basis for deciding
     * to report startup and closing events.
     * @return List of names of activities started, but not stopped.
     */
    public List<String> getStartedActivitiesList() {
        // This is the live list, not a copy, and it is null before initialization.
        return _startedActivities;
    }

    private boolean isFreshInstall() {
        SharedPreferences sp =
                _sharedPreferencesFactory.getSharedPreferences(
                        "AnalyticsPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so the first run, or a run after the app data was cleared,
        // counts as a fresh install.
        return !sp.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag() {
        SharedPreferences sp =
                _sharedPreferencesFactory.getSharedPreferences(
                        "AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("appInstalled", true);
        // apply() writes asynchronously, but the in-memory preferences are updated at once, so a
        // second start in the same process already sees the flag.
        editor.apply();
    }

    /**
     * Keeps track of the user's active activity. If after the activity closure there are no more active
     * activities, the app close event is dispatched.
     * @param trackEvent Event that triggered the activity to pause. A close event with basic properties
     * will be dispatched. If tracking is not initialized or this activity is any activity other than the
     * last active activity, this event is ignored and does not even spawn the app close event.
     */
    public void monitorActivityStopped(TrackEvent trackEvent) {
        // only tracked once initialized
        if (_handler != null) {
            // skip activities that were not started, configuration changes and non-last activities
            if (_startedActivities.remove(trackEvent.activityClassName)
                    && !trackEvent.isChangingConfigurations && _startedActivities.size() == 0) {
                // Reached only when a started activity is removed, the stop is not part of a
                // configuration change, and no started activity is left.
                TrackEvent trackCloseEvent = TrackEvent
                        .duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
                _handler.onDispatch(trackCloseEvent);
                // Rearms the start event, so the next activity that starts is reported as a new
                // app start.
                _shouldDispatchStartupEvent = true;
            }
        }
    }
}
