/*
 * Exposes the user's sign-in state to JavaScript and lets scripts ask for the sign-in screen.
 * getUpdateJson builds both the init payload and every pushed update from the
 * AuthenticationProvider, adding the token and user name when the provider is also an
 * EntitlementService. onActivate subscribes to the provider's authentication-changed signal, and
 * for an EntitlementService also to its token signal, so later changes are pushed through
 * sendUpdate. call acts only on displaySignIn.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.auth.AuthenticationProvider;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.entitlement.EntitlementService;
import pl.evdedex.kuchnia.google.play.signal.Signal;

@Singleton
public class AuthenticationApi extends JsApiService
{
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;
    private AuthenticationProvider _authenticationProvider;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider)
    {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName()
    {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate()
    {
        // Each call of onActivate creates and adds a new handler, and the field keeps only the
        // latest one.
        _authenticationChangedHandler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean isAuthenticated)
            {
                try
                {
                    // Pushed updates pass a null path. Android's JSONObject.put removes a key
                    // given a null value, so the pushed object holds only an update entry.
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        if (_authenticationProvider instanceof EntitlementService)
        {
            _tokenChangedHandler = new Signal.Handler<String>()
            {
                @Override
                public void onDispatch(String token)
                {
                    try
                    {
                        // The dispatched token is ignored, because getUpdateJson rereads it from
                        // the EntitlementService. With a null authentication flag, the update
                        // holds only the token key.
                        sendUpdate(getTokenUpdateJson(null));
                    }
                    catch (JSONException e)
                    {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };
            ((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject initJson = null;
        try
        {
            // The init payload uses the service name as path and the provider's current state, so
            // its update includes the flag, the user name and the token.
            initJson = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // Any method other than displaySignIn is ignored without a warning.
            String method = action.data.getString("method");

            final String DISPLAY_SIGN_IN = "displaySignIn";
            if (method.equals(DISPLAY_SIGN_IN))
            {
                // If the user is already signed in, or the current activity is not a
                // LibraryActivity, the request does nothing and logs nothing.
                if (!_authenticationProvider.isAuthenticated())
                {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity)
                    {
                        // The sign-in screen is shown on the UI thread.
                        currentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String pathUrl) throws JSONException
    {
        return getUpdateJson(pathUrl, null);
    }

    /**
     * Builds an object with path and update keys. update always has token, and has
     * isUserAuthenticated and userName only when the flag is non-null. A missing token or name
     * becomes an empty string, and both stay null unless the provider is an EntitlementService.
     * Example: flag true, user name null and token "t1" give update {isUserAuthenticated: true,
     * userName: "", token: "t1"}.
     */
    private JSONObject getUpdateJson(String pathUrl, Boolean isAuthenticated) throws JSONException
    {
        final String USER_AUTHENTICATED_KEY = "isUserAuthenticated";
        final String USER_NAME_KEY = "userName";
        final String TOKEN_KEY = "token";
        String token = null;
        String userName = null;
        JSONObject json = new JSONObject();
        JSONObject update = new JSONObject();

        if (_authenticationProvider instanceof EntitlementService)
        {
            EntitlementService entitlementService = (EntitlementService)_authenticationProvider;
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        json.put("path", pathUrl);

        if (isAuthenticated != null)
        {
            update.put(USER_AUTHENTICATED_KEY, isAuthenticated);
            update.put(USER_NAME_KEY, userName != null ? userName : "");
        }

        update.put(TOKEN_KEY, token != null ? token : "");
        json.put("update", update);

        return json;
    }
}
