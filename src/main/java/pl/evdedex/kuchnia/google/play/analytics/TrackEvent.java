/*
 * Holds every parameter one analytics event may carry as public mutable fields, plus the list of
 * event types it reports. Callers build it around one TrackEventType and fill in fields. They may
 * derive related events with the two duplicate factories, which copy a fixed subset of fields onto
 * a fresh event that has a single new type. getEventsString turns the type list into
 * comma-separated keys.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;

/**
 * container class for all possible event parameter fields
 */
public class TrackEvent
{
    /**
     * The constructor seeds this list with one type, and more may be added later. getName reads
     * only the first entry.
     */
    public List<TrackEventType> eventTypes;
    // 	* properties
    public String publicationId;
    public String segmentId;
    public String folioFulfillmentId;
    public String stackId;
    public String screenId;
    public String visitorId;
    public String eventContext;
    public String viewerVersion;
    public String applicationVersion;
    public String folioName;
    public AnalyticsOrientation orientation;
    public LayoutType folioLayoutType;
    public SupportedOrientations folioSupportedOrientations;
    public String osVersion;
    public NetworkStatus networkStatus;
    public String adTitle;
    public AnalyticsMarketPlace marketplace;
    public String contentType;
    public String contentTitle;
    public String stackTitle;
    public String overlayName;
    public OverlayType overlayType;
    public String videoName;
    public PurchaseType purchaseType;
    public double videoLength;
    public double videoOffset;
    public String subscriberId;
    public String subscriberType;
    /**
     * Starts at -1, not Java's default 0. Neither duplicate factory copies it, so duplicates keep
     * -1.
     */
    public double videoTimePlayed = -1;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;
    public ViewerType viewerType;
    public String sharingMode;
    /**
     * Defaults to 1 and is not copied by the duplicate factories.
     */
    public int units = 1;
    public String productId;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;

    public Activity activity;
    public String activityClassName;
    // 	* dynamic environment properties
    public String reportSuiteId;
    public String trackerServer;
    public String charSet;
    public String currencyCode;
    public AnalyticsMarketPlace distributionChannel;
    public boolean isChangingConfigurations;
    // 	* event
    public String price;
    public String url;
    public UrlDestination urlDestination;
    public String broker;

    public String startupSource;
    public String pushNotificationId;
    public EngagementType engagementType;
    public String pushNotificationType;

    public String downloadSource;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;

    public TrackEvent(TrackEventType eventType)
    {
        eventTypes = new LinkedList<TrackEventType>();
        eventTypes.add(eventType);
    }

    public String getName()
    {
        // Returns the display name of the first type, e.g. "App Startup" for an event built with
        // APP_START.
        return eventTypes.get(0).toString();
    }

    public String getEventsString()
    {
        // Each key is followed by a comma, so APP_START then FOLIO_CONTENT_VIEW gives
        // "event1,event2,".
        StringBuffer buffer = new StringBuffer();
        boolean loadPurchaseToEvent12 = false;

        for (TrackEventType eventType : eventTypes)
        {
            buffer.append(eventType.getKey());
            buffer.append(",");

            // Either purchase type switches the ending, so the trailing comma is kept for the
            // extra purchase token.
            if (eventType == TrackEventType.FOLIO_PURCHASE_START || eventType == TrackEventType.FOLIO_PURCHASE_COMPLETE)
            {
                loadPurchaseToEvent12 = true;
            }
        }

        String eventsString = null;
        if (loadPurchaseToEvent12 == false)
        {
            // Drops the final comma, so "event1,event2," becomes "event1,event2". The constructor
            // seeds one type, so at least one key and comma were appended.
            eventsString = buffer.substring(0, buffer.length() - 1);
        }
        else
        {
            // Keeps the comma and appends the literal, so FOLIO_PURCHASE_START alone gives
            // "event6,purchase".
            eventsString = buffer.append("purchase").toString();
        }

        return eventsString;
    }

    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent source, TrackEventType eventType)
    {
        // Starts from a fresh event whose type list holds only eventType. The source's list is not
        // carried over.
        TrackEvent duplicate  = new TrackEvent(eventType);
        // Copies the identity, version, device, channel and reporting-environment fields.
        // References are shared, not cloned, and all other fields keep their defaults.
        duplicate.publicationId = source.publicationId;
        duplicate.segmentId = source.segmentId;
        duplicate.visitorId = source.visitorId;
        duplicate.viewerVersion = source.viewerVersion;
        duplicate.applicationVersion = source.applicationVersion;
        duplicate.osVersion = source.osVersion;
        duplicate.orientation = source.orientation;
        duplicate.networkStatus = source.networkStatus;
        duplicate.distributionChannel = source.distributionChannel;
        duplicate.marketplace = source.marketplace;
        duplicate.viewerType = source.viewerType;

        duplicate.currencyCode = source.currencyCode;
        duplicate.charSet = source.charSet;
        duplicate.reportSuiteId = source.reportSuiteId;
        duplicate.trackerServer = source.trackerServer;

        return duplicate;
    }

    public static TrackEvent duplicateEventWithAllProperties(TrackEvent source, TrackEventType eventType)
    {
        // Reuses the basic copy, then adds the content, overlay, purchase, download, URL, video,
        // custom and notification fields.
        TrackEvent duplicate = TrackEvent.duplicateEventWithBasicProperties(source, eventType);
        duplicate.folioFulfillmentId = source.folioFulfillmentId;
        duplicate.stackId = source.stackId;

        duplicate.screenId = source.screenId;
        duplicate.contentTitle = source.contentTitle;
        duplicate.overlayName = source.overlayName;
        duplicate.overlayType = source.overlayType;
        duplicate.eventContext = source.eventContext;
        duplicate.folioName = source.folioName;
        duplicate.adTitle = source.adTitle;
        duplicate.contentType = source.contentType;
        duplicate.stackTitle = source.stackTitle;
        duplicate.purchaseType = source.purchaseType;
        duplicate.subscriberId = source.subscriberId;
        duplicate.subscriberType = source.subscriberType;
        duplicate.errorType = source.errorType;
        duplicate.downloadState = source.downloadState;
        duplicate.sharingMode = source.sharingMode;
        duplicate.videoName = source.videoName;
        duplicate.url = source.url;
        duplicate.urlDestination = source.urlDestination;
        duplicate.videoLength = source.videoLength;
        duplicate.videoOffset = source.videoOffset;
        duplicate.broker = source.broker;
        duplicate.price = source.price;
        duplicate.custom1 = source.custom1;
        duplicate.custom2 = source.custom2;
        duplicate.custom3 = source.custom3;
        duplicate.custom4 = source.custom4;
        duplicate.custom5 = source.custom5;
        duplicate.custom6 = source.custom6;
        duplicate.custom7 = source.custom7;
        duplicate.custom8 = source.custom8;
        duplicate.custom9 = source.custom9;
        duplicate.custom10 = source.custom10;

        duplicate.startupSource = source.startupSource;
        duplicate.pushNotificationId = source.pushNotificationId;
        duplicate.engagementType = source.engagementType;
        duplicate.pushNotificationType = source.pushNotificationType;

        // Neither factory copies these fields, so they stay at their defaults: folioLayoutType,
        // folioSupportedOrientations, videoTimePlayed, units, productId, activity,
        // activityClassName, isChangingConfigurations, triggeringOverlayId and
        // triggeringOverlayType.
        duplicate.downloadSource = source.downloadSource;

        return duplicate;
    }
}
