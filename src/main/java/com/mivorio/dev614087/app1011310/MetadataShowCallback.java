/*
 * Fills the track info fields on audio from the item and the fetched metadata, then shows the info
 * dialog after closing the progress dialog. When metadata is null, artist, album and year are
 * blanked instead.
 */
package com.mivorio.dev614087.app1011310;

final class MetadataShowCallback implements MetadataCallback {
  final Audio571637 audio;
  final AudioItem item;
  
  MetadataShowCallback(Audio571637 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    audio.removeDialog(Audio571637.AUDIO_TRACK_PROGRESS_DIALOG);
    audio.clearTrackInfoTask();
    audio.trackTitle = item.title;
    if (metadata != null) {
      audio.trackArtist = metadata.artist;
      audio.trackAlbum = metadata.album;
      audio.trackYear = metadata.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.clearPendingTrack();
    audio.showDialog(Audio571637.AUDIO_TRACK_INFO_DIALOG);
  }
}
