/*
 * Binds the shared playlist screen to Audio571600_PlaylistManager's static state and to this
 * screen's own track-info callbacks. Through these hooks the superclass asks whether the manager
 * is loading, expanding or saving, and reads or replaces its playlist. When a track's info is
 * wanted, it gets a stream callback, a tag callback or a fallback, and each writes its result back
 * into this screen.
 */
package com.mivorio.dev614087.app1011310;

/**
 * Compact playlist screen. The playlist comes from Audio571600_PlaylistManager: loaded from its
 * saved file, expanded from the resource arrays when that fails or on refresh, saved on stop. A tap
 * plays the track in AudioService; the context menu shows the track's info.
 */
public class Audio571600 extends GenreTrackInfoActivity {

    public Audio571600() {
        // The tag, the manager class and the resource ids tie this screen to its own title and
        // track arrays.
        super("Audio571600", Audio571600_PlaylistManager.class, R.string.Audio571600_activity_title, R.array.Audio571600_track_files,
            R.array.Audio571600_track_titles, R.array.Audio571600_track_descriptions, R.array.Audio571600_track_types);
    }

    @Override
    PlaylistManagerStatus getManagerStatus() {
        return Audio571600_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio571600_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio571600_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio571600_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio571600_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio571600_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Callbacks.TrackCallback createStreamCallback(AudioItem track) {
        return new Audio571600TrackCallback(this, track);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem track) {
        return new Audio571600MetadataCallback(this, track);
    }

    @Override
    Runnable createFallback(AudioItem track) {
        return new Audio571600ShowTrackInfoRunnable(this, track);
    }
}
