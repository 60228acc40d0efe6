package pl.evdedex.kuchnia.google.play.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.ConfigurationUtils;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;
import pl.evdedex.kuchnia.google.play.utils.Version;

/**
 * Provides base services to allow clients to track Analytics events through a Handler. The Handler takes
 * care of dispatching the tracking events on a separate thread.
 */
@Singleton
public class TrackerService implements Application.ActivityLifecycleCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {


    // ReportSuiteId of which data will be sent
    private String _reportSuiteId;

    // Tracker server name
    private String _trackerServer;

    // Variables that should be filled in only once per life of app
    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private String _appVersion;
    private String _osVersions;
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _currencyCode;
    private String _charSet;

    // Variables that should be filled per folio (when folio opened or closed)
    private String _folioId;
    private String _folioName;
    private PurchaseType _entitlementCategory = null;
    private String _subscriberId;
    private String _subscriberType;

    // Article information that should be filled in per article
    private String _contentTitle;
    private boolean _isStackAd;
    private int _stackIndex;
    private int _screenIndex;
    private LayoutType _folioLayoutType;

    private SupportedOrientations _folioSupportedOrientations;

    @Inject PreferencesService _preferenceService;
    private HandlerThread _thread;
    private Handler _handler;
    @Inject SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;

    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;

