/*
 * Thin wrapper over the system notification service: builders come from the application context,
 * and posting and cancelling go through one manager fetched at construction.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;

@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper(){
        _notificationManager = ((NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }
    /**
     * Returns a fresh builder on each call.
     */
    public Notification.Builder getNewBuilder(){
        return new Notification.Builder(MainApplication.getAppContext());
    }

    public void managerNotify(int notificationId, Notification notification){
        // Posting again with the same id replaces the shown notification.
        _notificationManager.notify(notificationId, notification);
    }

    public void managerCancel(int notificationId){
        _notificationManager.cancel(notificationId);
    }
}
