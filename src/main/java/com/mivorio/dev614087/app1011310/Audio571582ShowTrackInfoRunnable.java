/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * Shoutcast fields blanked. Before that it removes dialog 3 and clears the track-info task and the
 * pending track.
 */
package com.mivorio.dev614087.app1011310;

final class Audio571582ShowTrackInfoRunnable implements Runnable
{
   final Audio571582 outer;
   final AudioItem item;

   Audio571582ShowTrackInfoRunnable(Audio571582 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.clearTrackInfoTask();
      outer.clearPendingTrack();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.resetTrackInfoScroll();
      outer.trackInfoShowing = true;
      outer.showDialog(2);
   }
}
