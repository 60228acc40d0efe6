/*
 * Asks the user in a yes/no dialog whether usage tracking may be enabled, and stores the answer as
 * a boolean preference. The injected AlertUtils builds the dialog and PreferencesService stores
 * the choice. The last shown dialog is kept, so a second call while it is showing does nothing.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.utils.AlertUtils;
import pl.evdedex.kuchnia.google.play.utils.PreferencesService;

@Singleton
public class TrackerServiceUtils
{

    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

    private AlertUtils _alertUtils;
    private PreferencesService _preferenceService;

    /**
     * Shared across calls on this singleton, and replaced each time a new prompt is shown.
     */
    private AlertDialog _usagePromptDialog;

    @Inject
    public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService)
    {
        _alertUtils = alertUtils;
        _preferenceService = preferenceService;
    }



    /**
     * Shows a prompt asking the user to enable usage tracking,
     * unless it is already showing.
     */
    public void showEnableUsageTrackerPrompt(Activity context)
    {

        // A new dialog is built when none has been shown yet or the previous one has been
        // dismissed.
        if (_usagePromptDialog == null || !_usagePromptDialog.isShowing())
        {
            AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();

            alertBuilder.setTitle(context.getResources().getString(R.string.alert_usage_title));
            alertBuilder.setMessage(context.getResources().getString(R.string.alert_usage_text));

            alertBuilder.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Yes and No both write the same key, so the stored value reflects the user's
                    // last answer.
                    _preferenceService.setBoolean(R.string.preference_usage_tracking_enable_key, true);
                }
            });
            alertBuilder.setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    _preferenceService.setBoolean(R.string.preference_usage_tracking_enable_key, false);
                }
            });

            _usagePromptDialog = alertBuilder.show();
            // Applied after show, so touching outside the dialog does not dismiss it.
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }
}
