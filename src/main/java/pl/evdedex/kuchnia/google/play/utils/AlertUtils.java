package pl.evdedex.kuchnia.google.play.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

@Singleton
public class AlertUtils
{
    /**
     * Field injection: these stay null until injectMembers runs, so they must not be used from the
     * constructor.
     */
    @Inject PreferencesService _preferencesService;
    @Inject NetworkUtils _networkUtils;
    @Inject ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {}
    
    
    /**
     * Creates an AlertDialog builder
     * 
     * @return returns the builder, or null if there is no current activity
     */
    public AlertDialog.Builder createAlertBuilder()
    {
        AlertDialog.Builder builder;
        
        // The current activity is required because the dialog builder needs an activity context.
        if (MainApplication.getCurrentActivity() != null) {
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            builder = null;
        }
        
        return builder;
    }

    /**
     * This method checks if the device is currently using a metered connection. If yes, the user gets a warning
     * that downloads might incur additional costs. If the user confirms he wants to download anyways or if he already
     * confirmed at an earlier point in time the positiveAction is run.
     * 
     * @param positiveRunnable will run when the user clicks download
     * @param negativeRunnable will run when the user clicks cancel
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable,
                                                          final Runnable negativeRunnable) {
        // 2131296257: preference remembering that the user always allows downloads on metered connections
        if (!_preferencesService.getBoolean(2131296257, false) && _networkUtils.isNetworkMetered())
        {
            // The dialog is built on the UI thread, which Android requires for showing dialogs.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // createAlertBuilder returns null when no activity is current; the download is
                    // then treated as cancelled.
                    AlertDialog.Builder builder = createAlertBuilder();
                    if (builder == null)
                    {
                        if (negativeRunnable != null)
                        {
                            negativeRunnable.run();
                        }
                        return;
                    }
                    builder.setTitle(R.string.metered_connection_title);
                    builder.setMessage(R.string.metered_connection_message);
                    // Not cancelable, so only a button press closes it and exactly one path runs.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.metered_connection_start_once, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.metered_connection_start_always, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Stored before running the action, so a later call skips the dialog
                            // even if the action fails.
                            _preferencesService.setBoolean(2131296257, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.metered_connection_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The negative action is optional, unlike the positive one, which is
                            // always run.
                            if(negativeRunnable != null)
                            {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });
        }
        else
        {
            // Runs on the calling thread, not on the UI thread as the dialog path does.
            positiveRunnable.run();
        }
    }
}
