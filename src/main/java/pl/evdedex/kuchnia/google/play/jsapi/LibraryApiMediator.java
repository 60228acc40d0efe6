/*
 * Mediator for the library page: it registers eight injected services and names the ready and
 * actions event types it reacts to.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {
	
	@Inject AnalyticsApi _analyticsApi;
	@Inject AuthenticationApi _authenticationApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject DeviceApi _deviceApi;
	@Inject DialogApi _dialogApi;
	@Inject LibraryApi _libraryApi;
    @Inject SettingsApi _settingsApi;
	@Inject TransactionApi _transactionApi;
	
	public LibraryApiMediator(WebView webView) {
		// Injection runs inside super(), so the service fields are already set when they are
		// registered below. Each name becomes a destination that actions must match, and
		// registration order is activation order.
		super(webView);
		
		//Register services by name
		_services.put(_authenticationApi.getName(), _authenticationApi);
		_services.put(_libraryApi.getName(), _libraryApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_settingsApi.getName(), _settingsApi);
	}
	
	
	//Protected Vers
	
	@Override
	protected String getJsApiReadyEventType() {
		// Event types matched against the event type in processJson.
		return "LibraryAPIReady";
	}
	
	@Override
	protected String getJsApiActionsEventType() {
		return "LibraryAPIActions";
	}
	
}
