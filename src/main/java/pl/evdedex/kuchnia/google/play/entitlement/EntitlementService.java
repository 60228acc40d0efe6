package pl.evdedex.kuchnia.google.play.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import pl.evdedex.kuchnia.google.play.ViewerExceptionCode;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementException;
import pl.evdedex.kuchnia.google.play.entitlement.exceptions.EntitlementsRetrievalException;
import pl.evdedex.kuchnia.google.play.library.model.Marketplace;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.purchasing.Receipt;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.HttpUtils;
import pl.evdedex.kuchnia.google.play.utils.SharedPreferencesFactory;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Interacts with the entitlement APIs for all products.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntitlementXmlParser _xmlParser;

    /**
     * The session ticket, loaded lazily from the "EntitlementPrefs" preferences and written back
     * through setTicket.
     */
    private String _ticket = null;
    /**
     * Queue flags and the login state are tri-state: null means not yet read from preferences.
     * Their is…/set… accessors load them lazily and write every change straight back to
     * preferences.
     */
    private Boolean _logoutQueued = null;
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;

    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;
    SharedPreferencesFactory _sharedPreferencesFactory;

    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;

    private String _token = null;
    private String _userName = null;

    @Inject
    DirectEntitlementService _directEntitlementService;
    @Inject
    LoggingService _loggingService;

    @Inject
    public EntitlementService(SignalFactory signalFactory,
            BackgroundExecutor backgroundExecutor,
            SharedPreferencesFactory sharedPrefsFactory) {
        _sharedPreferencesFactory = sharedPrefsFactory;

        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        // Both signals exist before any other method can run, so the dispatch calls in setToken
        // and setAuthenticationValue never see a null signal.
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();

        // seed the value of _isAuthenticated async
        // (synchronous value is done via blocking call).
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This reads the same preference as the synchronous fallback in isAuthenticated,
                // so whichever runs first gives the same value.
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Get the session ticket. If a session has not been obtained this will
     * go out to the network to obtain one. Account logins should be
     * handled outside of this class.
     *
     * @return a ticket for the session.
     */
    public synchronized String getTicket() {
        // Load the ticket from disk if it wasn't loaded before.
        if (_ticket == null) {
            // The order of the steps below matters. The ticket is loaded or registered first,
            // because logout and authenticate both send it. Queued work then runs only once a
            // ticket exists.
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            _ticket = prefs.getString("entitlementTicket", null);
        }

        // Grab a new ticket if we are missing one.
        if (_ticket == null) {
            try {
                // registerDevice returns null on any network or parse failure, and setTicket
                // rejects null, so a failed registration leaves _ticket null instead of throwing.
                setTicket(registerDevice(null));
            } catch (IllegalArgumentException iae) {
                _ticket = null;
            }
        } else if (isReregisterQueued()) {
            // The current ticket is sent along so the server can re-register this session. The
            // re-register flag is cleared only when a ticket comes back.
            String reregisteredTicket = registerDevice(_ticket);
            if (reregisteredTicket != null) {
                setTicket(reregisteredTicket);
            }
        }

        // Perform a queued logout if the flag to allow that has been set.
        if (isLogoutQueued()) {
            if (_ticket != null) {
                // logout() calls getTicket() again. It clears the logout flag before doing so,
                // which keeps this branch from recursing.
                logout();
            } else {
                // There is no ticket to log out with, so the queued request is dropped instead of
                // being retried forever.
                setLogoutQueued(false);
            }
        }

        // Perform a queued authenticate if the flag to allow that has been set
        // and we aren't waiting to finish a re-register.
        if (isAuthenticateQueued() && !isReregisterQueued()) {
            if (isAuthenticated()) {
                try {
                    // authenticate(String) sees the queued flag and reads _ticket directly instead
                    // of calling back into getTicket(). Failures are only printed, and the flag
                    // stays set for the next call.
                    authenticate(getToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // No stored login is left to re-authenticate, so the queued request is discarded.
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Writes to preferences and dispatches the signal only when the value changes. When both the
     * old and new values are null, the null is still written and dispatched once.
     */
    private void setToken(String pi_token) {
        if (_token == null || !_token.equals(pi_token)) {
            _token = pi_token;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("entitlementToken", _token);
            editor.apply();
            _tokenChangedSignal.dispatch(_token);
        }
    }

    /**
     * Persists only on change, like setToken. Passing null clears the stored login name.
     */
    private void setUserName(String pi_userName) {
        if (_userName == null || !_userName.equals(pi_userName)) {
            _userName = pi_userName;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("entitlementLoginName", _userName);
            editor.apply();
        }
    }

    /**
     * Returns null whenever the user is not authenticated, even if a token is still stored.
     */
    public String getToken() {
        String returnToken = null;

        if (isAuthenticated()) {
            // Load the token from disk if it wasn't loaded before.
            if (_token == null) {
                SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                        Context.MODE_PRIVATE);
                _token = prefs.getString("entitlementToken", null);
            }
            returnToken = _token;
        }

        return returnToken;
    }

    /**
     * Returns null whenever the user is not authenticated, even if a name is still stored.
     */
    public String getUserName() {
        String returnName = null;

        if (isAuthenticated()) {
            // Load the user name from disk if it wasn't loaded before.
            if (_userName == null) {
                SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                        Context.MODE_PRIVATE);
                _userName = prefs.getString("entitlementLoginName", null);
            }
            returnName = _userName;
        }

        return returnName;
    }


    /**
     * Registers a receipt for an entitlement on the server.
     *
     * @param i_issueId The issue ID for the portion of content the Receipt represents.
     * @param i_receipt The receipt of an entitlement to be registered.
     * @throws EntitlementException if the entitlement was rejected by the server (result passed in error message).
     * @throws IOException if a communication error occurred.
     */
    public void registerReceipt(String i_issueId, Receipt i_receipt)
            throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        List<NameValuePair> headerParameters = new ArrayList<NameValuePair>();
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        // getTicket() may register the device over the network, so this must not run on the UI
        // thread.
        headerParameters.add(new BasicNameValuePair("ticket", getTicket()));
        postParameters.add(new BasicNameValuePair("receipt", i_receipt.toString()));

        try {
            String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            endpoint += _settingsService.getString("AccountId") + "/issues/" + i_issueId + "/receipt";

            connection = _httpUtils.createConnection(endpoint,
                    headerParameters, postParameters, "POST");

            if (connection != null) {
                connection.connect();

                // A successful response carries a ticket, and updateFromTicketResponse applies its
                // login state and any new ticket.
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // Right now we are able to do sync returns here.
                    TicketResponse ticketResponse =
                            _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                } else {
                    // A rejected receipt surfaces as the EntitlementException thrown by the
                    // parser, which leaves this method.
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException epe) {
            // An unparsable response is logged and reported but not rethrown, so the caller sees
            // the call as successful.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, epe);
            LoggingService.ClientEventPayload cep = new LoggingService.ClientEventPayload();
            cep.message = epe.getMessage();
            // getTicket() is called again here and may itself go to the network.
            cep.entitlementTicket = getTicket();
            _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(cep).send();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Registers a subscription receipt for an entitlement on the server.
     *
     * @param i_receipt The receipt of an entitlement to be registered.
     * @throws EntitlementException if the entitlement was rejected by the server (result passed in error message).
     * @throws IOException if a communication error occurred.
     */
    public void registerSubscriptionReceipt(Receipt i_receipt)
            throws EntitlementException, IOException {
        HttpURLConnection connection = null;
        List<NameValuePair> headerParameters = new ArrayList<NameValuePair>();
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        // getTicket() may register the device over the network before the receipt is sent.
        headerParameters.add(new BasicNameValuePair("ticket", getTicket()));
        postParameters.add(new BasicNameValuePair("receipt", i_receipt.toString()));

        try {
            String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            endpoint += _settingsService.getString("AccountId") + "/receipt";

            connection = _httpUtils.createConnection(endpoint,
                    headerParameters, postParameters, "POST");

            if (connection != null) {
                connection.connect();

                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // Right now we are able to do sync returns here.
                    TicketResponse ticketResponse =
                            _xmlParser.parseTicketResponse(connection.getInputStream());
                    updateFromTicketResponse(ticketResponse);
                } else {
                    _xmlParser.throwReceiptRegistrationError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException epe) {
            // Parse failures are only logged here, and the caller is not told about them.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, epe);
            // TODO X - Better Error Handling
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Retrieves a list of all Entitlements for a given user. Should be called on
     * a background thread to make sure the UI remains responsive. This will
     * go out the network.
     *
     * @return a list of entitlements for a given user.
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        // An empty product list sends no productId parameters, which asks for every entitlement.
        return _getEntitlements(new ArrayList<String>());
    }

    /**
     * Retrieves a list of Entitlements for a given set of content
     * IDs for a given user. Should be called on a background thread to make sure
     * the UI remains responsive. This will go out to the network.
     *
     *
     * @param pi_contentIds A list of content IDs to return entitlements for.
     * @return list of Entitlements that matched the content IDs passed in.
     * @throws EntitlementException
     */
    public List<Entitlement> getEntitlements(List<String> pi_contentIds) throws EntitlementException {
        List<Entitlement> entitlements = null;

        // An empty list returns an empty result without contacting the server. Use
        // getEntitlements() to ask for everything.
        if (!pi_contentIds.isEmpty()) {
            entitlements = _getEntitlements(pi_contentIds);
        } else {
            entitlements = new ArrayList<Entitlement>();
            // TODO X - Warning about nothing being sent to the server.
        }

        return entitlements;

    }

    @Override
    public boolean isAuthenticated() {
        // A synchronous fallback in case the background seed has not finished yet. With no stored
        // value this is false.
        if (_isAuthenticated == null) {
            seedAuthenticationValue();
        }
        return _isAuthenticated.booleanValue();
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Get the signal that is dispatched when the entitlement token is changed
     * @return signal that is dispatched when the entitlement token is changed.
     */
    public Signal<String> getTokenChangedChangedSignal() {
        return _tokenChangedSignal;
    }

    @Override
    public void logout() {
        HttpURLConnection connection = null;

        // A queued logout may run even when the user already looks logged out locally.
        if (isAuthenticated() || isLogoutQueued()) {
            // Local state is cleared before the request, so the user is logged out on this device
            // even if the server call fails. Clearing the queued flag first stops getTicket() from
            // calling logout() again.
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);
            setLogoutQueued(false);

            List<NameValuePair> headerParameters = new ArrayList<NameValuePair>();
            headerParameters.add(new BasicNameValuePair("ticket", getTicket()));

            try {
                String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");

                connection = _httpUtils.createConnection(endpoint,
                        headerParameters, null, "POST");

                if (connection != null) {
                    connection.connect();
                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        // Right now we are able to do sync returns here.
                        TicketResponse ticketResponse =
                                _xmlParser.parseTicketResponse(connection.getInputStream());
                        updateFromTicketResponse(ticketResponse);
                    } else {
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } catch (Exception ex) {
                // Any failure re-queues the logout, so the next getTicket() retries it against the
                // server.
                setLogoutQueued(true);
                if (ex instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while authenticating.");
                } else if (ex instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while parsing authentication response.");
                } else if (ex instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Unsuccessful response from the entitlement server.");
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    @Override
    public boolean authenticate(String userName, String password, String authToken) throws Exception {
        // check for a token first
        if (Strings.isNullOrEmpty(authToken)) {
            // if we don't have a token then check if we have the users credentials
            if (Strings.isNullOrEmpty(userName) || Strings.isNullOrEmpty(password)) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
                // Neither a token nor complete credentials are present, so there is nothing to
                // authenticate with.
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
            } else { //thankfully user credentials were present, so make a request to Accounts to gather a Token
                DirectEntitlementResponse response = _directEntitlementService.getToken(userName, password);
                // A response counts as a success only with a successful HTTP status and a
                // non-empty token.
                boolean success = HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token);
                if (success) {
                    setUserName(userName);
                    setToken(response.token);
                    authToken = response.token;
                } else {
                    throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
                }
            }
        }
        // The token is stored before the server exchange, so it stays stored even if
        // authenticate(String) throws.
        setToken(authToken);
        authenticate(authToken);

        // Reports the login state from the server's ticket response, not just whether a token was
        // accepted.
        return isAuthenticated();
    }

    /**
     * The device needs to be re-registered the next time a call is made to get
     * a ticket.
     */
    public void queueReregisterDevice() {
        // Takes effect on the next getTicket() call, and only once that call already has a ticket.
        setReregisterQueued(true);
    }

    /**
     * The auth token needs to be re-authenticated the next time a call is made
     * to get a ticket.
     */
    public void queueAuthenticate() {
        // Takes effect on the next getTicket() call, and only while the user is authenticated and
        // no re-register is pending.
        setAuthenticateQueued(true);
    }

    /**
     * Set the ticket for the entitlement service and store it in the shared
     * preferences.
     *
     * @param pi_ticket the new ticket; must be non-empty if it differs from the current one.
     */
    protected synchronized void setTicket(String pi_ticket) {
        // Setting the same ticket again is a no-op. Null or empty is rejected only when it would
        // replace the current value.
        if (_ticket == null || !_ticket.equals(pi_ticket)) {
            if (Strings.isNullOrEmpty(pi_ticket)) {
                throw new IllegalArgumentException(
                        "Ticket must be non-empty. Ticket passed in was: "
                                + pi_ticket);
            }

            _ticket = pi_ticket;

            // Update shared preferences with ticket.
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("entitlementTicket", _ticket);
            editor.apply();
        }
    }

    /**
     * Responsible method for obtaining a session ticket and device registration with
     * the entitlement API. This will make a blocking call
     * to get the ticket and should be called on a background thread.
     *
     * @param pi_ticket the current ticket to send along, or null.
     * @return the session ticket for the device session.
     */
    @SuppressWarnings("unchecked")
    protected String registerDevice(String pi_ticket) { // Responsible method for obtaining a session ticket.
        HttpURLConnection connection = null;
        String result = null;
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        // Store
        String nsStore;
        // Maps the marketplace to the store name sent to the server. Any marketplace other than
        // Amazon or Samsung is sent as "android".
        if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
            nsStore =  "amazon";
        } else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG) {
            nsStore = "samsung";
        } else {
            nsStore = "android";
        }

        postParameters.add(new BasicNameValuePair("store", nsStore));

        // Device ID
        String deviceId = _deviceUtils.getDeviceId();
        postParameters.add(new BasicNameValuePair("deviceId",
                deviceId));

        String alsAsServerString = _settingsService.getSupportedRenditionsAsServerString();
        if(alsAsServerString != null) {
            postParameters.add(new BasicNameValuePair("targetDimension",
                    alsAsServerString));
        } else {
            // When no supported renditions are configured, "all" is requested.
            postParameters.add(new BasicNameValuePair("targetDimension", "all"));
        }

        // Append ticket if not null or empty
        if (!Strings.isNullOrEmpty(pi_ticket)) {
            postParameters.add(new BasicNameValuePair("ticket", pi_ticket));
        }

        // Connect and parse the response.
        try {
            String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");

            connection = _httpUtils.createConnection(endpoint,
                    postParameters);
            if (connection != null) {
                connection.connect();
                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    TicketResponse ticketResponse =
                            _xmlParser.parseTicketResponse(connection.getInputStream());
                    // Returns the ticket from the response. This may be null, and then the caller
                    // keeps the old ticket.
                    result = updateFromTicketResponse(ticketResponse);
                } else {
                    // A non-success status is only reported, and the method returns null.
                    LoggingService.ClientEventPayload cep = new LoggingService.ClientEventPayload();
                    cep.httpStatusCode = Integer.toString(connection.getResponseCode());
                    _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(cep).send();
                }
            }
        } catch (IOException ex) {
            _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while registering the device.");
        } catch (EntitlementParserException epe) {
            _loggingService.createLogBuilder().setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, epe);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // If we were able to get a result then make sure to remove the re-register queue.
        if (result != null) {
            // The re-register flag is cleared only after a ticket comes back, so a failed attempt
            // is retried on the next getTicket() call.
            setReregisterQueued(false);
        }

        return result;
    }

    /**
     * Update class values from the {@link TicketResponse} object data.
     *
     * @param pi_response The {@link TicketResponse} to pull values from.
     *
     * @return the value of the ticket that is in the {@link TicketResponse} object.
     */
    protected String updateFromTicketResponse(TicketResponse pi_response) {

        // When the server says the user is not logged in, a pending logout is pointless, so it is
        // dropped.
        if (pi_response.isLoggedIn == false) {
            setLogoutQueued(false);
        }

        setAuthenticationValue(pi_response.isLoggedIn);
        // A response without a ticket keeps the current ticket, though null is still returned.
        if (pi_response.ticket != null) {
            setTicket(pi_response.ticket);
        }

        return pi_response.ticket;
    }

    /**
     * Update the auth token from the first entry of the integrator details.
     *
     * @param integrators The {@link IntegratorDetails} list to pull the auth token from.
     */
    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators) {

        // Only the first integrator's token is used. A missing or empty token leaves the stored
        // token unchanged.
        if(integrators != null && integrators.size() > 0) {
            IntegratorDetails integrator = integrators.get(0);

            String authToken = integrator.authToken;

            if (!Strings.isNullOrEmpty(authToken)) {
                setToken(authToken);
            }
        }
    }

    private void seedAuthenticationValue() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                Context.MODE_PRIVATE);

        // With no stored value the user is treated as logged out.
        _isAuthenticated = prefs.getBoolean("entitlementLoggedIn", false);
    }

    private void setAuthenticationValue(boolean pi_value) {
        // Persists and dispatches only on an actual change. Calling isAuthenticated() first seeds
        // the value if it has not been loaded yet.
        if (pi_value != isAuthenticated()) {
            _isAuthenticated = pi_value;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            editor.apply();
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    private boolean isLogoutQueued() {
        if (_logoutQueued == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);

            _logoutQueued = prefs.getBoolean("entitlementLogoutQueued",
                    false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean pi_value) {
        if (pi_value != isLogoutQueued()) {
            _logoutQueued = pi_value;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            editor.apply();
        }
    }

    private boolean isAuthenticateQueued() {
        if (_authenticateQueued == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            _authenticateQueued = prefs.getBoolean("entitlementAuthenticateQueued",
                    false);
        }
        return _authenticateQueued;
    }

    private void setAuthenticateQueued(boolean pi_value) {
        if (pi_value != isAuthenticateQueued()) {
            _authenticateQueued = pi_value;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            _reregisterQueued = prefs.getBoolean("entitlementReregisterQueued",
                    false);
        }
        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean pi_value) {
        if (pi_value != isReregisterQueued()) {
            _reregisterQueued = pi_value;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            editor.apply();
        }
    }


    private List<Entitlement> _getEntitlements(List<String> pi_contentIds) throws EntitlementException {
        List<Entitlement> entitlements = null;
        HttpURLConnection connection = null;
        List<NameValuePair> headerParameters = new ArrayList<NameValuePair>();
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        // getTicket() may register the device and run queued logout or authenticate requests
        // before the entitlements are fetched.
        headerParameters.add(new BasicNameValuePair("ticket", getTicket()));

        for (String id : pi_contentIds) {
            // Each content ID becomes its own repeated productId parameter.
            postParameters.add(new BasicNameValuePair("productId", id));
        }

        try {
            List<Header> optionalHeaders = new LinkedList<Header>();
            // Pins the response format this parser expects.
            optionalHeaders.add(new BasicHeader("x-api-version", "201402"));

            String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            endpoint += _settingsService.getString("AccountId");

            connection = _httpUtils.createConnection(endpoint,
                    headerParameters, postParameters, optionalHeaders, "POST");

            // When no connection can be created, null is returned instead of a list.
            if (connection != null) {
                connection.connect();

                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    // Right now we are able to do sync returns here.
                    EntitlementsResponse er =
                            _xmlParser.parseEntitlementsResponse(connection.getInputStream());
                    // The entitlements response also carries ticket state and integrator tokens,
                    // so both are applied before the list is returned.
                    updateFromTicketResponse(er.ticketResponse);
                    updateFromIntegratorDetailsResponse(er.integrators);

                    entitlements = er.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
                } else {
                    _xmlParser.throwEntitlementsRetrievalError(connection.getErrorStream());
                }
            }
        } catch (EntitlementParserException e) {
            // Parse and I/O failures are both rethrown as retrieval exceptions with the cause
            // attached.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "unable to parse entitlements response.", e);
        } catch (IOException e) {
            //probably due to network problem
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "IOException while trying to connect to communicate with entitlement server.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return entitlements;
    }


    /**
     * Retrieve an authentication token and update the ticket with that token.
     *
     * @param pi_authToken
     * @throws Exception - on communications error.
     */
    private boolean authenticate(String pi_authToken) throws Exception {

        boolean result = false;

        if (Strings.isNullOrEmpty(pi_authToken)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        } else {

            HttpURLConnection connection = null;
            List<NameValuePair> headerParameters = new ArrayList<NameValuePair>();
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

            // When running as queued work from getTicket(), _ticket is read directly. Calling
            // getTicket() here would re-enter the queued authenticate.
            if (isAuthenticateQueued()) {
                headerParameters.add(new BasicNameValuePair("ticket", _ticket));
            }  else {
                headerParameters.add(new BasicNameValuePair("ticket", getTicket()));
            }

            postParameters.add(new BasicNameValuePair("authToken", pi_authToken));

            String  appId = _deviceUtils.getApplicationId();

            postParameters.add(new BasicNameValuePair("appId", appId));
            postParameters.add(new BasicNameValuePair("appVersion",
                    _deviceUtils.getMarketingVersion()));

            // Connect and parse the response.
            try {
                try {
                    String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
                    endpoint += _settingsService.getString("IntegratorId") + "/accounts/" + _settingsService.getString("AccountId") + "/tickets";

                    connection = _httpUtils.createConnection(endpoint,
                            headerParameters, postParameters, "POST");

                }catch(Exception e) {
                    // Failures while building the connection or connecting are wrapped with the
                    // original cause.
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }

                if (connection != null) {
                    try{
                        connection.connect();
                    }catch(Exception e){
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                    }

                    if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                        TicketResponse ticketResponse =
                                _xmlParser.parseTicketResponse(connection.getInputStream());
                        updateFromTicketResponse(ticketResponse);
                    } else {
                        // A non-success response throws, which skips clearing the queued flag
                        // below so the authenticate is retried later.
                        _xmlParser.throwTicketParseError(connection.getErrorStream());
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // If successful (no error thrown) then clear the queue flag.
            if (isAuthenticateQueued()) {
                setAuthenticateQueued(false);
            }

            // An empty token returns false without making any request.
            result = isAuthenticated();
        }
        return result;
    }

}
