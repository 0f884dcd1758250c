/*
 * Receives the result of a track info fetch for one item: success passes the item and info to
 * owner.showShoutcastInfo, while failure clears the owner's task and pending track and then posts
 * TrackInfoErrorRunnable to its handler.
 */
package com.mivorio.dev614087.app1011310;

final class TrackInfoLoadCallback implements Callbacks.TrackCallback {
    final Audio571644 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio571644 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in badUrl; every failure ends with the toast.
        if (code == ShoutcastInfoTask.ERROR_READ || code == ShoutcastInfoTask.ERROR_FETCH) {
            owner.badUrl = url;
        }
        owner.clearTrackInfoTask();
        owner.clearPendingTrack();
        owner.handler.post(new TrackInfoErrorRunnable(owner));
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        owner.showShoutcastInfo(item, info);
    }
}
