/*
 * Shared base for bridge services that push folio data to JavaScript. init() builds two signal
 * handlers, and addFolioSignals/removeFolioSignals attach them to or detach them from a folio's
 * change signal and its current-operations add and remove signals. On a change, native property
 * names are turned into JavaScript keys through FOLIO_PROP_NAME_MAP and values through
 * getFolioJsonValue, and the result goes to the subclass's sendFolioUpdate. getFolioJson builds a
 * full snapshot from the same two lookups. init() must run before addFolioSignals, or null
 * handlers are registered.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.operation.BaseFolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioArchive;
import pl.evdedex.kuchnia.google.play.library.operation.FolioPurchase;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationOwner;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;

public abstract class FolioApiService extends JsApiService {

	/**
	 * A change to any of these native properties makes onFolioChanged recompute and send the
	 * derived "state" code.
	 */
	protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
			"currentStateChangingOperation",
			"isInstalled",
			"canDownload",
			"canPurchase"
	);

	/**
	 * Keys are native property names, as found in PropertyChange and accepted by
	 * getFolioJsonValue. Values are the keys used in the JSON sent to JavaScript, e.g. "isFree"
	 * goes out as "broker" and "description" as "folioDescription". As a HashMap it gives
	 * getFolioJson no fixed key order.
	 */
	protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {
		{
			put("id", "id");
			put("downloadSize", "downloadSize");
			put("magazineTitle", "title");
			put("canDownload", "isDownloadable");
			put("isViewable", "isViewable");
			put("canArchive", "isArchivable");
			put("canUpdate", "isUpdatable");
			put("productId", "productId");
			put("folioNumber", "folioNumber");
			put("date", "publicationDate");
			put("description", "folioDescription");
			put("price", "price");
			put("filter", "filter");
			put("targetDimensions", "targetDimensions");
			put("canPurchase", "isPurchasable");
			put("entitlementType", "entitlementType");
			put("hasSections", "hasSections");
			put("isFree", "broker");
			put("isCompatible", "isCompatible");
			put("state", "state");
			put("currentTransactions", "currentTransactions");
			put("isThirdPartyEntitled", "isThirdPartyEntitled");
			put("storeDescription", "description");
		}
	};
	/**
	 * Both handlers stay null until init() runs, and removeFolioSignals removes whatever instances
	 * the fields hold at that moment.
	 */
	private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
	private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

	/**
	 * Calling this again replaces the handlers, so handlers already registered on a folio can no
	 * longer be removed through removeFolioSignals.
	 */
	protected void init() {
		_folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Folio>> folioChanges) {
				onFolioChanged(folioChanges);
			}
		};
		_folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
			@Override
			public void onDispatch(List<Operation<?>> folioChanges) {
				onFolioCurrentOperationsChanged(folioChanges);
			}
		};
	}

	/**
	 * The folio is taken from the first change and used for every later entry of the batch. An
	 * empty list leaves it null, so nothing is sent.
	 */
	protected void onFolioChanged(List<PropertyChange<Folio>> folioChanges) {
		try {
			JSONObject data = new JSONObject();
			Iterator<PropertyChange<Folio>> folioChangedIt = folioChanges.iterator();
			boolean stateChanged = false;
			Folio folio = null;
			while (folioChangedIt.hasNext()) {
				PropertyChange<Folio> folioChanged = folioChangedIt.next();
				if (folio == null) {
					folio = folioChanged.getChangedObject();
				}
				String jsName = FOLIO_PROP_NAME_MAP.get(folioChanged.getPropertyName());
				Object jsValue = getFolioJsonValue(
						folio,
						folioChanged.getPropertyName(),
						folioChanged.getNewValue()
				);
				// Unmapped names and null values are skipped. For example, a "date" change on a
				// folio with no date resolves to null and is left out.
				if (jsName != null && jsValue != null) {
					data.put(jsName, jsValue);
				}
				if (FOLIO_STATE_PROPERTIES.contains(folioChanged.getPropertyName())) {
					stateChanged = true;
				}

				// isThirdPartyEntitled is derived from the entitlement type, so it is resent
				// whenever that type changes.
				if ("entitlementType".equals(folioChanged.getPropertyName())) {
					data.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
				}

				// isFree feeds both the price text and the entitlement fallback, so both are
				// recomputed with it.
				if ("isFree".equals(folioChanged.getPropertyName())) {
					data.put("price", getFolioJsonValue(folio, "price", null));
					data.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
				}
			}
			// State is computed once after the whole batch. During an archive getFolioState
			// returns null, and org.json's put with a null value removes the key, so no state is
			// sent.
			if (stateChanged) {
				data.put("state", getFolioState(folio));
			}

			if (folio != null && data.length() > 0) {
				sendFolioUpdate(data, folio);
			}


		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * The first operation's owner identifies the folio, and the full list of current operation ids
	 * is resent, not only the changed ones. An empty list or a non-Folio owner is ignored.
	 */
	protected void onFolioCurrentOperationsChanged(
			List<Operation<?>> operations) {
		if (operations.size() > 0) {
			OperationOwner owner = operations.get(0).getOwner();
			if (owner instanceof Folio) {
				Folio folio = (Folio) owner;
				JSONArray transactionArr = new JSONArray();
				Iterator<String> idsIt = folio.getCurrentOperations().keySet().iterator();
				while (idsIt.hasNext()) {
					transactionArr.put(idsIt.next());
				}
				JSONObject data = new JSONObject();
				try {
					data.put("currentTransactions", transactionArr);
					sendFolioUpdate(data, folio);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		}
	}

	/**
	 * A null folio is ignored. The same operations handler serves both the add and the remove
	 * signal, since either one triggers a full resend.
	 */
	protected void addFolioSignals(Folio folio) {
		if (folio != null) {
			folio.getChangedSignal().add(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().add(
					_folioCurrentOperationsChanged
			);
			folio.getCurrentOperations().getRemoveSignal().add(
					_folioCurrentOperationsChanged
			);
		}
	}

	protected void removeFolioSignals(Folio folio) {
		if (folio != null) {
			folio.getChangedSignal().remove(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().remove(
					_folioCurrentOperationsChanged
			);
			folio.getCurrentOperations().getRemoveSignal().remove(
					_folioCurrentOperationsChanged
			);
		}
	}

	/**
	 * Every mapped property is resolved with a null propertyValue, so values come from the folio's
	 * getters. Properties that resolve to null are dropped by put, so their keys are absent.
	 */
	protected JSONObject getFolioJson(Folio folio) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("type", "Folio");
		for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
			Object value = getFolioJsonValue(
					folio,
					entry.getKey(),
					null
			);
			data.put(entry.getValue(), value);
		}
		return data;
	}

	protected String getFolioBroker(Folio folio) {
		// Free folios report "noChargeStore", and all others report the fixed paid-store string.
		return folio.isFree() ? "noChargeStore" : "appleStore";
	}

	/**
	 * A running download gives 201, a purchase 101, and an archive gives null. Other operation
	 * types and idle folios fall through to the fixed checks: installed 1000, downloadable 200,
	 * purchasable 100, else 50. For example, an idle, uninstalled, downloadable folio gives 200.
	 */
	protected Integer getFolioState(Folio folio) {
		Integer state = 0;
		Operation op = folio.getCurrentStateChangingOperation();
		if (op != null) {
			if (op instanceof BaseFolioDownload) {
				state = 201;
			} else if (op instanceof FolioPurchase) {
				state = 101;
			} else if (op instanceof FolioArchive) {
				return null;
			}
		}
		if (state == 0) {
			if (folio.isInstalled()) {
				state = 1000;
			} else if (folio.canDownload()) {
				state = 200;
			} else if (folio.canPurchase()) {
				state = 100;
			} else {
				state = 50;
			}
		}
		return state;

	}

	/**
	 * Known strings map to 1 through 5, e.g. "subscription" gives 3, and an unknown string gives
	 * 0. A null or empty type falls back to isFree: 1 if free, else 0.
	 */
	protected int getFolioEntitlementType(Folio folio) {
		int type = 1;
		String entitlementType = folio.getEntitlementType();
		if (!Strings.isNullOrEmpty(entitlementType)) {
			if (entitlementType.equals("free")) {
				type = 1;
			} else if (entitlementType.equals("receipt")) {
				type = 2;
			} else if (entitlementType.equals("subscription")) {
				type = 3;
			} else if (entitlementType.equals("integrator")) {
				type = 4;
			} else if (entitlementType.equals("promotion")) {
				type = 5;
			} else {
				type = 0;
			}
		} else {
			if (folio.isFree()) {
				type = 1;
			} else {
				type = 0;
			}
		}
		return type;
	}

	protected String getFolioPrice(Folio folio) {
		// Free folios show the localized "free" string resource instead of their price.
		return folio.isFree() ?	MainApplication.getAppContext().getResources().getString(R.string.free) : folio.getPrice();
	}

	/**
	 * For plain properties, a non-null propertyValue from a change event wins, otherwise the
	 * getter is used. hasSections, isFree, price, entitlementType, state, currentTransactions and
	 * isThirdPartyEntitled ignore propertyValue and are always recomputed from the folio. Unknown
	 * names give null.
	 */
	protected Object getFolioJsonValue(Folio folio, String propertyName,
			Object propertyValue) {
		Object jsValue = null;
		if (propertyName.equals("id")) {
			jsValue = propertyValue == null ? folio.getId() : propertyValue;
		} else if (propertyName.equals("downloadSize")) {
			jsValue = propertyValue == null ? folio.getDownloadSize() : propertyValue;
		} else if (propertyName.equals("magazineTitle")) {
			jsValue = propertyValue == null ? folio.getMagazineTitle() : propertyValue;
		} else if (propertyName.equals("canDownload")) {
			jsValue = propertyValue == null ? folio.canDownload() : propertyValue;
		} else if (propertyName.equals("isViewable")) {
			jsValue = propertyValue == null ? folio.isViewable() : propertyValue;
		} else if (propertyName.equals("canArchive")) {
			jsValue = propertyValue == null ? folio.canArchive() : propertyValue;
		} else if (propertyName.equals("canUpdate")) {
			jsValue = propertyValue == null ? folio.canUpdate() : propertyValue;
		} else if (propertyName.equals("canPurchase")) {
			jsValue = propertyValue == null ? folio.canPurchase() : propertyValue;
		} else if (propertyName.equals("productId")) {
			jsValue = propertyValue == null ? folio.getProductId() : propertyValue;
		} else if (propertyName.equals("folioNumber")) {
			jsValue = propertyValue == null ? folio.getFolioNumber() : propertyValue;
		} else if (propertyName.equals("date")) {
			// Dates are sent as epoch milliseconds, and a propertyValue that is not a Date is
			// ignored in favour of the folio's own date.
			jsValue = (propertyValue != null && propertyValue instanceof Date) ? Long.valueOf(((Date)propertyValue).getTime()) : (folio.getDate() != null ? Long.valueOf(folio.getDate().getTime()) : null);
		} else if (propertyName.equals("description")) {
			jsValue = propertyValue == null ? folio.getDescription() : propertyValue;
		} else if (propertyName.equals("filter")) {
			jsValue = propertyValue == null ? folio.getFilter() : propertyValue;
		} else if (propertyName.equals("targetDimensions")) {
			// targetDimensions is sent as its toString text, or null when the folio has none.
			jsValue = propertyValue == null ? (folio
					.getTargetDimensions() == null ? null : folio
					.getTargetDimensions().toString()) : propertyValue;
		} else if (propertyName.equals("isCompatible")) {
			jsValue = propertyValue == null ? folio.isCompatible() : propertyValue;
		} else if (propertyName.equals("hasSections")) {
			// Sections are not supported, so this is always false.
			jsValue = false;
		} else if (propertyName.equals("isFree")) {
			jsValue = getFolioBroker(folio);
		} else if (propertyName.equals("price")) {
			jsValue = getFolioPrice(folio);
		} else if (propertyName.equals("entitlementType")) {
			jsValue = getFolioEntitlementType(folio);
		} else if (propertyName.equals("state")) {
			jsValue = getFolioState(folio);

		} else if (propertyName.equals("currentTransactions")) {
			// Transaction ids are the keys of the folio's current-operations map.
			JSONArray transactionArr = new JSONArray();
			Iterator<String> idsIt = folio.getCurrentOperations().keySet().iterator();
			while (idsIt.hasNext()) {
				transactionArr.put(idsIt.next());
			}
			jsValue = transactionArr;
		} else if (propertyName.equals("isThirdPartyEntitled")) {
			jsValue = "integrator".equals(folio.getEntitlementType());
		} else if (propertyName.equals("storeDescription")) {
			jsValue = propertyValue == null ? folio.getStoreDescription() : propertyValue;
		}

		else {
			jsValue = null;
		}
		return jsValue;
	}

	/**
	 * data holds only the keys being updated, and the subclass decides how and where to deliver
	 * them.
	 */
	protected abstract void sendFolioUpdate(JSONObject data, Folio folio)
			throws JSONException;
}
