/*
 * Closes the track progress dialog on audio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev614087.app1011310;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio571637 audio;
  
  TrackInfoErrorTask(Audio571637 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(Audio571637.AUDIO_TRACK_PROGRESS_DIALOG);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
