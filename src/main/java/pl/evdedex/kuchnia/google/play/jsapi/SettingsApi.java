/*
 * Exposes the analytics tracking setting to JavaScript as the settingsService bridge service.
 * getInitJson reports whether tracking is enabled, and onActivate subscribes to the tracker's
 * enabled signal so later changes are pushed as analytics updates. call handles the single
 * supported request, which opens the native settings screen.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.app.Activity;
import android.content.Intent;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.analytics.TrackerService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.settings.SettingsActivity;
import pl.evdedex.kuchnia.google.play.signal.Signal;

public class SettingsApi extends JsApiService {
	private Signal.Handler<Boolean> _changeHandler = null;
	private TrackerService 					_trackerService;
	
	@Inject
	public SettingsApi(TrackerService trackerService) {
		_trackerService = trackerService;
	}
	
	@Override
	public String getName() {
		return "settingsService";
	}

	/**
	 * Builds {path: settingsService, update: {analytics: {update: {isEnabled, isSupported:
	 * true}}}}, with isEnabled read from the tracker at call time; if any put fails, it logs the
	 * error and returns null instead of a partial object.
	 */
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject init = null;
		
		try {
			init		 			= new JSONObject();
			JSONObject update = new JSONObject();
			
			init.put("path", getName());
			
			JSONObject eval = new JSONObject();
			eval.put("isEnabled", _trackerService.getTrackerEnabled());
			eval.put("isSupported", true);
			
			JSONObject analytics = new JSONObject();
			analytics.put("update", eval);
			
			update.put("analytics", analytics);
			init.put("update", 			update);
			
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			init = null;
		}

		return init;
	}
	
	@Override
	protected void call(JsApiAction action)
	{
		JSONObject data = null;

		// Only 'displaySettingsDialog' is handled by the bridge
		try {
			data = action.data;
			// getString throws JSONException when data has no method key, which lands in the
			// warning below; any method other than displaySettingsDialog is only logged.
			String method = data.getString("method");

			if (method.equals("displaySettingsDialog")) {

				Activity activity				= MainApplication.getCurrentActivity();
				Intent toSettingsActivity = new Intent(activity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an already running SettingsActivity forward instead of
				// stacking another copy; request code 0 is passed to startActivityForResult.
				toSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivityForResult(toSettingsActivity, 0);

			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}

		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	@Override
	public JSONObject onActivate()
	{
		// On every dispatch of the tracker signal, the handler sends {path, update: {isEnabled}}
		// through sendUpdate, with analytics passed to it as a separate argument.
		_changeHandler = new Signal.Handler<Boolean>() {

			@Override
			public void onDispatch(Boolean data) {
				JSONObject update = new JSONObject();
				JSONObject eval 	= new JSONObject();
				try {
					update.put("path", SettingsApi.this.getName());
					
					eval.put("isEnabled", data);
					update.put("update", eval);
					
					sendUpdate(update, "analytics");
				}
				catch (JSONException error) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, error);
				}
			}
		};

		_trackerService.getTrackerEnabledSignal().add(_changeHandler);
	
		return super.onActivate();
	}
	
}