    /**
     * Tracker internal initialization. Subscribes to the preference changes
     * and the activity life cycle events.
     */
    @Inject
    public TrackerService(PreferencesService preferenceService, SignalFactory signalFactory) {

        // The service registers itself for lifecycle callbacks while being constructed, so
        // activity events can arrive before the members below are injected; each tracking path
        // checks the enabled state first and builds its pipeline lazily.
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
        _preferenceService = preferenceService;
        // Listens for changes to the opt-in preference so tracking can be turned on or off while
        // the app is running.
        _preferenceService.registerOnChangedListener(this);

        _signalFactory = signalFactory;
        // This signal is created here, not lazily, because listeners may subscribe to it before
        // analytics is ever enabled.
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject NetworkUtils _networkUtils;
    @Inject OmnitureTracker _defaultTracker;

    // Cached enabled state; null means it has to be checked again.
    private Boolean _analyticsEnabled = null;

    // Indicates if the folio view is recreated due to changing configuration.
    // False if the folio view is not created yet.
    private boolean _folioActivityChangingConfiguration;

    /**
     * Checks if the analytics are enabled through preferences and the required value keys.
     * If the analytics are enabled, initializes the tracking pipeline with the default tracker, if it hasn't been already initialized.
     * If the analytics are disabled, does nothing.
     * @return true if the analytics are enabled and the tracking pipeline is initialized,
     * false if the analytics are disabled.
     */
    private boolean checkAnalyticsEnabledAndInitIfNeeded() {

        // Needed for tracking to turn on/off on a command, regardless of the state when the app started.
        Boolean enabled = _analyticsEnabled;
        if (enabled == null) {
            enabled = checkAnalyticsEnabled();
            _analyticsEnabled = enabled;
        }

        // Once the enabled state is cached as true, the handler thread is started at most once per
        // service instance; nothing here stops it again when analytics is later disabled.
        boolean result = false;
        if (enabled) {
            if (_handler != null) {
                result = true;
            }
            else {
                // The tracker is being initialized when analytics are turned on.
                DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");
                // Events are dispatched to the trackers on this thread, so tracker code runs off
                // the calling thread.
                _thread = new HandlerThread("TrackerService Thread");
                _thread.start();
                Looper looper = _thread.getLooper();
                _handler = new Handler(looper, this);
                _eventSignal = _signalFactory.createSignal();

                // Add the default Omniture tracker.
                _eventSignal.add(_defaultTracker);

                // The shared properties are filled in only after the pipeline exists, because
                // every later event copies them in getBasicEvent.
                initTrackerServiceProperties();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Analytics opt-in preference key resource
        String analyticsKey = MainApplication.getAppContext().getString(2131296256);
        // The key is matched with contains, so any preference key that holds the opt-in key as a
        // substring also triggers this path.
        if (key.contains(analyticsKey)) {
            // If the key is absent from the preferences, the value is read as false.
            setTrackerEnabled(sharedPreferences.getBoolean(analyticsKey, false));
            // Signal the status of change to the listeners
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    public Signal<Boolean> getTrackerEnabledSignal()
    {
        return _trackerEnabledStatusSignal;
    }

    /**
     * Checks if the analytics are enabled through preferences and the required config values.
     * If the opt-in dialog is enabled, the user consent is checked before allowing tracking.
     * The required app configuration value is the account id (report suite id).
     */
    private Boolean checkAnalyticsEnabled() {

        // Both values may be null. A null opt-in is treated as not opted in, but only when the
        // opt-in dialog setting is true.
        Boolean analyticsOptInSelected = _preferenceService.getBoolean(2131296256);
        Boolean analyticsOptInDialogShown = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // Tracking is blocked only when the dialog is enabled and the user has not explicitly
        // opted in. When the dialog is off, the opt-in value is ignored.
        if ((analyticsOptInDialogShown != null) && analyticsOptInDialogShown && ((analyticsOptInSelected == null) || !analyticsOptInSelected))
            return false;

        // The account id must be present. An empty value still counts as enabled, and it later
        // yields only the mandatory report suite.
        return (_settingsService.getString("Analytics/AccountId") != null);
    }

    /**
     * Changes the tracker opt-in status. If it changed to true, sends the ANALYTICS_ENABLED event.
     */
    protected void setTrackerEnabled(boolean enabled)
    {
        // Request for checking the new value next time.
        _analyticsEnabled = null;

        // The cache is cleared first so trackAnalyticsEnabled evaluates the new state instead of
        // the stale one.
        if (enabled)
            trackAnalyticsEnabled();
    }

    public boolean getTrackerEnabled()
    {
        // This call fills _analyticsEnabled, so the unboxing on return cannot see null.
        checkAnalyticsEnabledAndInitIfNeeded();
        return _analyticsEnabled;
    }

    /**
     * Performs tracking for given analytics event.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            // Message code 1 is the only code that is posted; any other code is ignored and
            // returns false.
            if (msg.what == 1) {
                _eventSignal.dispatch((TrackEvent) msg.obj);
                result = true;
            }
        }
        return result;
    }


    /**
     * Initializes tracker service parameters needed regardless of the tracker implementation(s).
     */
    private void initTrackerServiceProperties()
    {

        // The market comes from app settings, while the distribution channel below comes from the
        // installer package.
        AnalyticsMarketPlace market = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());

        String reportSuiteId = _settingsService.getString("Analytics/AccountId");
        if (reportSuiteId != null)
            this.setReportSuiteId(reportSuiteId.trim());
        else
            // Send reports to empty reportsuite value.
            this.setReportSuiteId("");

        String segmentId = _settingsService.getString("Analytics/SegmentId");
        if (segmentId != null)
            this.setSegmentId(segmentId.trim());

        // Initializing all the fields.
        Context context = MainApplication.getAppContext();

        String publicationId = _settingsService.getString("Analytics/PublicationId");

        // Without a configured publication id, the package name is used instead, so the value is
        // never null before the trim.
        if (publicationId == null)
            publicationId = context.getPackageName();

        this.setPublicationId(publicationId.trim());
        
        // The installer package name can be null, for example for sideloaded installs;
        // getDistributionChannel receives it as is.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getDistributionChannel(installerPackageName);

        // Development builds are tracked as development, regardless of distribution method.
        if (ConfigurationUtils.isDevelopmentBuild(context))
            this.setViewerType(ViewerType.DEVELOPMENT);
        else
            this.setViewerType(ViewerType.DISTRIBUTION);

        String appVersion = _deviceUtils.getMarketingVersion();
        // The concatenation with "" turns a null release string into "null" rather than leaving
        // the field null.
        String osVersion = "" + android.os.Build.VERSION.RELEASE;
        this.setAppVersion(appVersion);
        this.setOsVersion(osVersion);

        this.setDistributionChannel(marketplace);
        this.setMarketplace(market);
        this.setViewerVersion(MainApplication.VIEWER_VERSION);

        String deviceIdentifier = _deviceUtils.getDeviceId();
        this.setVisitorId(deviceIdentifier);
        this.setCharSet("UTF-8");
        this.setCurrencyCode("USD");
        this.setTrackerServer("dps.sc.omtrdc.net");
    }

    // Overall app events

    /**
     * Tracks analytics enabling. Ignored if analytics is disabled.
     * @return true if the tracking pipeline is initialized and the event was posted to the handling thread,
     * false if the analytics are disabled, the pipeline initialization failed, or the event posting failed.
     */
    private boolean trackAnalyticsEnabled()
    {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            _networkUtils.updateNetworkInfo();
            TrackEvent trackEvent = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
            // This assumes a current activity exists; if getCurrentActivity returns null, the next
            // line throws.
            trackEvent.activity = MainApplication.getCurrentActivity();
            trackEvent.activityClassName = trackEvent.activity.getLocalClassName();
            Message msg = _handler.obtainMessage(1, trackEvent);
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    // Start life cycle related methods:

    /**
     * Tracks activity starting event. Ignored if analytics is disabled.
     * @return true if the tracking pipeline is initialized and the event was posted to the handling thread,
     * false if the analytics are disabled, the pipeline initialization failed, or the event posting failed.
     */
    private boolean trackActivityStarted(Activity activity)
    {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            _networkUtils.updateNetworkInfo();
            // A null activity is skipped silently, even though network info has already been
            // refreshed.
            if (activity != null) {

                TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_START);
                trackEvent.activity = activity;
                trackEvent.activityClassName = activity.getLocalClassName();
                Message msg = _handler.obtainMessage(1, trackEvent);
                result = _handler.sendMessage(msg);
            }
        }
        return result;
    }

    private boolean trackActivityPaused(Activity activity) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
            trackEvent.activity = activity;
            // There is no null check here, unlike the started path, so the activity must be
            // non-null.
            trackEvent.activityClassName = activity.getLocalClassName();
            Message msg = _handler.obtainMessage(1, trackEvent);
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    private boolean trackActivityResumed(Activity activity)
    {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
            trackEvent.activity = activity;
            trackEvent.activityClassName = activity.getLocalClassName();
            Message msg = _handler.obtainMessage(1, trackEvent);
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    /**
     * Only the class name is passed, not the activity, so the event does not hold a reference to
     * an activity being stopped.
     */
    private boolean trackActivityStopped(String activityName, boolean changingConfiguration)
    {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_STOP);
            trackEvent.activityClassName = activityName;
            trackEvent.isChangingConfigurations = changingConfiguration;
            Message msg = _handler.obtainMessage(1, trackEvent);
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    private boolean trackActivityDestroyed(String activityName, boolean changingConfiguration)
    {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
            trackEvent.activityClassName = activityName;
            trackEvent.isChangingConfigurations = changingConfiguration;
            Message msg = _handler.obtainMessage(1, trackEvent);
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    // Utility method to determine orientation at given instance

    private AnalyticsOrientation getOrientation(Boolean inFolio) {
        AnalyticsOrientation currentOrientation;

        // The rotation is relative to the device's natural orientation, so the same rotation maps
        // differently on portrait-default and landscape-default devices.
        int currentRotation = _deviceUtils.getCurrentRotation();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        // Any rotation outside the four Surface constants, or an unknown default orientation,
        // results in OTHER.
        currentOrientation = AnalyticsOrientation.OTHER;

        // Amazon devices other than the original Kindle Fire report landscape rotations flipped
        boolean needToFlipOrientation = (Build.MANUFACTURER.equals("Amazon") && !Build.MODEL.equals("Kindle Fire") && !Build.MODEL.equals("KFOT"));

        if (defaultOrientation == Orientation.PORTRAIT) {
            switch (currentRotation) {
                case Surface.ROTATION_0:
                    currentOrientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    currentOrientation = needToFlipOrientation ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    currentOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    currentOrientation = needToFlipOrientation ? AnalyticsOrientation.LANDSCAPE : AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
            }

        } else if (defaultOrientation == Orientation.LANDSCAPE) {
            switch (currentRotation) {
                case Surface.ROTATION_0:
                    currentOrientation = AnalyticsOrientation.LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    currentOrientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    currentOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    currentOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
            }
        }
        // Inside a folio, the raw orientation is adjusted against the folio's supported
        // orientations.
        return inFolio ? AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, currentOrientation) : currentOrientation;
    }

    // Generic send tracker event method

    /**
     * Posts the given track event to the tracking pipeline.
     * @param trackEvent Given track event.
     * @return true if the tracking pipeline is initialized and the event was posted to the handling thread,
     * false if the analytics are disabled, the pipeline initialization failed, or the event posting failed.
     */
    private boolean sendTrackEvent(TrackEvent trackEvent)
    {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            Message msg = _handler.obtainMessage(1, trackEvent);
            result = _handler.sendMessage(msg);
        }
        return result;
    }


    TrackEvent getBasicEvent(TrackEventType event) {
        TrackEvent result = new TrackEvent(event);

        // Folio fields are copied only for folio-related event types, so non-folio events leave
        // them unset.
        Boolean inFolio = TrackEventType.isFolioRelatedEvent(event);
        result.publicationId = _publicationId;
        result.segmentId = _segmentId;
        result.visitorId = _visitorId;
        result.viewerVersion = _viewerVersion;
        result.applicationVersion = _appVersion;
        result.osVersion = _osVersions;
        result.marketplace = _marketplace;
        result.distributionChannel = _distributionChannel;
        result.viewerType = _viewerType;
        result.currencyCode = _currencyCode;
        result.charSet = _charSet;
        result.reportSuiteId = _reportSuiteId;
        result.trackerServer = _trackerServer;

        // The network status is sampled now, on the caller's thread, not when the event is
        // dispatched.
        result.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        result.orientation = getOrientation(inFolio);

        if (inFolio) {
            // The indexes are sent as strings; before any article is set, they default to "0".
            result.stackId = String.valueOf(_stackIndex);
            result.folioFulfillmentId = _folioId;
            result.folioName = _folioName;
            result.screenId = String.valueOf(_screenIndex);
            result.purchaseType = _entitlementCategory;
            result.subscriberId = _subscriberId;
            result.subscriberType = _subscriberType;
            result.contentTitle = _contentTitle;
            result.folioLayoutType = _folioLayoutType;
            result.folioSupportedOrientations = _folioSupportedOrientations;

            // The title goes into only one of adTitle or stackTitle. For ads it already carries
            // the "AD: " prefix added in setArticleInformation.
            if (_isStackAd)
                result.adTitle = _contentTitle;
            else
                result.stackTitle = _contentTitle;
        }

        return result;
    }

    TrackEvent getBasicOverlayEvent(TrackEventType event, String overlayName, OverlayType overlayType)
    {
        TrackEvent trackEvent = getBasicEvent(event);
        trackEvent.overlayName = overlayName;
        trackEvent.overlayType = overlayType;
        // Every overlay event starts as user-initiated; callers may override this afterwards.
        trackEvent.engagementType = EngagementType.USER_INITIATED;

        return trackEvent;
    }
    // Simple setter methods

    public void setPublicationId(String publicationId)
    {
        _publicationId = publicationId;
    }

    public void setSegmentId(String id)
    {
        _segmentId = id;
    }

    public void setVisitorId(String id)
    {
        _visitorId = id;
    }

    public void setViewerVersion(Version version)
    {
        // This throws if version is null.
        _viewerVersion = version.toString();
    }

    public void setAppVersion(String version)
    {
        _appVersion = version;
    }

    public void setOsVersion(String osVersion)
    {
        _osVersions = osVersion;
    }

    public void setDistributionChannel(AnalyticsMarketPlace distributionChannel)
    {
        _distributionChannel = distributionChannel;
    }

    public void setMarketplace(AnalyticsMarketPlace marketplace)
    {
        _marketplace = marketplace;
    }

    public void setViewerType(ViewerType viewerType)
    {
        _viewerType = viewerType;
    }

    public void setCharSet(String charSet)
    {
        _charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode)
    {
        _currencyCode = currencyCode;
    }

    public void setReportSuiteId(String reportSuiteId)
    {
        // Always add mandatory adp.sj.sec report suite ID to the given account ID
        _reportSuiteId = "adp.sj.sec";
        if( reportSuiteId != null && reportSuiteId.length() > 0 )
        {
            _reportSuiteId += ","+reportSuiteId;
        }
    }

    public void setTrackerServer(String trackServer)
    {
        _trackerServer = trackServer;
    }

    /**
     * These values persist and are copied into every later folio-related event until they are set
     * again.
     */
    public void setFolio(String fulfillmentId, String name, PurchaseType entitlementCategory, String subscriberId, String subscriberType, SupportedOrientations folioSupportedOrientations) {
        _folioId = fulfillmentId;
        _folioName = name;
        _entitlementCategory = entitlementCategory;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = folioSupportedOrientations;
    }

    public void setArticleInformation(String contentTitle, Boolean isStackAd, int stackIndex, LayoutType folioLayoutType) {

        // Unboxing throws if isStackAd is null.
        if (isStackAd)
            _contentTitle = "AD: " + contentTitle;
        else
            _contentTitle = contentTitle;
        _isStackAd = isStackAd;
        _stackIndex = stackIndex;

        _folioLayoutType = folioLayoutType;
    }

    // Folio related events

    /**
     * Creates a folio content view event and sends it to the tracking pipeline.
     * <p/>
     * Method builds TrackerEvent struct containing all the necessary data related to view being tracked.
     * After struct is built it is then passed along to the configured trackers.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioContentView(int screenIndex) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {

            // The screen index is updated before the event is built, so getBasicEvent copies the
            // new value.
            _screenIndex = screenIndex;
            TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);

            // Each content view carries one extra type, either an ad view or an editorial view,
            // chosen by the last article set.
            if (_isStackAd)
                trackEvent.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);

            else
                trackEvent.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);

            result = sendTrackEvent(trackEvent);
        }
        return result;
    }

    /**
     * Creates a purchase TrackEvent of the given type and sends it to the tracking pipeline.
     * <p/>
     * Method builds TrackerEvent struct containing all the necessary data related to view being tracked.
     * After struct is built it is then passed along to the configured trackers.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType type, String productId, String folioId, String folioName, String formattedPrice, String priceAmountMicros, String currencyCode) {
        // The purchase is sent with all the extra fields null, so only the formatted price path
        // runs unless micros and currency are given.
        return trackFolioPurchaseExtra(eventType, type, productId, folioId, folioName, formattedPrice, priceAmountMicros, currencyCode, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType type, String productId, String folioId, String folioName, String formattedPrice, String priceAmountMicros, String currencyCode,
                                           String screenId, String stackId, String stackTitle,
                                           String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {

            TrackEvent trackEvent = getBasicEvent(eventType);
            trackEvent.purchaseType = type;
            trackEvent.productId = productId;

            // These explicit values overwrite whatever getBasicEvent copied from the current folio
            // state.
            trackEvent.screenId = screenId;
            trackEvent.stackId = stackId;
            trackEvent.stackTitle = stackTitle;
            trackEvent.folioFulfillmentId = folioId;
            trackEvent.folioName = folioName;

            // price and currency can be provided as either formatted value or price amount in micros.
            if (Strings.isNullOrEmpty(priceAmountMicros) || Strings.isNullOrEmpty(currencyCode)) {
                trackEvent.price = AnalyticsEventHelper.getPriceFromFormattedPrice(formattedPrice);
                trackEvent.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(formattedPrice);

            } else {
                trackEvent.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
                trackEvent.currencyCode = currencyCode;
            }

            trackEvent.custom1 = custom1;
            trackEvent.custom2 = custom2;
            trackEvent.custom3 = custom3;
            trackEvent.custom4 = custom4;
            trackEvent.custom5 = custom5;
            trackEvent.custom6 = custom6;
            trackEvent.custom7 = custom7;
            trackEvent.custom8 = custom8;
            trackEvent.custom9 = custom9;
            trackEvent.custom10 = custom10;
            result = sendTrackEvent(trackEvent);
        }
        return result;


    }

    /**
     * Custom usage of the SDK to trigger various events
     */
    public boolean trackCustom(TrackEventType eventType, String productId, String folioName, String formattedPrice, String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {

            TrackEvent trackEvent = getBasicEvent(eventType);

            trackEvent.productId = productId;
            trackEvent.screenId = screenId;
            trackEvent.stackId = stackId;
            trackEvent.stackTitle = stackTitle;
            trackEvent.folioName = folioName;
            trackEvent.price = AnalyticsEventHelper.getPriceFromFormattedPrice(formattedPrice);
            trackEvent.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(formattedPrice);
            trackEvent.custom1 = custom1;
            trackEvent.custom2 = custom2;
            trackEvent.custom3 = custom3;
            trackEvent.custom4 = custom4;
            trackEvent.custom5 = custom5;
            trackEvent.custom6 = custom6;
            trackEvent.custom7 = custom7;
            trackEvent.custom8 = custom8;
            trackEvent.custom9 = custom9;
            trackEvent.custom10 = custom10;
            result = sendTrackEvent(trackEvent);
        }
        return result;
    }

    /**
     * Creates TrackEventType.FOLIO_DOWNLOAD_START TrackEvent and sends it to the tracking pipeline.
     * Ignored if the folio id is null or empty.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadStarted(String folioId, String folioName, PurchaseType entitlementCategory, String subscriberId, String subscriberType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            // Null or empty folio ids are dropped without sending, and false is returned.
            if (folioId != null && !folioId.isEmpty()) {
                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
                trackEvent.folioFulfillmentId = folioId;
                trackEvent.folioName = folioName;
                trackEvent.purchaseType = entitlementCategory;
                trackEvent.subscriberId = subscriberId;
                trackEvent.subscriberType = subscriberType;

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;
    }

    /**
     * Creates TrackEventType.FOLIO_DOWNLOAD_FAIL TrackEvent and sends it to the tracking pipeline.
     * Ignored if the folio or the error type is null.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null && errorType != null ) {
                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);

                trackEvent.folioFulfillmentId = folio.getId();
                trackEvent.folioName = folio.getIssueId();
                trackEvent.errorType = errorType;
                trackEvent.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                trackEvent.subscriberId = folio.getSubscriberId();
                trackEvent.subscriberType = folio.getSubscriberType();

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;
    }

    /**
     * Creates TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR TrackEvent and sends it to the tracking pipeline.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null && errorType != null ) {
                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);

                trackEvent.folioFulfillmentId = folio.getId();
                trackEvent.folioName = folio.getIssueId();
                trackEvent.errorType = errorType;
                trackEvent.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                trackEvent.subscriberId = folio.getSubscriberId();
                trackEvent.subscriberType = folio.getSubscriberType();

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;
    }


    /**
     * Tracks resuming of a folio download.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadResume(String folioId) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folioId != null && !folioId.isEmpty()) {
                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
                trackEvent.folioFulfillmentId = folioId;

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;

    }

    /**
     * Tracks cancelling of a folio download.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadCancelled(Folio folio) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null) {

                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
                trackEvent.folioFulfillmentId = folio.getId();
                trackEvent.folioName = folio.getIssueId();
                trackEvent.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                trackEvent.subscriberId = folio.getSubscriberId();
                trackEvent.subscriberType = folio.getSubscriberType();

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;

    }


    /**
     * Tracks pausing of a folio download with the given download state.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState analyticsFolioDownloadPathingState) {

        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null ) {

                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
                trackEvent.folioFulfillmentId = folio.getId();
                trackEvent.folioName = folio.getIssueId();
                trackEvent.downloadState = analyticsFolioDownloadPathingState;
                trackEvent.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                trackEvent.subscriberId = folio.getSubscriberId();
                trackEvent.subscriberType = folio.getSubscriberType();

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;
    }

    /**
     * Tracks completion of a folio download.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folioFulfillmentId != null && !folioFulfillmentId.isEmpty()) {
                TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);

                trackEvent.folioFulfillmentId = folioFulfillmentId;
                trackEvent.folioName = folioName;
                trackEvent.purchaseType = purchaseType;
                trackEvent.subscriberId = subscriberId;
                trackEvent.subscriberType = subscriberType;

                result = sendTrackEvent(trackEvent);
            }
        }

        return result;

    }


    /**
     * Overlay view tracking; no event is sent.
     *
     * @return always false
     */
    public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {

        // The enabled check still runs, which can start the pipeline as a side effect, but nothing
        // is sent.
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
        }

        return false;
    }

    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType) {
        EngagementType engagementType  = EngagementType.USER_INITIATED;
        // This uses the last stored stack and screen indexes, with no triggering overlay.
        return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, engagementType, null, null);
    }

