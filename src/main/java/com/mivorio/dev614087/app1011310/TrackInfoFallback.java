package com.mivorio.dev614087.app1011310;

/**
 * Shows the info dialog with only the title and path, blanking every other field.
 */
final class TrackInfoFallback implements Runnable {
    final Audio571625 outer;
    final AudioItem item;

    TrackInfoFallback(Audio571625 a, AudioItem item) {
        outer = a;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.resetTrackInfoRequest();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
