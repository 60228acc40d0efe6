/*
 * Parses one bridge message into its action, path and data. The constructor throws JSONException
 * when any of them is missing or when data is not an object. getDestination picks the target
 * service from the path.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
	public JsApiAction(JSONObject o) throws JSONException {
		action = o.getString("action");
		path = o.getString("path");
		data = o.getJSONObject("data");
	}

	public final String action;
	public final String path;
	public final JSONObject data;

	// The destination is the first dot-separated segment of the path.
	public String getDestination() {
		// For example, "dialogService.open" gives "dialogService", and a path without dots is
		// returned whole.
		return _pathPattern.split(path)[0];
	}

	private static final Pattern _pathPattern = Pattern.compile("\\.");
}
