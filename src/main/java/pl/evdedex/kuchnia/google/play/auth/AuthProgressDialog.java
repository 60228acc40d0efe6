package pl.evdedex.kuchnia.google.play.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.evdedex.kuchnia.google.play.R;

/**
 * DialogFragment to manage the progress spinner shown while
 *  authentication is happening off-thread
 */
public class AuthProgressDialog extends DialogFragment {

    private AuthenticationFragment _fragment = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.auth_progress_message));
        pd.setIndeterminate(true);
        // Cancelable so BACK dismisses the spinner, and onCancel then detaches the handler without
        // waiting for the sign-in to finish.
        pd.setCancelable(true);

        return pd;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Without a prior setAuthFragment call this throws a NullPointerException, because
        // _fragment starts as null and nothing else assigns it.
        _fragment.cleanupAfterDialog();
    }

    /**
     * This must be called before each show, so that cancelling the dialog
     * can clean up the authentication fragment.
     *
     * @param fragment  the already-created Fragment creating this dialog
     */
    public void setAuthFragment(AuthenticationFragment fragment) {
        this._fragment = fragment;
    }

}
