/*
 * Connects the shared playlist screen to Audio571624_PlaylistManager's static methods and to this
 * screen's track-info classes. The superclass polls the hooks for the manager's loading, expanding
 * and saving state and gets or replaces its playlist. For a track-info request it obtains a stream
 * callback, a tag callback or a fallback runnable, and each fills this screen's fields and opens
 * the info dialog.
 */
package com.mivorio.dev614087.app1011310;

/**
 * Compact playlist screen. The playlist comes from Audio571624_PlaylistManager: loaded from its
 * saved file, expanded from the resource arrays when that fails or on refresh, saved on stop. A tap
 * plays the track in AudioService; the context menu shows the track's info.
 */
public class Audio571624 extends GenreTrackInfoActivity {

    public Audio571624() {
        // The tag, manager class and resource ids select this screen's own title and track arrays.
        super("Audio571624", Audio571624_PlaylistManager.class, R.string.Audio571624_activity_title, R.array.Audio571624_track_files,
            R.array.Audio571624_track_titles, R.array.Audio571624_track_descriptions, R.array.Audio571624_track_types);
    }

    @Override
    PlaylistManagerStatus getManagerStatus() {
        return Audio571624_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio571624_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio571624_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio571624_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio571624_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio571624_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Callbacks.TrackCallback createStreamCallback(AudioItem track) {
        return new Audio571624TrackCallback(this, track);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem track) {
        return new Audio571624MetadataCallback(this, track);
    }

    @Override
    Runnable createFallback(AudioItem track) {
        return new Audio571624ShowTrackInfoRunnable(this, track);
    }
}
