package pl.evdedex.kuchnia.google.play.utils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.net.HttpUrlConnectionFactory;

/**
 * General purpose HTTP utilities.
 */
@Singleton
public class HttpUtils {

    @Inject HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils() {

    }

    /**
     * Evaluate an HTTP status code for successful operation
     * @param httpStatusCode The HTTP status code to check
     * @return true if the status code is successful, or false if not
     */
    public static boolean isHttpSuccessful(int httpStatusCode) {
        // Only 2xx codes count as success. Redirects and informational codes fall outside both
        // this and isHttpError.
        return (httpStatusCode >= 200 && httpStatusCode < 300);
    }

    /**
     * Evaluate an HTTP status code for system error
     * @param httpStatusCode The HTTP status code to check
     * @return true if the status code is a client/server error, or false if not
     */
    public static boolean isHttpError(int httpStatusCode) {
        return (httpStatusCode >= 400 && httpStatusCode < 600);
    }

    /**
     * Evaluate an HTTP status code for a successful byte range request
     * @param httpStatusCode The HTTP status code to check
     * @return true if the status can support byte ranges, or false if not
     */
    public static boolean canSupportRange(int httpStatusCode) {
        // Only 206 Partial Content counts. A 200 reply to a range request means the server sent
        // the whole body.
        return (httpStatusCode == HttpURLConnection.HTTP_PARTIAL);
    }

