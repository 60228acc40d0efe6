/*
 * Two-way JSON bridge between a WebView's JavaScript and named native services. Events coming in
 * through out() are dispatched by type: one records the JS object to call back, the API-ready
 * event records version and id and activates all registered services, and the actions event routes
 * each action to the service named by its destination. Replies go out as javascript: URLs posted
 * to the UI thread.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.Version;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public class JsApiMediator {
	
	/**
	 * Compared with the serialized message's String.length() in sendToBridge, so the limit counts
	 * characters, not bytes.
	 */
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024; //1 MB
	
	@Inject ThreadUtils _threadUtils;
	
	/**
	 * Services keyed by name; an action's destination must equal one of these keys. LinkedHashMap
	 * keeps registration order, which is the order services are activated in.
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
	
	private WebView _webView = null;
	
	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	
	private Boolean _canSendPartialInput = null;
	
	public JsApiMediator(WebView webView) {
		_webView = webView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	
	/**
	 * Called from JavaScript with either one event object or an array of them; any other JSON
	 * value is ignored. A parse or structure error is logged and ends processing, so array items
	 * after a bad one are dropped.
	 */
	@JavascriptInterface
	public void out(String json) {
		Object inObject;
		JSONArray jsonArray;
		try {
			inObject = new JSONTokener(json).nextValue();
			if (inObject instanceof JSONArray) {
				jsonArray = (JSONArray)inObject;
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					processJson(((JSONArray)inObject).getJSONObject(i));
				}
			} else if (inObject instanceof JSONObject){
				processJson((JSONObject)inObject);
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", json);
		}
	}

	
	/**
	 * Puts "path" into the caller's own object, then sends it as a one-element array to the
	 * bridge's _update method, e.g. path libraryService.folioMap yields
	 * [{...,"path":"libraryService.folioMap"}].
	 */
	public void sendJsonUpdate(JSONObject update, String path) {
		try {
				update.put("path", path);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(update);
                sendToBridge(jsonArray, "_update");
		} catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	//Protected Vers --------------------------------------------------------------------------------------------------------------
	
	
	protected String getJsApiReadyEventType() {return "";};
	
	protected String getJsApiActionsEventType() {return "";};
	
	//Private Vers --------------------------------------------------------------------------------------------------------------
	
	private void initializeServices() {
		JSONObject json = null;
		JSONArray jsonArray = new JSONArray();
		
		// Activating a service also registers this mediator with it, so its later updates reach
		// this WebView. Null init JSON is skipped, and the batch is sent even if it ends up empty.
		for(JsApiService service : _services.values()) {
			json = service.activate(this);
			if (json != null) {
				jsonArray.put(json);
			}
		}
		
		sendToBridge(jsonArray, "_initialize");
	}
	
	private void processJson(JSONObject outObject) throws JSONException {
		JSONObject eventJson = outObject.getJSONObject("event");
		String eventType = null;

		eventType = eventJson.getString("type");

		if (eventType.equals("BridgeInitialized")) {
			_bridgeLocation = eventJson.getString("bridgeLocation");
		} else if (eventType.equals(getJsApiReadyEventType())) {
			// BridgeInitialized must come before this event, because initializeServices sends at
			// once and the send reads _bridgeLocation and _apiVersion.
			_apiVersion = Version.fromString(eventJson.getString("version"));
			_apiId = eventJson.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
			initializeServices();
		} else if (eventType.equals(getJsApiActionsEventType())) {
			JSONArray jsonArray = eventJson.getJSONArray("actions");
			int count = jsonArray.length();
			JsApiAction action;
			for (int i = 0; i < count; i++) {
				action = new JsApiAction(jsonArray.getJSONObject(i));
				// Actions for unregistered destinations are dropped without a log entry.
				if (_services.containsKey(action.getDestination())) {
					_services.get(action.getDestination()).processAction(action);
				}
			}
		}
	}

	private boolean canSendPartialInput() {
		if (_canSendPartialInput == null) {
			// Computed once from the first API version received; a later ready event does not
			// change it.
			_canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
		}
		return _canSendPartialInput;
	}
	
	private void sendToBridge(JSONArray jsonArray, final String method) {
		final String messageString = jsonArray.toString();
		if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
		}
		Runnable send = new Runnable() {
			@Override
			public void run() {
				_webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, messageString, method));
			}	
		};
		// WebView.loadUrl must run on the UI thread, while out() is called on the WebView's
		// JavaScript bridge thread.
		_threadUtils.runOnUiThread(send);
	}
	
	//Getters and setters --------------------------------------------------------------------------------------------------------
	
	public String getId() {
		return _apiId;
	}
}
