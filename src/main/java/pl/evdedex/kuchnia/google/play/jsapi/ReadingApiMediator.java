/*
 * Wires the reading-related JavaScript APIs into a WebView bridge. On construction it registers
 * seven injected API services in the inherited _services table, each under the name its own
 * getName reports. It also supplies the ready and actions event type strings that the
 * JsApiMediator base class asks for.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator {
	@Inject ReadingApi			 _readingApi;
	@Inject TransactionApi	 _transactionApi;
	@Inject DialogApi				 _dialogApi;
	@Inject DeviceApi				 _deviceApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject AnalyticsApi 		 _analyticsApi;
	@Inject FolioDataApi 		 _folioDataApi;
	
	public ReadingApiMediator(WebView webView) {
		super(webView);
		
		_services.put(_readingApi.getName(), 			_readingApi);
		_services.put(_transactionApi.getName(), 	_transactionApi);
		_services.put(_dialogApi.getName(), 			_dialogApi);
		_services.put(_deviceApi.getName(), 			_deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), 		_analyticsApi);
		_services.put(_folioDataApi.getName(), 		_folioDataApi);
	}

	@Override
	protected String getJsApiReadyEventType() {
		return "ReadingAPIReady";
	}

	@Override
	protected String getJsApiActionsEventType() {
		return "ReadingAPIActions";
	}
}
