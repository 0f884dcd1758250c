/*
 * Shows the track info dialog when only the item's title and description are known. It closes the
 * progress dialog, clears the pending track and info task, and blanks the artist, album, year and
 * shoutcast fields on audio before showing the dialog.
 */
package com.mivorio.dev614087.app1011310;

final class BasicTrackInfoTask implements Runnable {
  final Audio571637 audio;
  final AudioItem item;
  
  BasicTrackInfoTask(Audio571637 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(Audio571637.AUDIO_TRACK_PROGRESS_DIALOG);
    audio.clearTrackInfoTask();
    audio.clearPendingTrack();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    
    audio.trackDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio571637.AUDIO_TRACK_INFO_DIALOG);
  }
}
