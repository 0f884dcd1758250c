package com.mivorio.dev614087.app1011310;

/**
 * Fills the metadata info fields for the item, closes dialog 3 and shows dialog 2.
 */
final class MetadataUpdateCallback implements MetadataCallback {
    final Audio571625 outer;
    final AudioItem item;
    
    MetadataUpdateCallback(Audio571625 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.infoTitle = item.title;
        // A null result blanks the fields, so values from an earlier metadata are not shown.
        if(metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoYear = metadata.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.description;
        // The fields are set before resetTrackInfoScroll() and showDialog(2), so the dialog shows this
        // item.
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearPendingTrack();
        outer.showDialog(2);
    }
}
