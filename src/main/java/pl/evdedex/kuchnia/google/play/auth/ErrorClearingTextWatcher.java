/*
 * Text watcher for one view that, after each edit, asks the authentication fragment to clear a
 * transient error for that view. It passes its view id, itself and its error text. Both creation
 * and each clear request are logged.
 */
package pl.evdedex.kuchnia.google.play.auth;

import android.text.Editable;
import android.text.TextWatcher;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher(AuthenticationFragment fragment, int viewId, String errorText) {
        _authFragment = fragment;
        _myViewId = viewId;
        _errorText = errorText;

        DpsLog.d(
                DpsLogCategory.AUTH_VIEW,
                "Now creating TW for view ID [%d] with message [%s].",
                _myViewId,
                _errorText
        );
    }

    /**
     * Only the after-change callback acts; the other two are required by TextWatcher and do
     * nothing.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    public void afterTextChanged(Editable s) {
        // Runs after every edit of the watched text, not only the first one.
        _authFragment.clearTransientError(_myViewId, this, _errorText);

        DpsLog.d(
                DpsLogCategory.AUTH_VIEW,
                "Calling to remove TW for view ID [%d] with message [%s].",
                _myViewId,
                _errorText
        );
    }

    public String getErrorText() {
        return _errorText;
    }
}
