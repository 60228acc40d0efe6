package pl.evdedex.kuchnia.google.play.logging;

import android.os.Build;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Sends client events to the logging endpoint over HTTP on the background executor.
 */
@Singleton
public class LoggingService {
    /**
     * Reference to the service that provides settings.
     */
    @Inject SettingsService _settingsService;

    /**
     * Reference to the service that provides device info.
     */
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Reference to the service that makes http calls.
     */
    @Inject
    HttpUtils _httpUtils;

    /**
     * Reference to executor to execute calls in background.
     */
    @Inject BackgroundExecutor _backgroundExecutor;

    public enum ClientEvent {
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
        VIEWER_CATALOG_ERROR("ViewerCatalogError"),
        VIEWER_MANIFEST_ERROR("ViewerManifestError"),
        VIEWER_ARTICLE_ERROR("ViewerArticleError"),
        VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
        VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
        VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
        VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
        ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");

        private String _event;

        private ClientEvent(String e) {
            _event = e;
        }

        @Override
        public String toString() {
            return _event;
        }
    };

    public enum ClientEventErrorType {
        XML_PARSE("xmlParse"),
        JSON_PARSE("jsonParse"),
        /**
         * INCOMPLETE_DOWNLOAD shares the wire value "jsonParse" with JSON_PARSE, so the server
         * cannot tell them apart.
         */
        INCOMPLETE_DOWNLOAD("jsonParse"),
        ENTITLEMENT("entitlement"),
        FAILURE_RESPONSE("failureResponse"),
        MISSING_DATA("missingData"),
        EXTRACTION("extraction"),
        VALIDATE("validate"),
        UNAVAILABLE("unavailable"),
        UNCATELOGED("uncateloged"),
        REGISTER_DEVICE("registerDevice");

        private String _type;

        private ClientEventErrorType(String t) {
            _type = t;
        }

        @Override
        public String toString() {
            return _type;
        }
    };

    public enum ClientEventUnderlyingReason {
        CANNOT_PARSE_RESPONSE("CannotParseResponse"),
        REQUEST_FAILED("RequestFailed"),
        MD5_MISMATCH("MD5Mismatch"),
        ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
        CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
        ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
        FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
        ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
        CANNOT_ADD_RECEIPT("CannotAddReceipt"),
        PURCHASE_FAILED("PurchaseFailed"),
        CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
        MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
        WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
        USER_NOT_SIGNED_IN("UserNotSignedIn"),
        PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
        CANNOT_CONTACT_STORE("CannotContactStore"),
        CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
        CANNOT_FIND_RECEIPT("CannotFindReceipt"),
        BILLING_SERVICE_FAILURE("BillingServiceFailure"),
        INVALID_BROKER("InvalidBroker"),
        ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
        PUBLICATION_CONFIGURATION("PublicationConfiguration"),
        UNKNOWN("unknown"),
        INVALID_PURCHASE("InvalidPurchase");

        private String _reason;

        private ClientEventUnderlyingReason(String r) {
            _reason = r;
        }

        @Override
        public String toString() {
            return _reason;
        }
    };

