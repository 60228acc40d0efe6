/*
 * Wraps the Adobe ADMS_Measurement tracker and forwards every call unchanged to one instance
 * obtained from the context, so callers depend on this class and not on the library directly.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement {

	private final ADMS_Measurement _tracker;
	
	public CustomAppMeasurement(Context context) {
		// sharedInstance returns the library's shared tracker, so every wrapper built this way
		// drives the same tracker state.
		_tracker = ADMS_Measurement.sharedInstance(context);
	}

	/**
	 * Pairs with stopActivity, which takes no argument and stops whatever activity was started
	 * here.
	 */
	public void startActivity(Activity activity) {
        _tracker.startActivity(activity);
    }

    public void stopActivity() {
        _tracker.stopActivity();
    }

    public void setProducts(String products) {
        _tracker.setProducts(products);
    }

    public void setAppState(final String state) {
        _tracker.setAppState(state);
    }

    public void setEvents(final String events) {
        _tracker.setEvents(events);
    }

    public void setEvar(int eVarNumber, final String values) {
        _tracker.setEvar(eVarNumber, values);
    }

    public void setProp(int propNumber, final String value) {
        _tracker.setProp(propNumber, value);
    }

    public void setVisitorId(final String visitorIdentifier) {
    	_tracker.setVisitorID(visitorIdentifier);
	}

    /**
     * Sets the report suite and the tracking server the tracker reports to.
     */
    public void configureMeasurement(final String reportSuiteID, final String trackingServer) {
        _tracker.configureMeasurement(reportSuiteID, trackingServer);
    }

    public void setCharSet(final String charSet) {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(final String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(final boolean enableOfflineTracking) {
        _tracker.setOfflineTrackingEnabled(enableOfflineTracking);
    }

    public void track() {
        _tracker.track();
    }

    /**
     * The url, link name and type and both hashtables are forwarded in the same order the
     * library's trackLink takes them.
     */
    public void trackLink(String url, String linkName, String linkType,
			Hashtable<String, Object> kellyContextData, Hashtable<String, Object> adobeContextData) {
    	_tracker.trackLink(url, linkName, linkType, kellyContextData, adobeContextData);
    }

}
