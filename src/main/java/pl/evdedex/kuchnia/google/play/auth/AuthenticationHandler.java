package pl.evdedex.kuchnia.google.play.auth;

import java.util.List;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.ViewerException;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.library.operation.Operation;
import pl.evdedex.kuchnia.google.play.library.operation.SignIn;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;

/**
 * The Authentication Handler classes work with the dialog to actually
 *  authenticate the user and respond when authentication is complete.
 */
public class AuthenticationHandler {

    /**
     * The DPS LibraryModel that holds authentication state
     */
    private final LibraryModel _libraryModel;

    /**
     * The {@link AuthenticationFragment} associated with this AuthenticationHandler
     */
    private final AuthenticationFragment _authFragment;

    /**
     * This may be null when the current activity is not an ISignInHandler. handleAuthentication
     * then fails when it calls signIn.
     */
    private final ISignInHandler _signInHandler;

    /**
     * Constructor for the Handler, makes the Fragment available to its methods
     *
     * @param authFragment The Fragment being used for Authentication
     *
     * @param libraryModel The LibraryModel that holds authentication state
     *
     * @param signInHandler The ISignInHandler that performs the sign-in.
     */
    protected AuthenticationHandler(AuthenticationFragment authFragment,
                                    LibraryModel libraryModel,
                                    ISignInHandler signInHandler) {

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

        // Only the fragment is checked for null. A null library model fails later, on attach or
        // detach.
        if(authFragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }

        this._authFragment = authFragment;
        this._libraryModel = libraryModel;
        this._signInHandler = signInHandler;
    }

    /**
     * Starts listening for LibraryModel changes, so the progress dialog can be
     * dismissed once the sign-in is done.
     */
    public void attach() {

        // reattach property change handler and the current sign-in's completion handler
        //  so can dismiss dialog once done
        _libraryModel.getChangedSignal().add(_changeHandler);

        final Operation op = _libraryModel.getCurrentStateChangingOperation();
        if(op instanceof SignIn) {
            ((SignIn)op).getWorkDoneSignal().addOnce(_signInDoneHandler);
        }

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * Removes the listeners from the LibraryModel and from the current SignIn operation.
     */
    public void detach() {

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");

        // Removing both listeners means no sign-in result reaches this handler until attach() is
        // called again.
        _libraryModel.getChangedSignal().remove(_changeHandler);

        final Operation op = _libraryModel.getCurrentStateChangingOperation();
        if(op instanceof SignIn) {
            ((SignIn)op).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Listens for the completion of the SignIn operation, with a success or failure
     *
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> op) {

            /* this will be called on whatever thread did the work. We need to turn it
             * back into one operation on the UI thread.
             */
             final Throwable thrownAt = op.getThrowable();
             
            // If the fragment has been detached, getActivity() returns null and this throws.
            // detach() in onPause removes this handler to prevent that.
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(thrownAt);
                }
            });
        }
    };

    /**
     * Handles changes to the LibraryModel during sign-in - when the current state-changing
     * operation is a SignIn, adds listener for its completion.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<LibraryModel>> changes) {
                    for (PropertyChange<LibraryModel> change :changes) {
                        if (change.getPropertyName().equals("currentStateChangingOperation")) {
                            // The operation is re-read from the model rather than taken from the
                            // change. addOnce means a later SignIn must be picked up by another
                            // property change.
                            final Operation op = _libraryModel.getCurrentStateChangingOperation();
                            if(op instanceof SignIn) {
                                ((SignIn)op).getWorkDoneSignal().addOnce(_signInDoneHandler);
                            }
                        }
                    }
                }
            };

    /**
     * Handler for the "Handle Authentication" Button
     */
    public void handleAuthentication() {

        // Any earlier error is cleared first, because showError will not overwrite a message that
        // is still on screen.
        _authFragment.clearError();

        if(!_authFragment.validateNetwork()) {
            return;
        }

        // configure error messaging
        if(!_authFragment.validateAuthIdInput() ||
           !_authFragment.validatePasswordInput()) {

           return;
        }

        _authFragment.showProgressDialog();

        // attach() comes before signIn, so the property change that starts the SignIn operation is
        // not missed.
        attach();
        // do the actual authentication
        _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
    }

    /**
     * Dismisses the progress dialog; when the LibraryModel is signed in, dismisses the
     *  authentication dialog too, otherwise shows a retry or failure error.
     *
     * @param thrownAt - The Throwable that was generated by the sign-in operation.
     */
    public void respondToAuthentication(Throwable thrownAt) {

        // The spinner is dismissed first, which also detaches and resets the flag. A success then
        // closes the sign-in dialog; a failure leaves it open for a retry.
        _authFragment.dismissDialog();

        if (_libraryModel.isSignedIn()) {
            _authFragment.dismiss();
        }
        else if (thrownAt instanceof ViewerException && ((ViewerException)thrownAt).temporary) {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.signin_retry_error));
        }
        else {
            _authFragment.showTransientError(_authFragment.getResources().getString(R.string.signin_fail_error));
        }

        detach();
    }
}