    public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * Null fields are still put in the map; getKeyValuePairsString drops them later.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("httpStatusCode", httpStatusCode);
            map.put("httpStatusString", httpStatusString);
            map.put("message", message);
            map.put("requestUrl", requestUrl);
            map.put("entitlementTicket", entitlementTicket);
            return map;
        }
    };

    @Inject
    public LoggingService() {

    }

    /**
     * Logs the provided client event information.
     * @param issueId An issueId that this event is for.
     * @param event A client event.
     * @param externalErrorCode An external error code that happen in this client event.
     * @param errorType An error type for this client event.
     * @param data A string representing data relevant to this client event.
     */
    public void logClientEvent(String issueId, ClientEvent event, String externalErrorCode, ClientEventErrorType errorType, String data) {
        // A null event is sent with no code parameter, because sendClientEvent skips empty values.
        String code = event == null ? null : event.toString();

        Map<String, String> map = new HashMap<String, String>();

        map.put("externalErrorCode", externalErrorCode);
        map.put("errorType", errorType != null ? errorType.toString() : null);

        sendClientEventInBackground(
            issueId,
            code,
            getKeyValuePairsString(map),
            data
        );
    }

    /**
     * Logs the provided client event information.
     * @param issueId An issueId that this event is for.
     * @param event A client event.
     * @param externalErrorCode An external error code that happen in this client event.
     * @param errorType An error type for this client event.
     * @param integratorId An integratorId for this event.
     * @param articleId An articleId for this event.
     * @param responseSizeExpected A response http size expected as string.
     * @param responseSizeActual  A response http size actual as string.
     * @param reason An underlying reason of this event.
     * @param payload A payload object for this event.
     */
    public void logClientEvent(String issueId,
                               ClientEvent event,
                               String externalErrorCode,
                               ClientEventErrorType errorType,
                               String integratorId,
                               String articleId,
                               String responseSizeExpected,
                               String responseSizeActual,
                               ClientEventUnderlyingReason reason,
                               ClientEventPayload payload) {

        Map<String, String> map = new HashMap<String, String>();

        map.put("articleId", articleId);
        map.put("integratorId", integratorId);
        map.put("responseSizeActual", responseSizeActual);
        map.put("responseSizeExpected", responseSizeExpected);
        // The key is spelled "underlayingReason"; the server receives it with that spelling.
        map.put("underlayingReason", reason == null ? null :reason.toString());

        // HashMap order is not defined, so the order of key=value pairs in data may vary.
        String data = getKeyValuePairsString(map);

        if (payload != null ) {
            // Payload pairs are joined after the other pairs with one space; an all-null payload
            // leaves a trailing space.
            data += " " + getKeyValuePairsString(payload.getPropertiesMap());
        }

        logClientEvent(
            issueId,
            event,
            externalErrorCode,
            errorType,
            data
        );
    }

    public LoggingServiceParameterBuilder createLogBuilder() {
        return new LoggingServiceParameterBuilder(this);
    }



    /**
     * Sends a log for a specific event. This method is non-blocking.
     * @param issueId An issueId that this event is for.
     * @param code An event code that will be used for categorization.
     * @param description A short description of the event.
     * @param data A string that represents what happens here.
     */
    public void sendClientEventInBackground(final String issueId, final String code, final String description, final String data) {
        Runnable backgroundRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; the network call must stay off the UI thread.
                LoggingService.this.sendClientEvent(issueId, code, description, data);
            }
        };
        _backgroundExecutor.execute(backgroundRunnable);
    }

    /**
     * Sends a log for a specific event.
     * @param issueId An issueId that this event is for.
     * @param code An event code that will be used for categorization.
     * @param description A short description of the event.
     * @param data A string that represents what happens here.
     */
    public void sendClientEvent(String issueId, String code, String description, String data) {
        String loggingServiceUrl = getServiceUrl();

        // With no endpoint configured, events are dropped quietly.
        if (Strings.isNullOrEmpty(loggingServiceUrl)) {
            return;
        }

        HttpURLConnection connection = null;

        List<NameValuePair> queryParams = getDefaultQueryParams();

        if (!Strings.isNullOrEmpty(issueId)) {
            queryParams.add(new BasicNameValuePair("issueId", issueId));
        }

        if (!Strings.isNullOrEmpty(code)) {
            queryParams.add(new BasicNameValuePair("code", code));
        }

        if (!Strings.isNullOrEmpty(description)) {
            queryParams.add(new BasicNameValuePair("description", description));
        }

        if (!Strings.isNullOrEmpty(data)) {
            queryParams.add(new BasicNameValuePair("data", data));
        }

        try {
            String logEventUrl = UriUtils.combinePathParts(loggingServiceUrl, "/logClientEvent");
            connection = _httpUtils.createConnection(logEventUrl, queryParams);
            if (connection != null) {
                // Read timeout of 5000 ms; the connect timeout is left to createConnection.
                connection.setReadTimeout(5000);
                connection.connect();

                // getResponseCode also throws IOException, which is caught below and logged.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
                } else {
                    DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
                }
            }
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.LOGGING, ex, "Error while logClientEvent");
        } finally {
            // Disconnect runs on both success and failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns a string representing the client version.
     * @return The client version.
     */
    protected String getClientVersion() {
        return _deviceUtils.getClientVersion();
    }

    /**
     * Returns query parameter list with default values.
     * @return A param list with default values.
     */
    protected List<NameValuePair> getDefaultQueryParams() {
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        queryParams.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
        queryParams.add(new BasicNameValuePair("clientVersion", getClientVersion()));
        queryParams.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        // Default params go in first, so they precede the event-specific ones in the query.
        queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

        return queryParams;
    }



    /**
     * Returns the endpoint for the service.
     * @return null if no endpoint is specified, otherwise the endpoint for this service.
     */
    protected String getServiceUrl() {
        // A dedicated endpoint gets "loggingservice" appended; the fulfillment fallback is used as
        // is.
        String url = _settingsService.getString("Endpoints/LoggingService");
        if (Strings.isNullOrEmpty(url)) {
            // Fall back on the fulfillment URL.
            url = _settingsService.getString("Endpoints/FulfillmentOrigin");
        } else {
            if (!url.endsWith("loggingservice")) {
                url = UriUtils.combinePathParts(url, "loggingservice");
            }
        }
        return url;
    }

    /**
     * Gets the string for the Map.
     * @param map The map.
     * @return A string combining keys in the map.
     */
    protected String getKeyValuePairsString(Map<String, String> map) {
        String string = "";
        // Null values are skipped; pairs are joined with single spaces, e.g. {a=1, b=null, c=2}
        // gives "a=1 c=2" in map order.
        for(Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                string += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
            }
        }

        if (!Strings.isNullOrEmpty(string)) {
            // Removes the trailing separator; an empty or all-null map returns "".
            string = string.substring(0, string.length() - 1);
        }

        return string;
    }
}
