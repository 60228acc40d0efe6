/*
 * Signs a user in against the direct entitlement endpoint and returns the parsed reply. getToken
 * reads the protocol version and the endpoint from SettingsService. It packs the credentials and
 * device identifiers into a request built by HttpUtils and hands a successful body to
 * DirectEntitlementParser. A failed status is stored in the response instead, and the connection
 * is disconnected once the exchange ends.
 */
package pl.evdedex.kuchnia.google.play.entitlement;

import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;

@Singleton
public class DirectEntitlementService {
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;

	@Inject
	public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;
	}

	/**
	 * Empty or null credentials, a missing endpoint or no connection all return a default response
	 * without throwing. Settings, connection and parser errors propagate to the caller.
	 */
	public DirectEntitlementResponse getToken(String username, String password) throws Exception {
		HttpURLConnection connection = null;
		DirectEntitlementResponse parsedResult = new DirectEntitlementResponse();

		if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
			String httpMethod = "GET";
			String postBody = null;

			// Version 1 sends the credentials as GET parameters, and version 2 switches to POST
			// with an escaped XML body. Any other value keeps GET and adds no credentials.
			if (version == 1) {			
				parameters.add(new BasicNameValuePair("emailAddress", username));
				parameters.add(new BasicNameValuePair("password", password));

			} else if (version == 2) {
				httpMethod = "POST";
				postBody = _xmlParser.createCredentialsPayload(username, password);
			}

			// Device identifiers are added for every version, after any credential parameters.
			parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

			try {
				String serviceUrl = _settingsService.getString("Endpoints/DirectEntitlement");
				if (!Strings.isNullOrEmpty(serviceUrl)) {
					List<Header> headers = new ArrayList<Header>();
					headers.add(new BasicHeader("Accept", "application/xml"));

					// The endpoint gets /SignInWithCredentials appended, and replies are requested
					// as XML.
					connection = _httpUtils.createConnection(UriUtils.combinePathParts(serviceUrl, "/SignInWithCredentials"), parameters, postBody, headers, "application/xml", httpMethod, 0L);
					if (connection != null) {
						connection.connect();
					
						int httpResponseCode = connection.getResponseCode();
						if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
							// On success, httpResponseCode comes from the result element in the
							// body, not from the HTTP status.
							parsedResult = _xmlParser.parseSignInResponse(connection.getInputStream());
						} else {
							// Here the HTTP status itself, for example 401, is recorded, and token
							// stays null.
							parsedResult.httpResponseCode = httpResponseCode;
							DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", httpResponseCode);
						}
					} else {
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", serviceUrl);
					}
				} else {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Guards against a null return from the parser, so callers always receive an object.
			if (parsedResult == null) {
				parsedResult = new DirectEntitlementResponse();
			}
		} else {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
		}

		return parsedResult;
	}
}
