/*
 * Base for a named native service on the bridge: mediators activate it to get its initial JSON,
 * incoming actions are dispatched by action name, and updates are broadcast under the service
 * name.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public abstract class JsApiService {
	protected boolean _active = false;
	
	/**
	 * Copy-on-write set, so a broadcast loop iterates a snapshot, and activating again with the
	 * same mediator does not add it twice.
	 */
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();
	
	//Protected Vers
	protected abstract JSONObject getInitJson();
	
	//Public Vers
	public abstract String getName();
	
	public JSONObject onActivate() {
		return getInitJson();
	}
	
	/**
	 * Only the first activation runs onActivate, where subclasses attach their signal handlers;
	 * later mediators get getInitJson directly.
	 */
	public JSONObject activate(JsApiMediator mediator) {
		JSONObject out;
		
		_mediators.add(mediator);
		if (!_active) {
			_active = true;
			out = onActivate();
		} else {
			out = getInitJson();
		}

		return out;
	}
	
	
	public void processAction(JsApiAction action) {
		if (action.action.equals("add")) {
			add(action);
		} else if (action.action.equals("call")) {
			call(action);
		} else {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s",  action.action);
		}
	}
	
	protected void add(JsApiAction action) {}
	
	protected void call(JsApiAction action) {}
	
	protected void sendUpdate(JSONObject jsonObject) {
		sendUpdate(jsonObject, null);
	}
	
    protected void sendUpdate(JSONObject jsonObject, String path) {
        if (_active) {
            // The path is the service name, extended by a non-empty path, e.g. libraryService plus
            // folioMap gives libraryService.folioMap. Nothing is sent before the first activation.
            String servicePath = getName();
            if (!Strings.isNullOrEmpty(path)) {
                servicePath += "." + path;
            }
            for (JsApiMediator mediator : _mediators) {
                mediator.sendJsonUpdate(jsonObject, servicePath);
            }
        }
    }
}
