/*
 * Handles fetched track metadata for Audio571582. It removes dialog 3 and clears the running and
 * pending track-info work. It then fills the outer object's track-info fields from the item and
 * the metadata, and shows dialog 2.
 */
package com.mivorio.dev614087.app1011310;

final class Audio571582MetadataCallback implements MetadataCallback
{
   final Audio571582 outer;
   final AudioItem item;

   Audio571582MetadataCallback(Audio571582 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      outer.removeDialog(3);
      outer.clearTrackInfoTask();
      outer.trackInfoTitle = item.title;
      // A null result blanks artist, album and year rather than keeping the previous track's
      // values.
      if (metadata != null)
      {
         outer.trackInfoArtist = metadata.artist;
         outer.trackInfoAlbum = metadata.album;
         outer.trackInfoYear = metadata.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.resetTrackInfoScroll();
      outer.trackInfoShowing = true;
      outer.clearPendingTrack();
      outer.showDialog(2);
   }
}
