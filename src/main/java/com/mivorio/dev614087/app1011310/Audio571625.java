/*
 * Keeps the track-info dialog's content in plain fields so that it outlives a rotation.
 * onSaveInstanceState packs the pending track, the bad URL, the showing flag, the scroll offset
 * and the six info strings, and onCreate unpacks them. The callbacks fill the fields and call
 * showDialog(2); onPrepareDialog then copies them into the inflated view, and the dialog's OK and
 * cancel clear showingTrackInfo. The playlist hooks only forward to Audio571625_PlaylistManager's
 * static methods.
 */
package com.mivorio.dev614087.app1011310;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Playlist screen. The playlist is loaded, expanded and saved through Audio571625_PlaylistManager;
 * a tapped track plays in AudioService; a track's context menu shows its info (dialog 2), fetched
 * behind a progress dialog (dialog 3) by AudioTrackCallback, MetadataUpdateCallback,
 * TrackInfoFallback and TrackInfoErrorToast.
 */
public class Audio571625 extends CompactPlaylistActivity {
    /**
     * Vertical scroll offset of the info view, carried across rotation and applied by
     * onPrepareDialog.
     */
    private int trackInfoScrollY;
    /** A stream URL whose status page could not be had; it is not fetched again. */
    volatile String badUrl;
    /**
     * The six info fields, in this order, make up the TrackInfo array saved and restored across
     * rotation; a null or empty title shows the no-title string instead.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * True while dialog 2 should show these fields; only then does onPrepareDialog fill the view
     * and onSaveInstanceState save the scroll.
     */
    boolean showingTrackInfo;

    public Audio571625() {
        super("Audio571625", Audio571625_PlaylistManager.class, R.string.Audio571625_activity_title, R.array.Audio571625_track_files,
                R.array.Audio571625_track_titles, R.array.Audio571625_track_descriptions, R.array.Audio571625_track_types);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys and array indexes here must match onSaveInstanceState exactly; a missing scroll
            // key reads as 0, which happens whenever the dialog was not open at save time.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            this.badUrl = savedInstanceState.getString("LastBad7Html");
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            this.infoTitle = info[0];
            this.infoArtist = info[1];
            this.infoAlbum = info[2];
            this.infoYear = info[3];
            this.infoComment = info[4];
            this.infoPath = info[5];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        bundle.putString("LastBad7Html", this.badUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise nothing is stored and the restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            bundle.putInt("TrackInfoScrollY", this.trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        // The order is title, artist, album, year, comment and path, the same indexes onCreate
        // reads.
        bundle.putStringArray("TrackInfo", new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoYear,
                this.infoComment, this.infoPath});
    }

    @Override
    PlaylistManagerStatus getManagerStatus() {
        return Audio571625_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio571625_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio571625_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio571625_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio571625_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio571625_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackCallback createStreamCallback(AudioItem track) {
        // Each request gets fresh callback objects bound to this screen and the track.
        return new AudioTrackCallback(this, track);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem track) {
        return new MetadataUpdateCallback(this, track);
    }

    @Override
    Runnable createFallback(AudioItem track) {
        return new TrackInfoFallback(this, track);
    }

    @Override
    String getBadUrl() {
        return this.badUrl;
    }

    /**
     * The stream's status page: the title gains the song playing, the comment the stream's
     * status, listeners and bitrate.
     */
    void showShoutcastInfo(AudioItem track, ShoutcastInfo info) {
        // Progress dialog 3 is removed and the task marked done before the fields change, so the
        // info dialog is never opened over it.
        removeDialog(3);
        clearTrackInfoTask();
        String lineSeparator = System.getProperty("line.separator");
        // With a song title "S", the title reads the track title, a blank line, then "S"; an empty
        // song title leaves only the track title.
        this.infoTitle = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
        // Five lines are joined by the platform line separator, with none after the last: online
        // or offline by whether status is non-zero, current and unique listeners, peak, max, and
        // bitrate.
        this.infoComment = new StringBuilder()
            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
            .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        // A stream page has no tags, so artist, album and year are blanked to keep an earlier
        // track's values from showing.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoPath = track.description;
        resetTrackInfoScroll();
        this.showingTrackInfo = true;
        clearPendingTrack();
        showDialog(2);
    }

    /** The fetch has ended. */
    void clearTrackInfoTask() {
        this.pendingTask = null;
    }

    /** The info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** The request has ended. */
    void clearPendingTrack() {
        this.pendingTrack = null;
    }

    /** Dialog id 2 is the track-info view; the others are the common screen's. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            return super.onCreateDialog(id);
        }
        // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
        // reads its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Closing by OK or by back both end the showing state, so the scroll is no longer
                // saved and onPrepareDialog stops filling the view.
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    /** Dialog 2 shows the info fields, a section without a value hidden. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showingTrackInfo) {
            // A null or empty title shows the no-title string.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.infoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.infoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.infoPath);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs once the content is laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }
}
