package com.mivorio.dev614087.app1011310;

final class Audio571600$17
implements MetadataCallback
{
    final Audio571600 owner;
    final AudioItem item;

    Audio571600$17(Audio571600 audio571600, AudioItem audioitem)
    {
        owner = audio571600;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackinfo)
    {
        owner.removeDialog(3);
        owner.hideTrackInfo();
        owner.infoTitle = item.title;
        // A null TrackMetadata blanks artist, album and genre, so values from an earlier track
        // never remain.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.loadTrackInfoImage();
        owner.showTrackInfo = true;
        owner.cancelTrackInfoScheduler();
        // Every info field and showTrackInfo are set before showDialog(2).
        owner.showDialog(2);
    }
}
