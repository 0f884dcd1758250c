/*
 * Runnable that shows dialog 2 for an item without fetched metadata, closing dialog 3 and clearing
 * the pending task and track first.
 */
package com.mivorio.dev614087.app1011310;

final class TrackInfoFallback implements Runnable {
    final Audio571625 outer;
    final AudioItem item;

    TrackInfoFallback(Audio571625 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearPendingTrack();
        outer.infoTitle = item.title;
        // Blanking these fields keeps an earlier track's artist, album and year out of dialog 2.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
