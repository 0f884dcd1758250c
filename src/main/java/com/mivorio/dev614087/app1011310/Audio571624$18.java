package com.mivorio.dev614087.app1011310;

final class Audio571624$18
implements Runnable
{
    final Audio571624 owner;
    final AudioItem item;

    Audio571624$18(Audio571624 audio571624, AudioItem audioitem)
    {
        owner = audio571624;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback without metadata. It gives the same fields as a null TrackMetadata, with only
        // title and location taken from the item.
        owner.removeDialog(3);
        owner.hideTrackInfo();
        owner.cancelTrackInfoScheduler();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.loadTrackInfoImage();
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
