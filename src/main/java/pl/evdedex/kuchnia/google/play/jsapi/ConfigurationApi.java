/*
 * Lets JavaScript read application identity values and ask whether a URL can be opened on the
 * device. getInitJson reports the application id, marketing version and viewer version in one
 * payload. call answers canOpenURL requests by asking the ExternalIntentHandler and sending the
 * result back with the caller's callback id.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;

public class ConfigurationApi extends JsApiService
{
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;
    
    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler)
    {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }
    
    
    @Override
    public String getName()
    {
        return "configurationService";
    }
    
    @Override
    protected JSONObject getInitJson()
    {
        JSONObject initJson = null;
        try
        {
            final String APPLICATION_ID = "applicationID";
            final String APPLICATION_VERSION = "applicationVersion";
            final String ADOBE_APPLICATION_VERSION = "adobeApplicationVersion";
            initJson = new JSONObject();
            JSONObject update = new JSONObject();

            initJson.put("path", getName());

            update.put(APPLICATION_ID, _deviceUtils.getApplicationId());
            update.put(APPLICATION_VERSION, _deviceUtils.getMarketingVersion());
            // The viewer version comes from a static value on MainApplication, not from
            // DeviceUtils.
            update.put(ADOBE_APPLICATION_VERSION, MainApplication.VIEWER_VERSION.toString());

            initJson.put("update", update);
            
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
        try
        {
            final String METHOD = "method";
            final String CAN_OPEN_URL = "canOpenURL";
            String method = action.data.getString(METHOD);

            // Matching is case sensitive, and any other name gets the unsupported-method warning.
            if (method.equals(CAN_OPEN_URL))
            {
                final String CALLBACK_ID = "callbackId";
                final String URL = "url";
                final String URL_CAN_BE_OPENED = "urlCanBeOpened";

                // getString throws when url or callbackId is absent, which lands in the catch
                // below as the not-found warning. Values that are present but empty return
                // silently with no reply.
                String url = action.data.getString(URL);
                String callbackId = action.data.getString(CALLBACK_ID);

                if (Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(callbackId))
                {
                    return;
                }

                // The reply has no path key and holds only the echoed callbackId and the result,
                // for example {update: {callbackId: "c1", urlCanBeOpened: false}}.
                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();
                update.put(CALLBACK_ID, callbackId );
                update.put(URL_CAN_BE_OPENED, canUrlBeOpened(url));
                json.put("update", update);

                sendUpdate(json);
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
     * Parses the text with Uri.parse and asks the ExternalIntentHandler whether it can handle the
     * result. Any exception from either step yields false, so a reply is still sent for a
     * malformed URL.
     */
    private boolean canUrlBeOpened(String url)
    {
        boolean canBeOpened = false;

        try {
            Uri uri = Uri.parse(url);
            canBeOpened = _externalIntentHandler.canHandleUri(uri);
        }
        catch (Exception e)
        {
            // a url that cannot be handled counts as not openable
        }

        return canBeOpened;
    }
}
