/*
 * Coordinates a single focus playable and a single background audio playable so that starting one
 * can stop the other. Background audio is mirrored two ways: into a RemoteControlClient, and into
 * a service that MediaUtils starts with string commands such as
 * UPDATE_BACKGROUND_AUDIO_NOTIFICATION. A play-state listener keeps both up to date. As a
 * BroadcastReceiver it pauses audio when output becomes noisy and turns media-button key-ups into
 * those service commands. An activity-paused signal handler pauses and releases the focus content
 * when a FolioActivity pauses.
 */
package pl.evdedex.kuchnia.google.play.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.AudioPlayable;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.ActivityLifecycleService;
import pl.evdedex.kuchnia.google.play.utils.MediaUtils;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    private IPlayableContent _focusPlayable = null;
    /**
     * Static, so every instance shares it; the remote control client and the focus content, by
     * contrast, belong to one instance.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;
    /**
     * Registered while background audio is set in setBackgroundAudioPlayable, and unregistered and
     * nulled when it is cleared.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    @Inject
    ActivityLifecycleService _activityLifecycleService;
    @Inject
    MediaUtils _mediaUtils;

    @Inject
    public MediaPlaybackManager()
    {
        // Injection is done here in the constructor so that _activityLifecycleService is already
        // set for the pause-signal registration below. Without an application, neither the
        // injection nor that registration happens.
        if (MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * A non-null replacement also stops the background audio, while null only stops the old focus
     * content. Passing the current value does nothing.
     */
    public void setFocusContent(final IPlayableContent focusPlayable)
    {
        if (_focusPlayable!=focusPlayable)
        {
            // the previous focus playable is always stopped; background audio only when a new focus playable is set
            stopPlayables(focusPlayable != null, true);
            // stopPlayables has already nulled the old focus content, so this only installs the
            // new one.
            _focusPlayable = focusPlayable;
        }
    }

    /**
     * Setting non-null background audio also stops the focus content, while null only stops the
     * old background audio.
     */
    public void setBackgroundAudioPlayable(final AudioPlayable backgroundAudioPlayable)
    {
        if (_backgroundAudioPlayable!=backgroundAudioPlayable)
        {
            // the previous background audio is always stopped; the focus playable only when new background audio is set
            stopPlayables(true, backgroundAudioPlayable != null);

            if (_backgroundAudioPlayable!=null)
            {
                // Detaches the listener from the old playable so that its later state changes stop
                // updating the notification.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }
            _backgroundAudioPlayable = backgroundAudioPlayable;
            if (_backgroundAudioPlayable!=null)
            {
                _backgroundAudioPlayable.getPlayDelegate()
                                        .setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Fires the listener once by hand so the notification and the remote control state
                // match the new playable's current state straight away.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable,
                                                                    _backgroundAudioPlayable.getPlayDelegate()
                                                                                            .getPlayState());
            }
        }

        // Runs even when the playable is unchanged. A repeated call therefore registers the client
        // again, rewrites the metadata and sets the state to PLAYING.
        if (_backgroundAudioPlayable!=null)
        {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
            final String displaySubText = _backgroundAudioPlayable.getDisplaySubtext();
            // editMetadata(true) starts from empty metadata. The one subtext fills the author,
            // artist and album keys.
            _backgroundAudioRemoteControlClient.editMetadata(true).putString(
                    MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle()).
                                               putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubText).
                                               putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubText).
                                               putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubText).
                                               putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                                       _backgroundAudioPlayable.getDuration()).apply();
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else if (_backgroundAudioRemoteControlClient!=null)
        {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Pauses, then releases, each selected playable. Only the focus reference is cleared; the
     * background reference stays until setBackgroundAudioPlayable replaces it.
     */
    private void stopPlayables(final boolean stopBackgroundPlayable, final boolean stopFocusPlayable)
    {
        if (_backgroundAudioPlayable!=null && stopBackgroundPlayable)
        {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_focusPlayable!=null && stopFocusPlayable)
        {
            _focusPlayable.getPlayDelegate().pause();
            _focusPlayable.getPlayDelegate().release();
            _focusPlayable = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _focusPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    public void onFocusArticleChanged()
    {
        if (_focusPlayable!=null)
        {
            // Resets instead of pausing before the release, then drops the focus content so a new
            // article starts without it.
            _focusPlayable.getPlayDelegate().reset();
            _focusPlayable.getPlayDelegate().release();
            _focusPlayable = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // The key event is only used in the media-button branch.
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Pauses without releasing, so the playables and their references are kept.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // Only focus content that is an AudioPlayable is paused; any other focus type is left
            // playing.
            if (_focusPlayable instanceof AudioPlayable)
            {
                final IPlayable playDelegate = _focusPlayable.getPlayDelegate();
                final AudioOverlay audioOverlay = ((AudioPlayable)_focusPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO,
                         "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s",
                         audioOverlay.id);
                playDelegate.pause();
            }

            if (_backgroundAudioPlayable!=null)
            {
                DpsLog.d(DpsLogCategory.AUDIO,
                         "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s",
                         _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action) &&
                 _backgroundAudioPlayable!=null &&
                 event.getAction()==KeyEvent.ACTION_UP)
        {
            // Only ACTION_UP events reach this point, so a press and release sends one command.
            // For example, KEYCODE_HEADSETHOOK sends TOGGLE_BACKGROUND_AUDIO. Any key outside the
            // five listed leaves methodName null, and nothing is sent.
            String methodName = null;
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    methodName = "TOGGLE_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    methodName = "STOP_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    methodName = "PLAY_BACKGROUND_AUDIO";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    methodName = "PAUSE_BACKGROUND_AUDIO";
                    break;
            }

            if (methodName!=null)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, methodName);
            }
        }
    }

    /**
     * Archiving and download cancellation are handled the same way, through stopBackgroundAudio.
     */
    public void informOfArchive(final Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    public void informOfDownloadCancellation(final Folio folio)
    {
        stopBackgroundAudio(folio);
    }

    private void stopBackgroundAudio(final Folio folio)
    {
        // stop background audio that belongs to the given folio
        if (_backgroundAudioPlayable!=null && _backgroundAudioPlayable.getArticle().getFolio()==folio)
        {
            // Stopping goes through the service command; this method does not clear the field.
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener()
    {
        @Override
        public void onPlayStateChange(final IPlayableContent playableContent, final IPlayable.PlayState playState)
        {
            // Ignores callbacks from any playable that is no longer the background audio. Every
            // state except PLAYING is shown as paused.
            if (_backgroundAudioPlayable==playableContent)
            {
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
                if (_backgroundAudioRemoteControlClient!=null)
                    _backgroundAudioRemoteControlClient.setPlaybackState(
                            playState==IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING :
                                    RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(final Activity activity)
        {
            // Pauses in other activities do not affect playback.
            if (activity instanceof FolioActivity)
            {
                if (_focusPlayable!=null)
                {
                    _focusPlayable.getPlayDelegate().pause();
                    _focusPlayable.getPlayDelegate().release();
                    // The reference is kept while the activity is only pausing and dropped once it
                    // is finishing.
                    if (activity.isFinishing()) _focusPlayable = null;
                }
            }

            // background audio is left as it is here; it is stopped when its folio is archived or its download cancelled.
        }
    };
}
