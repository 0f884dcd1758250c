/*
 * Soundboard audio playback service built on AudioService. onStartCommand maps each action string
 * to an inherited playback method such as play, pause, skip, stop, rewind or URL playback. A
 * receiver registered in onCreate and removed in onDestroy turns the audio-becoming-noisy
 * broadcast into a pause. Audio focus uses an AudioFocusRequest on Android O and later and a
 * stream type before that. The notification and track callbacks are left empty, and onPrepared
 * marks playback as playing before starting the player.
 */
package com.mivorio.dev614087.app1011310;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once in createFocusRequest and kept, so abandoning focus passes the same request
     * object that was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is never sent to the system; it is handed straight to onStartCommand
                // below, which only reads its action and so takes the pause branch.
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev614087.app1011310.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // Reuse the onStartCommand handler to pass the fake pause command
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    public SoundboardService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register handler for audio becoming noisy
        try {
            // Registered on the application context so the matching unregister in onDestroy uses
            // the same context; exceptions are swallowed in both places.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Ignore error
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister handler for audio becoming noisy
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example if registration failed in onCreate, and that is ignored
            // here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Ignore error
        }
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev614087.app1011310.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614087.app1011310.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614087.app1011310.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev614087.app1011310.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev614087.app1011310.soundboard.action.REWIND";
    }

    /**
     * Fixed request codes the base class asks for, 1 for pause and 2 for stop.
     */
    @Override
    final int getPauseRequestCode() {
        return 1;
    }

    @Override
    final int getStopRequestCode() {
        return 2;
    }

    /**
     * These base-class hooks do nothing here, so stop, pause, source changes, notification refresh
     * and track end trigger no extra work in this service.
     */
    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onSourceChanged(String name) {}

    @Override
    protected final void updateNotification() {}

    @Override
    protected final void onTrackEnded() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips every branch, and the service still returns START_NOT_STICKY, so the
        // system does not recreate it after killing it.
        if(intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev614087.app1011310.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev614087.app1011310.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614087.app1011310.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }


    @Override
    final void startPlayback(Intent intent) {
        // Replaying while already playing first seeks back to 0 when the player allows seeking, so
        // the sound restarts from the beginning rather than carrying on.
        if (playbackState == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(0);
        }

        super.startPlayback(intent);
    }

    @Override
    final AudioFocusRequest createFocusRequest() {
        if(focusRequest == null) {
            // Gain focus with delayed gain allowed, and pause instead of ducking; focus changes go
            // to audioFocusHelper.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already held and a helper exists, and audioFocus
            // becomes FOCUSED only if the request succeeds.
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus((createFocusRequest()))) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        } else {
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
                // createFocusRequest returns the cached request here, matching the one passed when
                // focus was gained.
                if (audioFocusHelper.abandonFocus(createFocusRequest())) {
                    audioFocus = AudioFocus.NO_FOCUS;
                }
            }
        } else {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioFocus.NO_FOCUS;
                }
            }
        }

    }

    // Player Callbacks

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state and the "title (playing)" notification text are set before the player starts.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    @Override
    protected final void onProgressChanged(String name, long position) {
    }
}
