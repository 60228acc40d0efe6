package pl.evdedex.kuchnia.google.play.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.OverlayType;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.OperationState;
import pl.evdedex.kuchnia.google.play.library.operation.SignIn;
import pl.evdedex.kuchnia.google.play.utils.ExternalIntentHandler;
import pl.evdedex.kuchnia.google.play.utils.NetworkUtils;
import pl.evdedex.kuchnia.google.play.utils.UriUtils;

/**
 * Fragment for dialog in which the user can sign in.
 */
public class AuthenticationFragment extends DialogFragment {

    private View _view = null;
    /**
     * SparseArray used in conjunction with storing TextView errors when the device is recreated
     * <p></p>
     * NOTE: The ErrorClearingTextWatchers are not serializable in Android, and so during
     * recreation, it is necessary to use these entries to re-create the Watchers and re-add them to
     * their corresponding views.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<>(2);
    
    private boolean progressDialogShowing = false;

    private AuthenticationHandler _handler = null;

    @Inject LibraryModel _libraryModel;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;

    /**
     * Constructor
     */
    public AuthenticationFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    /**
     * Sets up the Authentication dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.signin_title_text));
        builder.setIcon(R.drawable.icon);

        ISignInHandler handler = null;
        // The sign-in handler comes from the current activity, not from getActivity(). If that
        // activity does not implement ISignInHandler, handler stays null and a later sign-in
        // attempt fails on the null.
        Activity activity = MainApplication.getCurrentActivity();
        if(activity instanceof ISignInHandler) {
            handler = (ISignInHandler)activity;
        }
        // The handler is created here and not in onAttach, so every dialog recreation gets a fresh
        // handler bound to this fragment.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, handler);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        _view = inflater.inflate(R.layout.authentication, null);

        Button button = (Button)_view.findViewById(R.id.loginButton);
        button.setOnClickListener(_signInButtonClickListener);

        EditText pswText = (EditText)_view.findViewById(R.id.password_edit);
        pswText.setOnEditorActionListener(_doneButtonHandler);

        connectWebLink(R.id.auth_forgot_password, "SignInUi/ForgotPasswordUrl",
                _forgotPasswordListener);
        connectWebLink(R.id.auth_create_account, "SignInUi/CreateAccountUrl",
                _createAccountListener);

        // restores previous view state
        if(savedInstanceState != null) {
            
            // Attach any user-entered error messages in the text fields.
            restoreTextWatchers(savedInstanceState);
            
            // check for persisted AuthProgressDialog UI, to be restored later
            if(savedInstanceState.getBoolean("progressDialogShowing")) {
                // Only the flag is restored here. The handler is reconnected in onResume, once the
                // fragment manager can find the retained progress dialog.
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);
        Dialog dialog = builder.create();
        // Pan rather than resize, so the soft keyboard does not squeeze the dialog's fields.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }

    /**
     * Registers listeners to validate on losing focus, and validates the
     * network immediately. 
     */
    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a network error shows up, or clears, as soon as the dialog
        // returns.
        validateNetwork();

