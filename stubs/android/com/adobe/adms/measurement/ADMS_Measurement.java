/*
 * Stand-in for the outside analytics SDK's measurement object. It keeps what it is told and, on
 * track or trackLink, logs the hit it would send and records it, so what reached it can be read.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";
    private static ADMS_Measurement _instance;

    private final Map<String, String> _variables = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> _sentHits = new ArrayList<Map<String, String>>();
    private Activity _activity;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (_instance == null) {
            _instance = new ADMS_Measurement();
        }
        return _instance;
    }

    public synchronized void startActivity(Activity activity) {
        _activity = activity;
    }

    public synchronized void stopActivity() {
        _activity = null;
    }

    public synchronized void setProducts(String products) { put("products", products); }
    public synchronized void setAppState(String appState) { put("appState", appState); }
    public synchronized void setEvents(String events) { put("events", events); }
    public synchronized void setEvar(int index, String value) { put("eVar" + index, value); }
    public synchronized void setProp(int index, String value) { put("prop" + index, value); }
    public synchronized void setVisitorID(String visitorId) { put("visitorID", visitorId); }
    public synchronized void setCharSet(String charSet) { put("charSet", charSet); }
    public synchronized void setCurrencyCode(String currencyCode) { put("currencyCode", currencyCode); }
    public synchronized void setOfflineTrackingEnabled(boolean enabled) { put("offlineTracking", String.valueOf(enabled)); }

    public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
        put("reportSuiteIds", reportSuiteIds);
        put("trackingServer", trackingServer);
    }

    public synchronized void track() {
        send(new LinkedHashMap<String, String>(_variables));
    }

    /**
     * The variables argument is ignored in this stub and never reaches the recorded hit, whereas
     * the SDK applies those variables to this one link hit.
     */
    public synchronized void trackLink(String url, String linkName, String linkType, Hashtable<String, Object> contextData,
                                       Hashtable<String, Object> variables) {
        Map<String, String> hit = new LinkedHashMap<String, String>(_variables);
        hit.put("linkURL", url);
        hit.put("linkName", linkName);
        hit.put("linkType", linkType);
        if (contextData != null) {
            for (Map.Entry<String, Object> entry : contextData.entrySet()) {
                hit.put("c." + entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        send(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(_sentHits);
    }

    private void put(String name, String value) {
        if (value == null) {
            _variables.remove(name);
        } else {
            _variables.put(name, value);
        }
    }

    private void send(Map<String, String> hit) {
        // The per-hit variables are cleared once sent, as the SDK does; the configuration stays.
        _variables.remove("events");
        _variables.remove("products");
        _sentHits.add(hit);
        Log.i(TAG, "hit " + hit);
    }
}
