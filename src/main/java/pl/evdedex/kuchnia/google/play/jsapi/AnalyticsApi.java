/*
 * Bridges analytics calls from JavaScript to the native TrackerService. call reads the action's
 * method name plus its event and variables objects. For the two purchase methods or a custom
 * event, it pulls a fixed set of string fields out of variables and forwards them to the tracker
 * in one call. getCustomEventType matches custom events by name to one of ten TrackEventType
 * values, and unmatched names are dropped without logging. The injected tracker is the only state,
 * and the @Singleton scope shares one instance.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.analytics.PurchaseType;
import pl.evdedex.kuchnia.google.play.analytics.TrackEventType;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

@Singleton
public class AnalyticsApi extends JsApiService
{
    /**
     * Set once by the injected constructor and used by both tracking calls in call.
     */
    TrackerService _trackerService;
    
    @Inject
    AnalyticsApi(TrackerService trackerService)
    {
        _trackerService = trackerService;
    }
    
    /**
     * Also used as the "path" value in getInitJson, so the two always agree.
     */
    @Override
    public String getName()
    {
        return "analyticsService";
    }
    
    @Override
    protected JSONObject getInitJson()
    {
        // The init payload carries only the path, with no update object. On a JSONException the
        // method returns null instead of a partial object.
        JSONObject initJson = null;
        try
        {
            initJson = new JSONObject();
            initJson.put("path", getName());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }
        return initJson;
    }
    
    @Override
    protected void call(JsApiAction action)
    {
        // Any JSONException from the required lookups below ends the call with one warning and no
        // tracking, including a missing method, event or variables entry.
        try
        {
            final String METHOD = "method";
            String method = action.data.getString(METHOD);
            final String EVENT = "event";
            final String VARIABLES = "variables";
            final String ENTITLEMENT_CATEGORY = "entitlementCategory";
            final String PRODUCT_ID = "productId";
            final String FOLIO_MANIFEST_ID   = "folioManifestId";
            final String SCREEN_ID           = "screenId";
            final String STACK_ID            = "stackId";
            final String STACK_TITLE         = "stackTitle";
            final String CUSTOM_VARIABLE_1   = "customVariable1";
            final String CUSTOM_VARIABLE_2   = "customVariable2";
            final String CUSTOM_VARIABLE_3   = "customVariable3";
            final String CUSTOM_VARIABLE_4   = "customVariable4";
            final String CUSTOM_VARIABLE_5   = "customVariable5";
            final String CUSTOM_VARIABLE_6   = "customVariable6";
            final String CUSTOM_VARIABLE_7   = "customVariable7";
            final String CUSTOM_VARIABLE_8   = "customVariable8";
            final String CUSTOM_VARIABLE_9   = "customVariable9";
            final String CUSTOM_VARIABLE_10  = "customVariable10";
            final String PURCHASE_PRICE      = "purchasePrice";
            final String TRACK_PURCHASE_START = "trackPurchaseStart";
            final String TRACK_PURCHASE_COMPLETE = "trackPurchaseComplete";
            final String TRACK_CUSTOM_EVENT = "trackCustomEvent";
            final String ANALYTICS_EVENT = "analyticsEvent";
            // event and variables are fetched with getJSONObject before the method is checked. An
            // action without them therefore fails for every method, and an unsupported method then
            // gets the not-found warning rather than the unsupported one.
            JSONObject event = action.data.getJSONObject(EVENT);
            JSONObject variables = event.getJSONObject(VARIABLES);
            // String.equals is case sensitive, so "TrackPurchaseStart" falls through to the
            // unsupported-method warning.
            if (method.equals(TRACK_PURCHASE_START))
            {
                // optString returns an empty string for a missing key and converts non-string
                // values to text, so every field below is non-null; a numeric productId of 42
                // arrives as "42".
                String entitlementCategoryString = variables.optString(ENTITLEMENT_CATEGORY);
                // The category string may be empty and is handed to PurchaseType.fromString as is;
                // how an empty or unknown value maps is decided there.
                PurchaseType purchasetype =  PurchaseType.fromString(entitlementCategoryString);
                String productId = variables.optString(PRODUCT_ID);
                String folioManifestId = variables.optString(FOLIO_MANIFEST_ID);
                String screenId = variables.optString(SCREEN_ID);
                String stackId = variables.optString(STACK_ID);
                String stackTitle = variables.optString(STACK_TITLE);
                String customVariable1 = variables.optString(CUSTOM_VARIABLE_1);
                String customVariable2 = variables.optString(CUSTOM_VARIABLE_2);
                String customVariable3 = variables.optString(CUSTOM_VARIABLE_3);
                String customVariable4 = variables.optString(CUSTOM_VARIABLE_4);
                String customVariable5 = variables.optString(CUSTOM_VARIABLE_5);
                String customVariable6 = variables.optString(CUSTOM_VARIABLE_6);
                String customVariable7 = variables.optString(CUSTOM_VARIABLE_7);
                String customVariable8 = variables.optString(CUSTOM_VARIABLE_8);
                String customVariable9 = variables.optString(CUSTOM_VARIABLE_9);
                String customVariable10 = variables.optString(CUSTOM_VARIABLE_10);

                // The start event passes an empty string in the slot where the complete branch
                // passes the purchase price, and nulls in the two slots after it.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, purchasetype, productId, "", folioManifestId, "", null, null, screenId, stackId, stackTitle, customVariable1, customVariable2, customVariable3, customVariable4, customVariable5, customVariable6, customVariable7, customVariable8, customVariable9, customVariable10);

            }
            else if (method.equals(TRACK_PURCHASE_COMPLETE))
            {
                String entitlementCategoryString = variables.optString(ENTITLEMENT_CATEGORY);
                PurchaseType purchasetype =  PurchaseType.fromString(entitlementCategoryString);
                String productId = variables.optString(PRODUCT_ID);
                String folioManifestId = variables.optString(FOLIO_MANIFEST_ID);

                // The price is read as text and forwarded unparsed, so a JSON number such as 2.99
                // becomes "2.99".
                String price = variables.optString(PURCHASE_PRICE);

                String screenId = variables.optString(SCREEN_ID);
                String stackId = variables.optString(STACK_ID);
                String stackTitle = variables.optString(STACK_TITLE);

                String customVariable1 = variables.optString(CUSTOM_VARIABLE_1);
                String customVariable2 = variables.optString(CUSTOM_VARIABLE_2);
                String customVariable3 = variables.optString(CUSTOM_VARIABLE_3);
                String customVariable4 = variables.optString(CUSTOM_VARIABLE_4);
                String customVariable5 = variables.optString(CUSTOM_VARIABLE_5);
                String customVariable6 = variables.optString(CUSTOM_VARIABLE_6);
                String customVariable7 = variables.optString(CUSTOM_VARIABLE_7);
                String customVariable8 = variables.optString(CUSTOM_VARIABLE_8);
                String customVariable9 = variables.optString(CUSTOM_VARIABLE_9);
                String customVariable10 = variables.optString(CUSTOM_VARIABLE_10);

                // Same argument layout as the start branch, except for the event type and the
                // price slot.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, purchasetype, productId, "", folioManifestId, price, null, null, screenId, stackId, stackTitle, customVariable1, customVariable2, customVariable3, customVariable4, customVariable5, customVariable6, customVariable7, customVariable8, customVariable9, customVariable10);
            }
            else if (method.equals(TRACK_CUSTOM_EVENT))
            {
                // Unlike the other fields, the event name is read from the event object itself,
                // not from its variables.
                String analyticsEvent = event.optString(ANALYTICS_EVENT);

                // null here means the name matched none of the ten custom events.
                TrackEventType trackEventType = getCustomEventType(analyticsEvent);

                // No entitlement category is read for custom events, because trackCustom takes no
                // purchase type.
                String productId = variables.optString(PRODUCT_ID);
                String folioManifestId = variables.optString(FOLIO_MANIFEST_ID);
                String price = variables.optString(PURCHASE_PRICE);
                String screenId = variables.optString(SCREEN_ID);
                String stackId = variables.optString(STACK_ID);
                String stackTitle = variables.optString(STACK_TITLE);
                String customVariable1 = variables.optString(CUSTOM_VARIABLE_1);
                String customVariable2 = variables.optString(CUSTOM_VARIABLE_2);
                String customVariable3 = variables.optString(CUSTOM_VARIABLE_3);
                String customVariable4 = variables.optString(CUSTOM_VARIABLE_4);
                String customVariable5 = variables.optString(CUSTOM_VARIABLE_5);
                String customVariable6 = variables.optString(CUSTOM_VARIABLE_6);
                String customVariable7 = variables.optString(CUSTOM_VARIABLE_7);
                String customVariable8 = variables.optString(CUSTOM_VARIABLE_8);
                String customVariable9 = variables.optString(CUSTOM_VARIABLE_9);
                String customVariable10 = variables.optString(CUSTOM_VARIABLE_10);

                // An unrecognised name such as "customEvent11" leaves trackEventType null, and the
                // call returns without tracking or logging.
                if (trackEventType != null )
                {
                    _trackerService.trackCustom(trackEventType, productId, folioManifestId, price, screenId, stackId, stackTitle, customVariable1, customVariable2, customVariable3, customVariable4, customVariable5, customVariable6, customVariable7, customVariable8, customVariable9, customVariable10);
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    /**
     * Maps the exact names customEvent1 through customEvent10 to the matching TrackEventType
     * constants through a chain of equals checks. Anything else returns null, including the empty
     * string that a missing analyticsEvent key produces. For example, "customEvent7" yields
     * CUSTOM_EVENT7, while "CustomEvent7" yields null.
     */
    private TrackEventType getCustomEventType(String eventEventType)
    {
        TrackEventType eventType = null;
        if (eventEventType != null)
        {
            final String CUSTOM_EVENT1 = "customEvent1";
            final String CUSTOM_EVENT2 = "customEvent2";
            final String CUSTOM_EVENT3 = "customEvent3";
            final String CUSTOM_EVENT4 = "customEvent4";
            final String CUSTOM_EVENT5 = "customEvent5";
            final String CUSTOM_EVENT6 = "customEvent6";
            final String CUSTOM_EVENT7 = "customEvent7";
            final String CUSTOM_EVENT8 = "customEvent8";
            final String CUSTOM_EVENT9 = "customEvent9";
            final String CUSTOM_EVENT10 = "customEvent10";

            if (eventEventType.equals(CUSTOM_EVENT1))
            {
                eventType = TrackEventType.CUSTOM_EVENT1;
            }
            else if (eventEventType.equals(CUSTOM_EVENT2))
            {
                eventType = TrackEventType.CUSTOM_EVENT2;
            }
            else if (eventEventType.equals(CUSTOM_EVENT3))
            {
                eventType = TrackEventType.CUSTOM_EVENT3;
            }
            else if (eventEventType.equals(CUSTOM_EVENT4))
            {
                eventType = TrackEventType.CUSTOM_EVENT4;
            }
            else if (eventEventType.equals(CUSTOM_EVENT5))
            {
                eventType = TrackEventType.CUSTOM_EVENT5;
            }
            else if (eventEventType.equals(CUSTOM_EVENT6))
            {
                eventType = TrackEventType.CUSTOM_EVENT6;
            }
            else if (eventEventType.equals(CUSTOM_EVENT7))
            {
                eventType = TrackEventType.CUSTOM_EVENT7;
            }
            else if (eventEventType.equals(CUSTOM_EVENT8))
            {
                eventType = TrackEventType.CUSTOM_EVENT8;
            }
            else if (eventEventType.equals(CUSTOM_EVENT9))
            {
                eventType = TrackEventType.CUSTOM_EVENT9;
            }
            else if (eventEventType.equals(CUSTOM_EVENT10))
            {
                eventType = TrackEventType.CUSTOM_EVENT10;
            }
        }
        return eventType;
    }
    
    
}
