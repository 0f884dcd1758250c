package com.mivorio.dev614087.app1011310;

/**
 * Fills the track info fields for the item, closes dialog 3 and shows dialog 2.
 */
final class MetadataUpdateCallback implements MetadataCallback {
    final Audio571625 outer;
    final AudioItem item;
    
    MetadataUpdateCallback(Audio571625 a, AudioItem b) {
        outer = a;
        item = b;
    }
    
    @Override
    public final void onMetadata(TrackMetadata track) {
        outer.removeDialog(3);
        outer.onTrackInfoRequestDone();
        outer.infoTitle = item.title;
        // A null result blanks the fields, so values from an earlier track are not shown.
        if(track != null) {
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
            outer.infoYear = track.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.description;
        // The fields are set before updateTrackInfo() and showDialog(2), so the dialog shows this
        // item.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoRequest();
        outer.showDialog(2);
    }
}
