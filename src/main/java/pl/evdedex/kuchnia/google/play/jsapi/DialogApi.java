/*
 * Handles JavaScript bridge calls for the service named "dialogService". Each call reads "method"
 * and "url" from the action data. "open" starts a WebViewActivity from the current activity with
 * the URL as an extra, and "openExternal" hands the parsed URI to the injected
 * ExternalIntentHandler. The init JSON sent for this service carries only its path.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.WebViewActivity;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;

@Singleton
public class DialogApi extends JsApiService {

	@Inject
	public DialogApi(ExternalIntentHandler externalIntentHandler) {
		_externalIntentHandler = externalIntentHandler;
	}

	ExternalIntentHandler _externalIntentHandler;

	@Override
	public String getName() {
		return "dialogService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject updateJSON = null;
		try {
			updateJSON = new JSONObject();
			updateJSON.put("path", getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			updateJSON = null;
		}
		return updateJSON;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String methodName = action.data.getString("method");
			JSONObject data = action.data;
			// The url is read before the method is checked, so a message without "url" throws and
			// is logged as a missing method even when the method is unsupported.
			String url = data.getString("url");
			if (methodName.equals("open")) {
				openUrl(url);
			} else if (methodName.equals("openExternal")){
				_externalIntentHandler.handleUri(Uri.parse(url));
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}


	private void openUrl(String url) {
		Activity baseHostActivity = MainApplication.getCurrentActivity();
		// With no current activity the request is only logged and nothing opens.
		if (baseHostActivity != null) {
			Intent intent = new Intent(baseHostActivity, WebViewActivity.class);
			intent.putExtra("url", url);
			// REORDER_TO_FRONT brings an existing WebViewActivity instance to the front instead of
			// stacking a new one, and the new url extra is delivered to it.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			baseHostActivity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
}
