/*
 * Shows info dialog 2 for a track that has no tags to read, using only the playlist item's title
 * and description.
 */
package com.mivorio.dev614087.app1011310;

final class Audio571600ShowTrackInfoRunnable
implements Runnable
{
    final Audio571600 owner;
    final AudioItem item;

    Audio571600ShowTrackInfoRunnable(Audio571600 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without metadata. It gives the same fields as a null TrackMetadata, with only
        // title and location taken from the item.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // The task and the pending track are both cleared before the dialog opens, as the tag
        // callback also does.
        owner.clearPendingTrack();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
