package com.mivorio.dev614087.app1011310;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio571644 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio571644 audio571644, AudioItem audioitem) {
        owner = audio571644;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.freeTrackInfoResources();
        owner.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The bitmap is written before showingTrackInfo is set and dialog 2 opens.
        owner.writeTrackInfoBitmap();
        owner.showingTrackInfo = true;
        owner.finishLoading();
        owner.showDialog(2);
    }
}
