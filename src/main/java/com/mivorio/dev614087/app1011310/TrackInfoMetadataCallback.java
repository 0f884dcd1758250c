/*
 * When metadata arrives, closes dialog 3 and fills the owner's track info fields from the item and
 * the metadata, using empty strings when metadata is null, then opens dialog 2.
 */
package com.mivorio.dev614087.app1011310;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio571644 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio571644 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whichever branch ran.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset before showingTrackInfo is set and dialog 2 opens.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        owner.showDialog(2);
    }
}
