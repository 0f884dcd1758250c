package com.mivorio.dev614087.app1011310;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist playlist) {
        // The playback service fills this in.
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        // The playback service fills this in.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
