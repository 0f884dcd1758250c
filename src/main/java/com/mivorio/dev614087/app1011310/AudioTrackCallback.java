package com.mivorio.dev614087.app1011310;

/**
 * Passes Shoutcast track info for one item back to the activity.
 */
final class AudioTrackCallback implements Callbacks.TrackCallback {
    final Audio571625 outer;
    final AudioItem item;
    
    AudioTrackCallback(Audio571625 a, AudioItem b) {
        outer = a;
        item = b;
    }
    
    @Override
    public final void onTrackInfo(ShoutcastInfo track) {
        outer.handleShoutcastInfo(item, track);
    }
    
    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 record the message; every error ends with the toast.
        if (error == -3 || error == -1)
            outer.trackInfoError = message;
        outer.onTrackInfoRequestDone();
        outer.resetTrackInfoRequest();
        outer.handler.post(new TrackInfoErrorToast(outer));
    }
}
