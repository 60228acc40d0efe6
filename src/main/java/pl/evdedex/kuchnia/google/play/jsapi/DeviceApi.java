/*
 * Publishes device and network facts to JavaScript. getInitJson sends a snapshot of the device id,
 * OS, device name, purchasing availability and connectivity. onActivate subscribes to the
 * NetworkUtils change signal, so each later connectivity change is pushed through sendUpdate with
 * fresh isOnline and networkType values.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.purchasing.PurchasingServiceFactory;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.NetworkType;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;

@Singleton
public class DeviceApi extends JsApiService
{
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;
    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    DeviceApi(DeviceUtils deviceUtils,
              NetworkUtils networkUtils,
              PurchasingServiceFactory purchasingServiceFactory)
    {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }
    
    @Override
    public String getName()
    {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject initJson = null;
        try
        {
            final String DEVICE_ID = "deviceId";
            final String OPERATING_SYSTEM = "os";
            final String DEVICE_NAME = "deviceName";
            final String IS_PURCHASING_ENABLED = "isPurchasingEnabled";
            final String IS_ONLINE = "isOnline";
            final String NETWORK_TYPE = "networkType";
            final String OMNITURE_VISITOR_ID = "omnitureVisitorId";
            initJson = new JSONObject();
            JSONObject update = new JSONObject();

            initJson.put("path", getName());
            
            update.put   (DEVICE_ID,   _deviceUtils.getDeviceId());
            // The OS value is the platform prefix plus the release string, for example "Android
            // 4.4" on a device whose release is 4.4.
            update.put   (OPERATING_SYSTEM,    "Android " + Build.VERSION.RELEASE);
            update.put(DEVICE_NAME, _deviceUtils.getDeviceName());
            // Purchasing counts as enabled whenever the factory returns any service object.
            update.put(IS_PURCHASING_ENABLED, _purchasingServiceFactory.getPurchasingService() != null);
            // The init payload reads online state from NetworkUtils.isOnline, while later updates
            // derive it from the dispatched NetworkInfo.
            update.put(IS_ONLINE, _networkUtils.isOnline());
            update.put(NETWORK_TYPE, NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The visitor id key reuses the same device id as deviceId.
            update.put(OMNITURE_VISITOR_ID, _deviceUtils.getDeviceId());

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
    public JSONObject onActivate()
    {
        // Each onActivate adds a new handler to the signal, and the field holds only the most
        // recent one.
        _networkChangeHandler = new Signal.Handler<NetworkInfo>()
        {
            @Override
            public void onDispatch(NetworkInfo networkInfo)
            {
                final String IS_ONLINE = "isOnline";
                final String NETWORK_TYPE = "networkType";

                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();

                // A null or disconnected NetworkInfo counts as offline, and offline always reports
                // the UNKNOWN type without asking NetworkType. A disconnected network therefore
                // yields isOnline false and the text of UNKNOWN as networkType.
                boolean online = networkInfo != null && networkInfo.isConnected();

                try
                {
                    update.put(NETWORK_TYPE, online ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    update.put(IS_ONLINE, online);

                    json.put("update", update);
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                // Sent after the try block, so even after a JSONException the object goes out with
                // whatever keys were put. It never carries a path key.
                sendUpdate(json);
            }
        };

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        return super.onActivate();
    }
}
