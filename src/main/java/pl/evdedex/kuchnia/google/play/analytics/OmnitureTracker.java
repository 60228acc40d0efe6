/*
 * Events arrive through onDispatch. The first event that carries a report suite id configures the
 * SDK, and after that the event's first type picks its route. Both monitors are given a private
 * handler that calls send directly, so events they release skip the routing switch and cannot loop
 * back into a monitor. send overwrites the same variables, evars 1 to 5 and props 1 and 2, before
 * every hit.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import android.content.Context;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * Reports tracker events through the analytics SDK. Activity events drive the SDK's activity
 * tracking and the app start/close monitor; overlay and content-view events go through the overlay
 * monitor, which decides which overlay stops are sent; every other event is sent as it comes.
 * Events run on the tracker service's thread.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {

    /**
     * Compared with equals, so the event's activityClassName must be exactly this short form, not
     * a fully qualified class name.
     */
    private static final String FOLIO_ACTIVITY = "folioview.FolioActivity";

    private final CustomAppMeasurement _measurement;
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayMonitor;
    /**
     * Set once and never reset. Events that arrive before the first one with a report suite id are
     * still routed and sent, but to an unconfigured SDK.
     */
    private boolean _configured = false;

    /**
     * Handed to both monitors, so the events they release go straight to send and bypass
     * onDispatch and its routing.
     */
    private final Signal.Handler<TrackEvent> _sender = new Signal.Handler<TrackEvent>() {
        @Override
        public void onDispatch(TrackEvent event) {
            send(event);
        }
    };

    @Inject
    public OmnitureTracker(Context context, AnalyticsAppStartCloseMonitor appStartCloseMonitor,
                           AnalyticsOverlayTrackingMonitor overlayMonitor) {
        _measurement = new CustomAppMeasurement(context);
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayMonitor = overlayMonitor;
        // The monitors receive the sender during construction, before any event can be dispatched
        // to this tracker.
        _appStartCloseMonitor.initWithHandler(_sender);
        _overlayMonitor.initWithHandler(_sender);
    }

    @Override
    public void onDispatch(TrackEvent event) {
        configure(event);
        // Only the first type decides the route. An event with an empty type list can still
        // configure the SDK, but it is otherwise dropped.
        TrackEventType type = event.eventTypes.isEmpty() ? null : event.eventTypes.get(0);
        if (type == null) {
            return;
        }
        switch (type) {
            case ACTIVITY_START:
            // Enabling analytics is handed to the start/close monitor in the same way as an
            // activity start.
            case ANALYTICS_ENABLED:
                _appStartCloseMonitor.monitorActivityStarted(event);
                break;
            case ACTIVITY_STOP:
                _appStartCloseMonitor.monitorActivityStopped(event);
                break;
            case ACTIVITY_RESUME:
                _measurement.startActivity(event.activity);
                break;
            case ACTIVITY_PAUSE:
                _measurement.stopActivity();
                break;
            case ACTIVITY_DESTROYED:
                // Only a real finish of the folio activity counts; a rotation destroys the
                // activity with isChangingConfigurations set, and that case is ignored.
                if (FOLIO_ACTIVITY.equals(event.activityClassName) && !event.isChangingConfigurations) {
                    _overlayMonitor.monitorFolioActivityIsFinishing(event);
                }
                break;
            case FOLIO_CONTENT_VIEW:
                _overlayMonitor.monitorContentView(event);
                // A content view is both recorded by the overlay monitor and sent at once.
                send(event);
                break;
            case FOLIO_OVERLAY_START:
            case FOLIO_VIDEO_START:
            case FOLIO_AUDIO_START:
                _overlayMonitor.monitorOverlayStarted(event);
                break;
            case FOLIO_OVERLAY_STOP:
            case FOLIO_VIDEO_STOP:
            case FOLIO_AUDIO_STOP:
                // Stops that the monitor rejects are dropped here. An accepted stop goes back to
                // the monitor rather than straight to send.
                if (_overlayMonitor.shouldSendOverlayStop(event)) {
                    _overlayMonitor.monitorOverlayStopped(event);
                }
                break;
            case APP_CLOSE:
                // The monitor is told of the close before the close hit itself is sent.
                _overlayMonitor.monitorAppClose(event);
                send(event);
                break;
            default:
                send(event);
                break;
        }
    }

    /**
     * The SDK learns the report suite, server, visitor and currency from the first event.
     */
    private void configure(TrackEvent event) {
        if (!_configured && event.reportSuiteId != null) {
            _configured = true;
            _measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
            _measurement.setVisitorId(event.visitorId);
            _measurement.setCharSet(event.charSet);
            _measurement.setCurrencyCode(event.currencyCode);
            _measurement.setOfflineTrackingEnabled(true);
        }
    }

    /**
     * Sends one event: its events and products, the folio and content it concerns, then a page
     * view, or a link hit for link clicks.
     */
    void send(TrackEvent event) {
        _measurement.setEvents(event.getEventsString());
        _measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
        _measurement.setAppState(AnalyticsEventHelper.getOmniturePageName(event));
        _measurement.setEvar(1, event.folioFulfillmentId);
        _measurement.setEvar(2, event.folioName);
        _measurement.setEvar(3, event.stackTitle);
        _measurement.setEvar(4, event.overlayName);
        _measurement.setEvar(5, event.viewerVersion);
        _measurement.setProp(1, AnalyticsEventHelper.getEventContext(event));
        _measurement.setProp(2, event.getName());
        // A non-null url is what marks a link click. The url is passed both as the link and in the
        // context data under "url", with the link type "o".
        if (event.url != null) {
            Hashtable<String, Object> contextData = new Hashtable<String, Object>();
            contextData.put("url", event.url);
            _measurement.trackLink(event.url, event.getName(), "o", contextData, null);
        } else {
            _measurement.track();
        }
    }
}
