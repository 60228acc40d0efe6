/*
 * Foreground service that shows an ongoing notification for the audio playable registered as
 * background audio in MediaPlaybackManager. Every start command reloads that playable, rebuilds
 * the notification text and button intents, and then acts on the intent's action. The play/pause
 * and stop buttons send intents back to this same service. The service stops itself when no
 * playable is registered, when the state is RESET, or on a stop command.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.content.MediaPlaybackManager;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class BackgroundAudioService extends Service {

    /**
     * Evaluated when the class loads, so the application object must already exist by then.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    OverlayFactory _overlayFactory;
    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Injection has to run first, because the lines that follow use the injected factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.backgroundAudioArt, R.drawable.blank);
        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.play);
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);
        // May call stopSelf straight away when no background playable is registered.
        updatePlayable();
    }

    private void updatePlayable() {
        // Read again on every call, so the notification always reflects the playable that is
        // registered now.
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            this.stopSelf();
        } else {
            // Update the attributes for the notification
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.backgroundAudioTitle, title);
            _remoteView.setTextViewText(R.id.backgroundAudioSubtext, _playable.getDisplaySubtext());
            // Add the listener for the toggle button
            Intent powerIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            powerIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            powerIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            // Both pending intents use request code 0, but their actions differ, so they remain
            // separate; FLAG_UPDATE_CURRENT replaces the uri extra of an existing intent.
            _remoteView.setOnClickPendingIntent(R.id.backgroundAudioPlayPause, PendingIntent.getService(MainApplication.getAppContext(), 0, powerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Add the listener for the stop button
            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.backgroundAudioStop, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Uses the same notification id as updatePlayState, so both update one notification.
            startForeground(11, _builder.build());
        }
    }

    /**
     * Callers must have a non-null _playable. The button shows the action it will perform next: a
     * pause icon while playing and a play icon while paused. A RESET state stops the service
     * without posting the notification.
     */
    private void updatePlayState() {
        switch (_playable.getPlayDelegate().getPlayState()) {
            case RESET:
                this.stopSelf();
                return;

            case PLAYING:
                _remoteView.setImageViewResource(R.id.backgroundAudioPlayPause, R.drawable.pause);
                break;

            case PAUSED:
                _remoteView.setImageViewResource(R.id.backgroundAudioPlayPause, R.drawable.play);
                break;

            default:
                break;
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        final String command = intent != null ? intent.getAction() : null;
        // Runs before the action check, so even a sticky restart with no action refreshes the
        // notification or stops the service.
        updatePlayable();
        if (_playable != null) {
            final IPlayable playDelegate = _playable.getPlayDelegate();
            if ("TOGGLE_BACKGROUND_AUDIO".equals(command)) {
                switch (playDelegate.getPlayState()) {
                    case RESET:
                        this.stopSelf();
                        break;

                    case PLAYING:
                        playDelegate.pause();
                        break;

                    case PAUSED:
                        playDelegate.play();
                        break;

                    default:
                        break;
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(command)) {
                playDelegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(command)) {
                playDelegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(command)) {
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(command)) {
                // Unregistering the playable means a later start finds nothing and stops itself at
                // once.
                playDelegate.reset();
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                this.stopSelf();
            }
        }

        // After the process is killed, the system may restart the service with a null intent,
        // which is handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }
}
