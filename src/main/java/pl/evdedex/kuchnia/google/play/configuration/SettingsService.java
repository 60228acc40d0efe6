/*
 * Holds application settings as a mutable map read from LocalSettingsReader, then overwrites a
 * fixed set of endpoint entries with values fetched from a configuration service. The constructor
 * loads the local map, then either runs the fetch on the background executor when online, or
 * registers a network-change handler that runs it once connectivity returns. The fetch runs at
 * most once successfully, and it removes the handler after that success. getString also runs the
 * fetch synchronously for endpoint keys while it has not yet succeeded. The typed getters parse
 * the string value and return null when the key is missing or its value does not parse.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

@Singleton
public class SettingsService {

	/**
	 * Maps local setting keys to the endpoint names used in the service response. getString
	 * consults it to decide whether a key can trigger a fetch.
	 */
	static Map<String, String> _endpointMap = new HashMap<String, String>();
	static {
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}
	
	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;
	
	private Map<String, Object> _settings;

	@Inject
	public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader, 
			BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		
		_configService = configService;
		_localSettingsReader = localSettingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;
		
		// Must come before any getString call, since getString reads _settings. Field initializers
		// for the refresher and the handler have already run at this point, so both are usable
		// here.
		_settings = _localSettingsReader.getSettings();
		
		// run service
		String configServiceUrl = getString("Endpoints/ConfigurationServiceOrigin");
		if (!Strings.isNullOrEmpty(configServiceUrl)) {
			if (_networkUtils.isOnline()) 
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			else {
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		}
		else 
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
	}
	
	/**
	 * Synchronized on the Runnable, so a background run and an inline run from getString cannot
	 * fetch at the same time. The caller that waits then sees hasRetrievedEndpoints as true and
	 * skips the fetch.
	 */
	private Runnable _endpointSettingsRefresher = new Runnable() {
		public synchronized void run() { 
			if (!_configService.hasRetrievedEndpoints()) {
				ConfigService.ViewerRoleResponse configResponse = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"), 
						getString("AccountId"), getString("IntegratorId"), null);
				
				// Checked again because the fetch can fail. On failure no setting changes and the
				// handler stays registered, so a later network change triggers another attempt.
				if (_configService.hasRetrievedEndpoints()) {
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
					for(Map.Entry<String, String> entry : _endpointMap.entrySet()) {
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + configResponse.endpoints.get(entry.getValue()));
						// Stays null when the response lacks that endpoint name, and null is then
						// stored.
						String value = configResponse.endpoints.get(entry.getValue());
						if (_settings.containsKey(entry.getKey())) {
							// A local value keeps its path but takes the service host. For
							// example, a service URL with host H and path /base, combined with a
							// local URL with path /x, gives host H with path /base/x.
							value = replaceRootPath(configResponse.endpoints.get(entry.getValue()), _settings.get(entry.getKey()).toString());
						}
						_settings.put(entry.getKey(), value);
					}
					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		} 
	};
	
	/**
	 * Only schedules the fetch while online. Repeated dispatches are harmless because the
	 * refresher does nothing once endpoints are retrieved.
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		public void onDispatch(NetworkInfo networkInfo) {
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}	
		}
	};
	
	/**
	 * Builds a url with protocol, host and port of url1 and the path of url1 followed by the path of url2.
	 * Returns url2 when either url cannot be parsed.
	 * @return new path
	 */
	private String replaceRootPath(String url1, String url2) {
		URL parsedUrl1, parsedUrl2 = null;
		try {
			parsedUrl1 = new URL(url1);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + url1);
			return url2;
		}
		try {
			parsedUrl2 = new URL(url2);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + url2);
			return url2;
		}
		
		try {
			// getPath excludes the query and fragment, so any query or fragment on either URL is
			// dropped. A port of -1, meaning none was given, is passed through unchanged.
			parsedUrl1 = new URL(parsedUrl1.getProtocol(), parsedUrl1.getHost(), parsedUrl1.getPort(), parsedUrl1.getPath() + parsedUrl2.getPath());
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
		}
		
		// If composing the URL failed, the parsed service URL is returned unchanged.
		return parsedUrl1.toString();
	}
	
	public String getString(String key) {
		// The nested lookup uses a key that is not in _endpointMap, so it cannot recurse further.
		// The fetch runs on the calling thread and blocks until it finishes.
		if (_endpointMap.containsKey(key) && 
				!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) &&
				!_configService.hasRetrievedEndpoints() && _networkUtils.isOnline()) 
			_endpointSettingsRefresher.run();
		
		// The stored value must be a String. Non-string entries such as SupportedRenditions have
		// to be read through their own getter.
		return (String)_settings.get(key);
	}
	
	public Integer getInteger(String key) {
		String val = getString(key);
		// tryParse gives null for text that does not parse: "42" yields 42, and "4x" yields null.
		return (val == null) ? null : Ints.tryParse(val);
	}
	
	public Float getFloat(String key) {
		String val = getString(key);
		return (val == null) ? null : Floats.tryParse(val);
	}
	
	public Boolean getBoolean(String key) {
		String val = getString(key);
		// Only "true" or "false", in any case, are recognised; "yes" yields null.
		return (val == null) ? null : 
			  ("true".equalsIgnoreCase(val)) ? Boolean.TRUE :
			  ("false".equalsIgnoreCase(val)) ? Boolean.FALSE : null;
	}
	
	public Marketplace getMarketplace() {
		Marketplace mkt = Marketplace.NONE;
		// A missing Marketplace value makes equals throw on null, and the catch then leaves NONE.
		try {
			mkt = getString("Marketplace").equals("GooglePlay") ? Marketplace.GOOGLE : 
				getString("Marketplace").equals("Samsung") ? Marketplace.SAMSUNG :
				getString("Marketplace").equals("Amazon") ? Marketplace.AMAZON : Marketplace.NONE;
		} catch (Throwable ex) {
		}
		return mkt;
	}
	
	public Collection<TargetDimension> getSupportedRenditions() {
		return (Collection<TargetDimension>)_settings.get("SupportedRenditions");
	}
	
	public String getSupportedRenditionsAsServerString() {
		Collection<TargetDimension> renditions = getSupportedRenditions();
		// Joins each TargetDimension's toString with commas. A missing or empty collection yields
		// null rather than an empty string.
		return (renditions == null || renditions.size() <=0) ?
				null : Joiner.on(",").join(renditions);
	}
	
	public boolean isAdobeContentViewer() {
		// True when AccountId is missing or empty.
		return Strings.isNullOrEmpty(getString("AccountId"));
	}
}