        ((EditText) _view.findViewById(R.id.auth_id_edit)).setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus == false) {
                        validateAuthIdInput();
                    }
                }
            });

        ((EditText) _view.findViewById(R.id.password_edit)).setOnFocusChangeListener(
            new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus == false) {
                        validatePasswordInput();
                    }
                }
            });
        
        /*
         * If the Dialog was in the SHOWING state when the
         * Activity was destroyed (i.e. it has been triggered and is in progress),
         * reconnect the new Handler to the still-running operation.
         */
        if(progressDialogShowing) {
            // This assumes the progress dialog fragment survived recreation under the
            // "AuthProgressDialog" tag. If it is not found, the next line throws a
            // NullPointerException.
            final AuthProgressDialog existingPD =
                (AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog");
            
            // Attach the progress dialog to the handler.
            existingPD.setAuthFragment(this);
            
            final Operation op = _libraryModel.getCurrentStateChangingOperation();
            // A SignIn that has not failed is still worth waiting for. Anything else means the
            // result arrived while no listener was attached, so it is handled now with no
            // throwable.
            if (op instanceof SignIn && op.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                
                //Doing our best here, just assume it's out of date and dismiss it
                dismissDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    /**
     * Serializes the AuthenticationFragment, except stuff that doesn't survive rotation
     * changes correctly (such as the ErrorClearingTextWatchers, which aren't Serializable).
     * 
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Store ErrorClearingTextWatchers as objects with data inside, as they can't be properly serialized.
        for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            final int key = _viewsWithTextWatchers.keyAt(i);
            final ErrorClearingTextWatcher value = _viewsWithTextWatchers.get(key);
            // The key is the view id as a decimal string. restoreTextWatcher reads it back with
            // the same scheme.
            savedInstanceState.putString(Integer.toString(key), value.getErrorText());
        }

        // Store the Progress Dialog as such.
        if(progressDialogShowing) {
            // The flag is stored only when true. A missing key reads back as false on restore.
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    /**
     * Unregisters the handler's listeners while the dialog is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stops LibraryModel and SignIn callbacks from reaching this fragment while it is paused.
        // onResume re-attaches only when a progress dialog was showing.
        _handler.detach();
    }

    /**
     * Utility method for accessing the string in the Auth ID box.
     *
     * @return String      Entered Auth ID.
     */
    public String getAuthId() {
        return ((EditText) _view.findViewById(R.id.auth_id_edit)).getText().toString();
    }

    /**
     * Utility method for accessing the string in the Password box.
     *
     * @return String      Entered Password.
     */
    public String getPassword() {
        return ((EditText) _view.findViewById(R.id.password_edit)).getText().toString();
    }

    /**
     * If the error indicator in the dialog is currently cleared, sets it to the
     * parameterized message. Otherwise, does nothing.
     * @param msg The message to display
     * @return True if the error was actually set by this call, otherwise, false.
     */
    public boolean showError(String msg) {
        final TextView errTextView = (TextView)_view.findViewById(R.id.error_message);

        // A message already on screen is never overwritten, so the first error reported stays
        // visible until it is cleared.
        if(errTextView.getText() == null || errTextView.getText().length() < 1) {
            errTextView.setText(msg);
            return true;
        }

        return false;
    }

    /**
     * If the given error is currently displayed, clears it, and returns whether this
     * was necessary.
     * 
     * @param msg The message that should already be showing
     * @return True if the error was cleared by this invocation.
     */
    public boolean clearError(String msg) {
        final TextView errTextView = (TextView)_view.findViewById(R.id.error_message);

        // The error is cleared only if the shown text matches exactly, so clearing one error
        // cannot wipe a different one.
        if(errTextView.getText() != null && errTextView.getText().equals(msg)) {
            errTextView.setText("");
            return true;
        }

        return false;
    }
    
    /**
     * Clears the error indicator in the dialog, but only if there IS an error showing currently.
     * 
     * @return True if there was an error showing, and it was cleared by this method.
     */
    public boolean clearError() {
        final TextView errTextView = (TextView)_view.findViewById(R.id.error_message);

        if(errTextView.getText() != null && errTextView.getText().length() > 0) {
            errTextView.setText("");
        
            // The error is gone, so the watchers waiting to clear it are no longer needed
            for(int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                final int key = _viewsWithTextWatchers.keyAt(i);
                final ErrorClearingTextWatcher value = _viewsWithTextWatchers.get(key);
                removeTextWatcher(key, value);
            }
            
            return true;
        }
        
        return false;
    }

    public void showTransientError(String error) {

        // Watchers are added only if this call actually displayed the error, so typing clears only
        // an error this method put up.
        if(showError(error)) {
            // clear once user starts typing
            addClearingTextWatcher(R.id.auth_id_edit, error);
            addClearingTextWatcher(R.id.password_edit, error);
        }
    }

    public void showTransientError(String error, int viewId) {
        if(showError(error)) {
            // clear once user starts typing
            addClearingTextWatcher(viewId, error);
        }
    }
    
    /**
     * If the given error is being displayed in the dialog, removes that error, cleans up the 
     * given text watcher, and AND STOPS KEEPING TRACK OF IT.
     * 
     * @param viewId
     * @param watcherToRemove
     * @param watchedError
     */
    public void clearTransientError(int viewId, ErrorClearingTextWatcher watcherToRemove, String watchedError) {

        // The watcher is forgotten only when its own error was still showing. Otherwise it stays
        // attached and tracked.
        if(clearError(watchedError)) {
            // Remove the watchers from the stored SparseArray and from the View itself.
            _viewsWithTextWatchers.delete(viewId);
            removeTextWatcher(viewId, watcherToRemove);
        }
    }

    /**
     * Callback method for validating the auth-id.
     */
    public boolean validateAuthIdInput() {
        
        // The field text is read directly here, while validatePasswordInput goes through
        // getPassword. Both reject only empty input; whitespace passes.
        boolean isValid = !Strings.isNullOrEmpty(((EditText) _view.findViewById(R.id.auth_id_edit)).getText().toString());
        
        if(!isValid) {
            showTransientError(getResources().getString(R.string.auth_id_error), R.id.auth_id_edit);
        }
        
        return isValid;
    }

    /**
     * Callback method for validating the password.
     */
    public boolean validatePasswordInput() {
        
        final String psw = getPassword();
        boolean isValid = (psw != null && psw.length() > 0);
        
        if(!isValid) {
            showTransientError(getResources().getString(R.string.password_error), R.id.password_edit);
        }
        
        return isValid;
    }

    /**
     * Performs network validation of the sign-in.
     *
     * @return boolean True if the network validation succeeded, otherwise false.
     */
    public boolean validateNetwork() {

        final String msg = getResources().getString(R.string.auth_network_error);
        final boolean isOnline = _networkUtils.isOnline();
        
        if(!isOnline) {
            showError(msg);
        }
        else {
            clearError(msg);
        }
        
        return isOnline;
    }

    /**
     * Creates and shows an AuthProgressDialog.
     */
    public void showProgressDialog() {
        AuthProgressDialog pd = _authProgressDialogFactory.createAuthProgressDialog();
        pd.setAuthFragment(this);
        pd.show(getFragmentManager(), "AuthProgressDialog");
        // The flag is set after show(), so onSaveInstanceState records that a spinner must be
        // reconnected after recreation.
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", pd.toString());
    }

    /**
     * Dismisses the progress dialog, if one is showing, and then invokes cleanupAfterDialog().
     */
    public void dismissDialog() {
        final AuthProgressDialog existingPD =
                (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
        if (existingPD != null) {
            existingPD.dismiss();
        } else {
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }
        // Runs even when no dialog was found, so the handler is always detached and the flag
        // always reset.
        cleanupAfterDialog();
    }


    /**
     * Call this version to turn off the dialog's listeners without
     * actually dismissing the visible dialog. Useful e.g. for when
     * pressing BACK on the spinner.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        progressDialogShowing = false;
    }

    /**
     * Restores TextWatchers to whatever views they were associated with;
     * assumes that any previous watchers have already been removed from the View.
     * 
     * @param savedInstanceState
     */
    private void restoreTextWatchers(Bundle savedInstanceState) {
        
        restoreTextWatcher(savedInstanceState, R.id.auth_id_edit);
        restoreTextWatcher(savedInstanceState, R.id.password_edit);
    }

    /**
     * Restores the TextWatcher to the View
     * 
     * @param savedInstanceState
     * @param viewId
     */
    private void restoreTextWatcher(Bundle savedInstanceState, int viewId) {
        
        final String watcherError = savedInstanceState.getString(Integer.toString(viewId));
        
        if(watcherError != null) {
            addClearingTextWatcher(viewId, watcherError);
        }
    }

    /**
     * Convenience method that looks up the EditText by ID and adds a clearing watcher to it.
     * 
     * @param viewId - The ID of the EditText view to which the watcher will be added.
     * @param inErrorMessage - The error message ultimately to be displayed if the user doesn't correct 
     *      the error
     */
    private void addClearingTextWatcher(int viewId, String inErrorMessage) {        

        final EditText v = (EditText)_view.findViewById(viewId);
        addClearingTextWatcherToView(v, inErrorMessage);
    }

    /**
     * Adds a new ErrorClearingTextWatcher to the indicated view.
     * 
     * @param v
     * @param inErrorMessage
     */
    private void addClearingTextWatcherToView(final EditText v, String inErrorMessage) {

        // Create the specific ErrorClearingTextWatcher with the correct viewIDs
        final ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, v.getId(), inErrorMessage);
        
        // Add it to the view and store it in our record of Views with watchers.
        v.addTextChangedListener(textWatcher);
        
        // If there was previously a TW already added to this View, make sure it is removed.
        // We look the view up by ID in our stored SparseArray, but remove it from the View.
        
        final ErrorClearingTextWatcher oldWatcher = _viewsWithTextWatchers.get(v.getId());
        if(oldWatcher != null) {
            removeTextWatcher(v.getId(), oldWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", 
                    v.getId(), inErrorMessage);
        }
        
        // Store the newly-added TextWatcher for records-keeping
        _viewsWithTextWatchers.put(v.getId(), textWatcher);
    }

    /**
     * Removes the passed-in ErrorClearingTextWatcher from itself in the View where we've 
     * been stored.
     * 
     * @param editTextId - The ID of the EditText field in which the watcher resides
     * @param textWatcher - The ErrorClearingTextWatcher to remove quickly from the given EditText
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        
        // The removal is posted to the view's message queue
        final EditText foundView = (EditText)_view.findViewById(editTextId);
        // Removal is posted to the view's queue, probably because a watcher may trigger removal
        // from inside its own text-change callback. It then takes effect after the current event
        // finishes.
        foundView.post(new Runnable() {
            public void run() {
              foundView.removeTextChangedListener(textWatcher);
              DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", 
                      editTextId, textWatcher.getErrorText());
            }
        });
    }


    /**
     * This method takes a reference to a text field and sets it up to be a web link.
     * For this, it expects the ID of the view, the name of the configuration key to
     * get the URL to assign to the view's link, and the
     * OnClickListener used to handle clicks.
     *
     * <p>If the URL pulled from the configuration file is not a valid URL, the
     * exception is not thrown, just logged, and the view is hidden.
     *
     * @param viewId - The XML view ID of the link
     * @param linkKey - They key in the configuration file that tells what URL to use
     * @param listener - The OnClickListener to handle the click on the link
     */
    private void connectWebLink(int viewId, String linkKey, View.OnClickListener listener) {
        TextView view = (TextView)_view.findViewById(viewId);

        String urlText = _settingsService.getString(linkKey);

        if (urlText != null) {
            // Set the OnClickListener only if the text is a valid URI.
            URI webUri = null;
            try {
                webUri = UriUtils.stringToJavaUri(urlText);
            } catch (URISyntaxException e) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e,
                        "unable to parse a valid URL from the text in the configuration file: %s", 
                         urlText);
            }

            if (webUri != null && webUri.getScheme() != null) {
                view.setOnClickListener(listener);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Listener to handle pressing the Forgot Password button.
     */
    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The URL is looked up again on click rather than kept from connectWebLink. This
            // listener is attached only when that lookup produced a valid URI.
            Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    };

    /**
     * Listener to handle pressing the Create Account button.
     */
    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        public void onClick(View v) {
            Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
            _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
        }
    };

    /**
     * Listener for handling SignIn button.
     */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    /**
     * Listener to handle pressing the Done button on the soft keyboard. Triggers sign in.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int action, KeyEvent event) {
            if (action == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            // Returns false so the editor still performs its default action, such as closing the
            // keyboard.
            return false;
        }
    };
}
