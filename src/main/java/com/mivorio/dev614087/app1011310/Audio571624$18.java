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
        // Fallback without metadata. It gives the same fields as a null TrackInfo, with only title
        // and location taken from the item.
        owner.removeDialog(3);
        Audio571624.access$4500(owner);
        Audio571624.access$4700(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio571624.access$4300(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
