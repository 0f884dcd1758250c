package com.mivorio.dev614087.app1011310;

/**
 * Forwards track info to the screen and records the URL for failure codes -3 and -1 only; every
 * failure is reported.
 */
final class TrackLoadCallback implements Callbacks.TrackCallback {
  final Audio571637 audio;
  final AudioItem item;
  
  TrackLoadCallback(Audio571637 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final ShoutcastInfo info) {
    audio.showShoutcastInfo(item, info);
  }
  
  @Override
  public final void onError(final String url, final int code) {
    if (code == -3 || code == -1) {
      audio.badUrl = url;
    }
    audio.clearTrackInfoTask();
    audio.clearPendingTrack();
    audio.handler.post(new TrackInfoErrorTask(audio));
  }
}