    /**
     * Tracks the start of an overlay.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex, EngagementType engagementType, String triggeringOverlayName, OverlayType triggeringOverlayType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType);
            trackEvent.stackId = String.valueOf(stackIndex);
            trackEvent.screenId = String.valueOf(screenIndex);
            trackEvent.engagementType = engagementType;
            trackEvent.triggeringOverlayId = triggeringOverlayName;
            trackEvent.triggeringOverlayType = triggeringOverlayType;
            result = sendTrackEvent(trackEvent);
        }
        return result;
    }

    /**
     * Tracks the stop of an overlay.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType);
            result = sendTrackEvent(trackEvent);
        }

        return result;
    }

    /**
     * Tracks the start of a video overlay; times are converted from milliseconds to seconds.
     */
    public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int durationMillis, int offsetMillis) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);
            trackEvent.stackId = String.valueOf(stackIndex);
            trackEvent.screenId = String.valueOf(screenIndex);
            // Integer division truncates: 1999 ms gives 1 second, and anything under 1000 ms gives
            // 0.
            trackEvent.videoLength = durationMillis / 1000;
            trackEvent.videoOffset = offsetMillis / 1000;
            sendTrackEvent(trackEvent);
        }
    }

    /**
     * Tracks the stop of a video overlay.
     */
    public void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int offsetMillis) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);
            trackEvent.stackId = String.valueOf(stackIndex);
            trackEvent.screenId = String.valueOf(screenIndex);
            trackEvent.videoOffset = offsetMillis / 1000;
            sendTrackEvent(trackEvent);
        }
    }

    /**
     * Tracks the pause of a video overlay.
     */
    public void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int offsetMillis) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);
            trackEvent.stackId = String.valueOf(stackIndex);
            trackEvent.screenId = String.valueOf(screenIndex);
            trackEvent.videoOffset = offsetMillis / 1000;
            sendTrackEvent(trackEvent);
        }
    }

    /**
     * Tracks the resume of a video overlay.
     */
    public void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int offsetMillis) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);
            trackEvent.stackId = String.valueOf(stackIndex);
            trackEvent.screenId = String.valueOf(screenIndex);
            trackEvent.videoOffset = offsetMillis / 1000;
            sendTrackEvent(trackEvent);
        }
    }

    /**
     * Tracks URL clicks; application overlays are tracked as app URL clicks.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackURLClicks(String url, UrlDestination urlDestination, String overlayName, OverlayType overlayType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEventType type = TrackEventType.FOLIO_URL_CLICK;
            // Application overlays are reported as app URL clicks; every other type, including
            // null, is reported as a folio URL click.
            if (overlayType == OverlayType.APPLICATION)
                type = TrackEventType.APP_URL_CLICK;

            TrackEvent trackEvent = getBasicEvent(type);
            trackEvent.url = url;
            trackEvent.urlDestination = urlDestination;
            trackEvent.overlayName = overlayName;
            trackEvent.overlayType = overlayType;
            result = sendTrackEvent(trackEvent);
        }

        return result;
    }

    /**
     * Creates TrackEventType.FOLIO_ARTICLE_END_REACHED TrackEvent and sends it to the tracking pipeline.
     *
     * @return true if the event has been processed, otherwise false
     */
    public boolean trackFolioEndOfArticleReached() {

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent trackEvent = getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
            return sendTrackEvent(trackEvent);
        }

        return false;
    }

    /**
     * Indicates if the folio view is recreated due to changing configuration.
     * False if the folio view is not created yet.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
        return _folioActivityChangingConfiguration;
    }

    // ****************************************************************************
    // Activity Lifecycle

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The name and configuration flag are read here, on the lifecycle thread, while the
        // activity is still valid.
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        trackActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivityResumed(activity);
        // This matches on the local class name string, so renaming or moving the activity class
        // would break it.
        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
            // When folio view is resumed, the recreate due to changing configuration process is complete.
            _folioActivityChangingConfiguration = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());
        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
            // When the folio view is stopped, accept whatever changing configuration state it has.
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
    }
}
