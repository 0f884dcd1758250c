package com.mivorio.dev614087.app1011310;

final class MetadataShowCallback implements MetadataCallback {
  final Audio571637 audio;
  final AudioItem item;
  
  MetadataShowCallback(Audio571637 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Title and description always come from the item; artist, album and year are blank when no
   * metadata arrived.
   */
  @Override
  public final void onMetadata(final TrackMetadata track) {
    audio.removeDialog(3);
    audio.clearTrackDisplay();
    audio.trackTitle = item.title;
    if (track != null) {
      audio.trackArtist = track.artist;
      audio.trackAlbum = track.album;
      audio.trackYear = track.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.prepareTrackInfoLayout();
    audio.showingTrackInfo = true;
    // Runs after the fields and flag are set, before the dialog opens.
    audio.updateTrackInfoPanel();
    audio.showDialog(2);
  }
}
