/*
 * Exposes the library's folios to the bridge under the name libraryService. Activation sends the
 * whole folio list and subscribes to the model's add and remove signals. After that, each change
 * is pushed as an add or remove update at folioMap, and a change inside one folio goes to
 * folioMap['id']. Per-folio subscriptions go through the inherited addFolioSignals and
 * removeFolioSignals.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.collection.SignalingMap;

@Singleton
public class LibraryApi extends FolioApiService {
	
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	private LibraryModel _libraryModel = null;
	
	@Inject
	LibraryApi(LibraryModel libraryModel) {
		_libraryModel = libraryModel;
	}
	
	public String getName() {
		return "libraryService";
	}
	
	public JSONObject onActivate() {
		// init must run before the handlers are added, since it creates them. A null folio map
		// leaves the service with no add or remove subscriptions.
		init();
		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
		if (folioMap != null) {
			folioMap.getAddSignal().add(_folioAddedHandler);
			folioMap.getRemoveSignal().add(_folioRemovedHandler);
			for(Folio folio : folioMap.values()) {
				addFolioSignals(folio);
			}
		}
		
		return super.onActivate();
	}
	
	//Protected Vers
	
	@Override
	protected JSONObject getInitJson() {
		JSONObject result = null;
        try {
        	result = new JSONObject();
			result.put("path", getName());

			JSONObject update = new JSONObject();
			JSONArray array = new JSONArray();
			SignalingMap<String, Folio> folios = _libraryModel.getFolios();
			// Iterates the result of clone() instead of the live SignalingMap. A null map yields
			// an empty folioMap array.
			Map<String, Folio> folioMap = folios != null ? folios.clone() : null;
			
			if (folioMap != null) {
				for (Folio folio : folioMap.values()) {
					array.put(getFolioJson(folio));
				}
			}
			
			update.put("folioMap", array);
			result.put("update", update);
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
            // The mediator skips a null result, so on error this service sends no init data.
            result = null;
        }
		return result;
	}

	@Override
	protected void init() {
		super.init();
		_folioAddedHandler = new Signal.Handler<List<Folio>>() {
			@Override
			public void onDispatch(List<Folio> folios) {
				onFolioAdded(folios);
			}
		};
		
		_folioRemovedHandler = new Signal.Handler<List<Folio>>() {
			@Override
			public void onDispatch(List<Folio> folios) {
				onFolioRemoved(folios);
			}
		};
	}
	
	@Override
	protected void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("update", update);
		// Targets one folio by id, e.g. id abc gives libraryService.folioMap['abc'] once
		// sendUpdate adds the service name in front.
		sendUpdate(jsonObject, "folioMap['" + folio.getId() + "']");
	}
	
	//Private Vers
	
	private void sendFolioMapUpdate(JSONObject update) throws JSONException {
		sendUpdate(update, "folioMap");
	}
	
	//Listeners
	
	private void onFolioAdded(List<Folio> folios) {
		try {
			JSONObject json = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			
			for (Folio folio : folios) {
				// Subscribes each new folio so its later changes are forwarded, then sends
				// {"add":[...]} with the folios' JSON.
				addFolioSignals(folio);
				jsonArray.put(getFolioJson(folio));
			}
			
			json.put("add", jsonArray);
			sendFolioMapUpdate(json);
		} catch (JSONException ex) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}
	}
	
	private void onFolioRemoved(List<Folio> folios) {
		try {
			JSONObject json = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			
			for (Folio folio : folios) {
				removeFolioSignals(folio);
				// Removed folios are unsubscribed and sent by id only, as {"remove":[ids]}.
				jsonArray.put(folio.getId());
			}
			
			json.put("remove", jsonArray);
			sendFolioMapUpdate(json);
		} catch (JSONException ex) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
		}
	}
}
