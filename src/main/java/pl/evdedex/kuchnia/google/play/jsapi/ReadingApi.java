/*
 * Exposes the currently open folio to the bridge as readingService.currentFolio. Activation sends
 * the current folio and subscribes both to its own signals and to the view model's current-folio
 * change. On that change, subscriptions move from the old folio to the new one, and the new folio
 * is pushed in full.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.signal.ChangeSignalMessage;
import pl.evdedex.kuchnia.google.play.signal.Signal;

@Singleton
public class ReadingApi extends FolioApiService {
	
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
	
	private FolioViewModel _folioViewModel;
	
	@Inject
	public ReadingApi(FolioViewModel folioViewModel) {
		_folioViewModel = folioViewModel;
	}
	
	public String getName() {
		return "readingService";
	}
	
	
	//Protected Vers
	
	@Override
	protected JSONObject getInitJson() {
		JSONObject out = null;		
		
		try {
			out = getFolioUpdateJson(getCurrentFolio());
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }

		return out;
	}
	
	@Override
	public JSONObject onActivate() {
		
		init();
		
		addFolioSignals(getCurrentFolio());
		
		// init above must have created the handler before it is added here.
		_folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

		return super.onActivate();
	}

	@Override
	protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("update", update);
		// Every folio update targets currentFolio, which becomes readingService.currentFolio once
		// the service name is put in front.
		sendUpdate(jsonObject, "currentFolio");
	}
	
	protected void init() {
		super.init();
		
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
			@Override
			public void onDispatch(ChangeSignalMessage<Folio> message) {
				onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
			}
		};
	}
	
	//Private Vers
	
	private Folio getCurrentFolio() {
		return _folioViewModel.getCurrentFolio();
	}
	
	//Listeners
	
	private void onCurrentFolioChanged(Folio oldValue, Folio newValue) {
		removeFolioSignals(oldValue);
		if (newValue != null) {
			addFolioSignals(newValue);
			try {
				// No path is given, so sendJsonUpdate sets "path" to readingService, the same
				// value getFolioUpdateJson already put there. A null new folio sends nothing.
				sendUpdate(getFolioUpdateJson(newValue));
			} catch (JSONException ex) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
			}
		}
	}
	
	private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
		JSONObject out = new JSONObject();
		// Same shape as the init JSON: {"path":"readingService","update":{"currentFolio":...}}.
		out.put("path", getName());

		JSONObject update = new JSONObject();
		update.put("currentFolio", getFolioJson(folio));
		
		out.put("update", update);
		return out;
	}
}
