/*
 * Turns the tags read for a track into the screen's info fields and swaps progress dialog 3 for
 * info dialog 2.
 */
package com.mivorio.dev614087.app1011310;

final class Audio571600MetadataCallback
implements MetadataCallback
{
    final Audio571600 owner;
    final AudioItem item;

    Audio571600MetadataCallback(Audio571600 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed rather than dismissed, so it is built fresh the next time it is
        // shown.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // Title and location always come from the playlist item, not the tags, and the comment
        // field is always blank here.
        owner.infoTitle = item.title;
        // A null TrackMetadata blanks artist, album and genre, so values from an earlier track
        // never remain.
        if (metadata != null)
        {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoGenre = metadata.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrack();
        // Every info field and showingTrackInfo are set before showDialog(2).
        owner.showDialog(2);
    }
}
