/*
 * Wraps the system audio service for media button and remote transport control, and starts the
 * background audio service for a playable. The audio manager is fetched once from the application
 * context when the singleton is built and is shared by every method. registerRemoteControlClient
 * first registers the receiver for media buttons, then builds and registers a client whose button
 * presses go to that same receiver; callers keep the returned client and later pass it to
 * unregisterRemoteControlClient.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.overlays.AudioPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.BackgroundAudioService;

/**
 *  MediaUtils
 *  Does the Remote Controller / Audio control stuff
 */
@Singleton
public class MediaUtils {

    private final AudioManager _audioManager;

    @Inject
    public MediaUtils(){
        _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver broadcastReceiver){
        // The component pairs the app's own package with the receiver's runtime class name; the
        // receiver instance itself is not kept.
        ComponentName buttonReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(buttonReceiver);
    }

    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver broadcastReceiver){
        registerMediaButtonEventReceiver(broadcastReceiver);
        ComponentName buttonReceiver = new ComponentName(MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        // Remote Control Initializing
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(buttonReceiver);
        // Request code 0 and no flags, so repeated calls for the same receiver resolve to an equal
        // pending intent.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);
        // Only play, pause and stop are advertised to the remote control.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient){
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager(){
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer(){
        // A new player on every call; the caller owns it.
        return new MediaPlayer();
    }


    public void startBackgroundAudioService(AudioPlayable playable, String action){
        Intent playIntent = new Intent(action);
        // The overlay URI is stored as text under the key playable_uri, and the action string is
        // passed through unchanged.
        playIntent.putExtra("playable_uri",
                String.valueOf(playable.getAudioOverlay().uri));
        playIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(playIntent);
    }

}
