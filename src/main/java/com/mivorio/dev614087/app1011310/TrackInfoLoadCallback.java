package com.mivorio.dev614087.app1011310;

final class TrackInfoLoadCallback implements Callbacks.TrackCallback {
    final Audio571644 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio571644 audio571644, AudioItem audioitem) {
        owner = audio571644;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; every failure ends with the toast.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
        owner.freeTrackInfoResources();
        owner.finishLoading();
        owner.handler.post(new TrackInfoErrorRunnable(owner));
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo) {
        owner.checkForTrackInfoBanner(item, shoutcastinfo);
    }
}
