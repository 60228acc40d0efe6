package pl.evdedex.kuchnia.google.play.configuration;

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

import pl.evdedex.kuchnia.google.play.configuration.exceptions.ConfigParserException;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;

/**
 * Fetches endpoints. This class connects with the endpoint
 * router service, reads its reply, and returns the endpoints to the caller.
 */
@Singleton
class ConfigService {
    private boolean _hasRetrievedEndpoints = false;
    private ConfigXmlParser _configParser;
    private HttpUtils _httpUtils;

    /**
     * Create a new config service.
     */
    @Inject public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
        this._configParser = configParser;
        this._httpUtils = httpUtils;
    }

    /**
     * Get the endpoints and access method for the viewer role.
     * @param serviceUrl The url of the end point router service.
     * @param accountId The account id to pass to the end point router.
     * @param integratorId Optional integrator id to limit end point results with.
     * @param lastModifiedDate Used to avoid re-fetching data that has not
     * changed based on the last modified date of the existing data. This
     * should be the date of the data in it's HTTP-serialized format.
     * @return An instance of a ViewerRoleResponse. The data in the server
     * response will be unpacked and set within the object.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String serviceUrl, String accountId, String integratorId, String lastModifiedDate) {
        // Never returns null: on any failure the caller gets an empty endpoints map and a null
        // lastModifiedDate.
        HttpURLConnection connection = null;
        ViewerRoleResponse response = new ViewerRoleResponse();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The role is always viewer; integratorId is sent only when it is non-empty.
        params.add(new BasicNameValuePair("role", "viewer"));

        if (!Strings.isNullOrEmpty(integratorId)) {
            params.add(new BasicNameValuePair("integratorId", integratorId));
        }

        try {
            // Request the data from the endpoint router.
            serviceUrl += "/1";

            if (!Strings.isNullOrEmpty(accountId)) {
                serviceUrl += "/accounts/" + accountId;
            }

            connection = this._httpUtils.createConnection(serviceUrl, params);

            // A null connection yields the empty response without any error being logged.
            if (connection != null) {
                // Only the read timeout is set, at 5000 ms.
                connection.setReadTimeout(5000);

                // Sending the previous Last-Modified value lets the server reply 304 instead of
                // resending unchanged data.
                if (!Strings.isNullOrEmpty(lastModifiedDate)) {
                    connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }

                connection.connect();
                int responseCode = connection.getResponseCode();

                // Last-Modified is kept only on success, so the next call can send it back.
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    response.lastModifiedDate = connection.getHeaderField("Last-Modified");
                    response.endpoints = this._configParser.parseViewerRoles(connection.getInputStream());
                    // Set only after parsing succeeds, and never reset to false by later failed
                    // calls.
                    this._hasRetrievedEndpoints = true;
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode){
                    DpsLog.i(
                        DpsLogCategory.CONFIG,
                        "Successfully communicated with Config Service, but data has not changed since we last checked."
                    );
                }
            }
        }
        catch (IOException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        }
        catch (ConfigParserException cpe) {
            DpsLog.e(DpsLogCategory.CONFIG, cpe, "Error while fetching config endpoints.");
        }
        finally {
            // Runs on every path, including parse and IO errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Whether end points have been successfully retrieved.
     * @return true if end points have successfully been retrieved.
     */
    public boolean hasRetrievedEndpoints() {
        return this._hasRetrievedEndpoints;
    }

    /**
     * ViewerRoleResponse is used to house the data returned from the
     * ConfigService.getViewerRoleEndpoints() method.
     */
    class ViewerRoleResponse {
        /**
         * The Last-Modified date of the data returned. This data may be used
         * on subsequent requests to avoid fetching data that has not changed.
         */
        String lastModifiedDate = null;

        /**
         * Map of end points returned from the end point router. The keys will
         * be the name of the end point to fetch and the values will be the
         * contents of the relevant endpoint.
         */
        Map<String, String> endpoints = new HashMap<String, String>(0);
    }
}
