/*
 * Relays track-info results for one item to the outer activity: info goes to showShoutcastInfo,
 * and an error clears the pending task and track before posting a toast.
 */
package com.mivorio.dev614087.app1011310;

final class AudioTrackCallback implements Callbacks.TrackCallback {
    final Audio571625 outer;
    final AudioItem item;
    
    AudioTrackCallback(Audio571625 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        outer.showShoutcastInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the URL; every error ends with the toast.
        if (code == ShoutcastInfoTask.ERROR_READ || code == ShoutcastInfoTask.ERROR_FETCH)
            outer.badUrl = url;
        // Both clears run before the toast is posted, so the outer state is already reset when the
        // toast runs.
        outer.clearTrackInfoTask();
        outer.clearPendingTrack();
        outer.handler.post(new TrackInfoErrorToast(outer));
    }
}