    /**
     * Create a connection to the specified URL using standard HTTP settings (GET) and with byte range support
     * @param baseUrl   The URL to which to connect
     * @param parameters The parameters to include in the query; may be null to exclude parameters
     * @param recordedByte The recorded byte in the file, if applicable; for new files, use 0
     * @return The resulting connection, or null if the utility methods returned null
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, long recordedByte) {
        // Passing alwaysServeRange sends a Range header even for 0, so the server may answer 206
        // from the first byte.
        return createConnection(baseUrl, parameters, (String) null, null, null, "GET", recordedByte, true);
    }

    /**
     * Create a connection to the specified URL using standard HTTP settings (GET)
     * @param baseUrl   The URL to which to connect
     * @param parameters The parameters to include in the query; may be null to exclude parameters
     * @return The resulting connection, or null if the utility methods returned null
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters) {
        return createConnection(baseUrl, null, parameters, "GET");
    }


    /**
     * Create a connection to the specified URL using standard HTTP settings without a recorded byte
     * @param baseUrl   The URL to which to connect
     * @param parameters The parameters to include in the query; may be null to exclude parameters
     * @param postData  The data to include in the post body
     * @param headers   The additional headers to include in the request
     * @param method    The HTTP request method to use (e.g. GET)
     * @return The resulting connection, or null if the utility methods returned null
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, List<NameValuePair> postData,
                                              List<Header> headers, String method) {

        return createConnection(baseUrl, parameters, postData, headers, method, 0L);
    }

    /**
     * Create a connection to the specified URL using standard HTTP settings
     * @param baseUrl   The URL to which to connect
     * @param parameters The parameters to include in the query; may be null to exclude parameters
     * @param postData  The data to include in the post body; if the request method is POST,
     *                  this list is sent in the body.  Otherwise, it is combined with the
     *                  query parameters
     * @param method    The HTTP request method to use (e.g. GET)
     * @return The resulting connection, or null if the utility methods returned null
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, List<NameValuePair> postData,
                                              String method) {

        return createConnection(baseUrl, parameters, postData, method, 0L);
    }

    /**
     * Create a connection to the specified URL using standard HTTP settings   
     * @param baseUrl   The URL to which to connect
     * @param postData  The data to include in the post body
     * @param parameters The parameters to include in the query; may be null to exclude parameters
     * @param method    The HTTP request method to use (e.g. GET)
     * @param recordedByte  The recorded byte in the file, if applicable; for new files, use 0
     * @return The resulting connection, or null if the utility methods returned null
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, List<NameValuePair> postData,
                                              String method, long recordedByte) {

        return createConnection(baseUrl, parameters, postData, null, method, recordedByte);
    }

    /**
     * Create a connection to the specified URL using standard HTTP settings   
     * @param baseUrl   The URL to which to connect
     * @param parameters The parameters to include in the query; may be null to exclude parameters
     * @param postData  The data to include in the post body
     * @param headers   The additional headers to include in the request
     * @param method    The HTTP request method to use (e.g. GET)
     * @param recordedByte  The recorded byte in the file, if applicable; for new files, use 0
     * @return The resulting connection, or null if the utility methods returned null
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, List<NameValuePair> postData,
                                              List<Header> headers, String method, long recordedByte) {
        HttpURLConnection connection;

        // For POST, or with no post data, the form data becomes the encoded body. A null list
        // encodes to "", which sends no body.
        if (method.equals("POST") || (postData == null || postData.isEmpty())) {
            // Assume that if this is a post then we want to treat postData as regular form data
            connection = createConnection(baseUrl, parameters, encodeUrlParameters(postData), headers, method, recordedByte);
        }
        else {
            // Otherwise build our data as a single list of parameters (even if other parameters
            // were supplied), i.e. send the form data as query parameters
            List<NameValuePair> allFromData = new ArrayList<NameValuePair>();
            // For other methods, the post data comes first in the combined query, before the given
            // parameters.
            allFromData.addAll(postData);
            if (null != parameters) {
                allFromData.addAll(parameters);
            }

            // The empty body string means no body and no Content-Type is sent.
            connection = createConnection(baseUrl, allFromData, "", headers, method, recordedByte);
        }

        return connection;
    }

    /**
     * Returns an HTTP connection ready to make a call to {@param baseUrl} and query string {@param parameters}.
     * If data is supplied, it will be included in the HTTP body.
     *
     * @param baseUrl     The url against which to make the requests
     * @param parameters  The query parameter for the GET request
     * @param postData    The data for the body; may be null or empty to send no body
     * @param headers     The additional headers to include in the request
     * @param method      The HTTP request method to use (e.g. GET)
     * @param recordedByte The recorded byte in the file, if applicable; for new files, use 0
     * @return HTTP connection to perform the request or null if none could be created
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, String postData,
                                              List<Header> headers, String method, long recordedByte) {

        // A form content type is only set when there is a body.
        return createConnection(baseUrl, parameters, postData, headers, Strings.isNullOrEmpty(postData) ? null : URLEncodedUtils.CONTENT_TYPE, method, recordedByte);
    }

    /**
     * Returns an HTTP connection ready to make a call to {@param baseUrl} and query string {@param parameters}.
     * If data is supplied, it will be included in the HTTP body.
     *
     * @param baseUrl     The url against which to make the requests
     * @param parameters  The query parameter for the GET request
     * @param postData    The data for the body; may be null or empty to send no body
     * @param headers     The additional headers to include in the request
     * @param contentType The value of the content-type header; null or an empty string for 'application/x-www-form-urlencoded'
     * @param method      The HTTP request method to use (e.g. GET)
     * @param recordedByte The recorded byte in the file, if applicable; for new files, use 0
     * @return HTTP connection to perform the request or null if none could be created
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, String postData,
                                              List<Header> headers, String contentType, String method, long recordedByte) {
        return createConnection(baseUrl, parameters, postData, headers, contentType, method, recordedByte, false);
    }

    /**
     * Shared implementation of the createConnection overloads
     */
    private HttpURLConnection createConnection(String baseUrl, List<NameValuePair> parameters, String postData,
                                               List<Header> headers, String contentType, String method, long recordedByte, boolean alwaysServeRange) {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", baseUrl);

        // Add the parameters to the base url
        String encodedParameters = encodeUrlParameters(parameters);
        // The "?" is only added for non-empty parameters. The base URL must not already contain a
        // query string.
        String urlConnect = baseUrl + (encodedParameters != null && !encodedParameters.isEmpty()
                ? "?" + encodedParameters
                : "");

        // Try to connect using the url and parameter
        HttpURLConnection connection = _httpFactory.createConnection(urlConnect);
        OutputStream serverOutputStream = null;

        // A null connection from the factory is returned as null, with nothing configured.
        if (connection != null) {
            try {
                // Set connection timeout and read timeout for the http libCall.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);

                connection.setRequestMethod(method);

                // Request a byte range when resuming, or when a range is always wanted
                if (recordedByte > 0 || alwaysServeRange) {
                    // Open-ended range from the recorded byte. For 500 the header is "bytes=500-".
                    connection.addRequestProperty("Range", "bytes" + "=" + recordedByte + "-");
                }

                // Add any specified headers
                if (null != headers) {
                    for (Header header : headers) {
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                // If there is post data, send it in the body
                if (!Strings.isNullOrEmpty(postData)) {
                    if (Strings.isNullOrEmpty(contentType)) {
                        contentType = URLEncodedUtils.CONTENT_TYPE;
                    }

                    // Send the post data in the http message
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    // Content-Length counts encoded bytes, not characters, and must be computed
                    // from the same getBytes() call pattern as the write below.
                    connection.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
                    // Getting the output stream starts the request, so all headers must be set
                    // before this line.
                    serverOutputStream = connection.getOutputStream();
                    serverOutputStream.write(postData.getBytes());
                    serverOutputStream.flush();
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);

                try {
                    // The stream is only closed on error. On success it is left open for the
                    // caller's connection.
                    if (serverOutputStream != null)
                        serverOutputStream.close();
                } catch (IOException e1) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }

                connection.disconnect();
                connection = null;
            }
        }

        return connection;
    }

    public String encodeUrlParameters(List<NameValuePair> parameters) {
        // Null parameters give an empty string, so callers never get null from this method.
        return (null != parameters) ? URLEncodedUtils.format(parameters, "utf-8") : "";
    }
}
