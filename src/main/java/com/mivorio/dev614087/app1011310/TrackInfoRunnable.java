/*
 * Shows track info from the item alone: it closes dialog 3, clears the task and pending track,
 * keeps the title and description, blanks artist, album, year and shoutcast, resets the scroll and
 * opens dialog 2.
 */
package com.mivorio.dev614087.app1011310;

final class TrackInfoRunnable implements Runnable {
    final Audio571644 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio571644 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrack();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
