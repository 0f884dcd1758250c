/*
 * Wraps AudioManager for AudioService and offers two request styles. The AudioFocusRequest
 * overloads serve API 26 and up, and the stream-type overloads register this object as the
 * listener on older versions. On either path, a focus loss writes NO_FOCUS straight into the
 * service's field and pauses it. It does this without abandoning, so a later requestAudioFocus
 * asks again.
 */
package com.mivorio.dev614087.app1011310;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for the audio focus and gives it back; each call answers whether the request
 * was granted. A loss of the focus, lasting or not, pauses the service.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** API 26 and up. */
    boolean requestFocus(AudioFocusRequest request) {
        // The result is true only for AUDIOFOCUS_REQUEST_GRANTED; a delayed or failed request
        // gives false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        // Asks for full, lasting focus (AUDIOFOCUS_GAIN) on the given stream, with this object
        // receiving the changes.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** API 26 and up. */
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // Removes this listener's focus; it must be the same object that requested it, which holds
        // because the service keeps one helper.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The losses (LOSS, LOSS_TRANSIENT, LOSS_TRANSIENT_CAN_DUCK) are negative. The focus is
        // gone, so the next play asks for it again.
        if (focusChange < 0) {
            // The state is cleared before the pause, and pause(false) skips abandoning, because
            // there is no focus left to give back.
            service.audioFocus = AudioService.AudioFocus.NO_FOCUS;
            service.pause(false);
        }
    }
}
