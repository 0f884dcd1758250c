/*
 * Holds the track-info dialog's text in fields so that it survives a rotation. onSaveInstanceState
 * stores the pending track, the failed URL, the showing flag, the scroll offset and six strings,
 * and onCreate reads them back. The callbacks set the strings and call showDialog(2);
 * onPrepareDialog copies them into the view each time the dialog is shown, and OK or cancel clear
 * showingTrackInfo. Playlist state is read and written only through Audio571644_PlaylistManager's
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
 * Playlist screen. The playlist is loaded, expanded and saved through Audio571644_PlaylistManager;
 * a tapped track plays in AudioService; a track's context menu shows its info (dialog 2), fetched
 * behind a progress dialog (dialog 3) by TrackInfoLoadCallback, TrackInfoMetadataCallback,
 * TrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audio571644 extends CompactPlaylistActivity {
    /**
     * Scroll position of the info view, restored across rotation and applied after layout in
     * onPrepareDialog.
     */
    private int trackInfoScrollY;
    /** A stream URL whose status page could not be had; it is not fetched again. */
    volatile String badUrl;
    /**
     * Saved as the TrackInfo array in field order: title, artist, album, year, shoutcast and
     * description; a null or empty title shows the no-title string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * onPrepareDialog fills dialog 2 only while this is true, and onSaveInstanceState stores the
     * scroll only then.
     */
    boolean showingTrackInfo;

    public Audio571644() {
        super("Audio571644", Audio571644_PlaylistManager.class, R.string.Audio571644_activity_title, R.array.Audio571644_track_files,
                R.array.Audio571644_track_titles, R.array.Audio571644_track_descriptions, R.array.Audio571644_track_types);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each key must match the one written in onSaveInstanceState; a scroll key that was
            // never written reads as 0.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            this.badUrl = savedInstanceState.getString("LastBad7Html");
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            this.trackInfoTitle = info[0];
            this.trackInfoArtist = info[1];
            this.trackInfoAlbum = info[2];
            this.trackInfoYear = info[3];
            this.trackInfoShoutcast = info[4];
            this.trackInfoDescription = info[5];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        bundle.putString("LastBad7Html", this.badUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Without a showing dialog and an inflated view no scroll is stored, so a restore starts
        // at the top.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            bundle.putInt("TrackInfoScrollY", this.trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        // The array indexes must stay in step with onCreate's reads, 0 for the title through 5 for
        // the description.
        bundle.putStringArray("TrackInfo", new String[] {this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription});
    }

    @Override
    PlaylistManagerStatus getManagerStatus() {
        return Audio571644_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio571644_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio571644_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio571644_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio571644_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio571644_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackCallback createStreamCallback(AudioItem track) {
        // A new callback for each request carries the track, so the answer is shown for the right
        // item.
        return new TrackInfoLoadCallback(this, track);
    }

    @Override
    MetadataCallback createMetadataCallback(AudioItem track) {
        return new TrackInfoMetadataCallback(this, track);
    }

    @Override
    Runnable createFallback(AudioItem track) {
        return new TrackInfoRunnable(this, track);
    }

    @Override
    String getBadUrl() {
        return this.badUrl;
    }

    /**
     * The stream's status page: the title gains the song playing, the shoutcast field the stream's
     * status, listeners and bitrate.
     */
    void showShoutcastInfo(AudioItem track, ShoutcastInfo info) {
        // The progress dialog is removed and the fetch marked done before dialog 2 is opened.
        removeDialog(3);
        clearTrackInfoTask();
        String lineSeparator = System.getProperty("line.separator");
        // For a song title "S", the title becomes the track title, two line separators, then "S";
        // with no song title only the track title remains.
        this.trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
        // Five lines with a separator between them but not after the last: online when status is
        // non-zero and offline otherwise, current with unique listeners, peak, max, and bitrate.
        this.trackInfoShoutcast = new StringBuilder()
            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
            .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        // A stream has no tags, so these are blanked rather than left over from an earlier track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
        resetTrackInfoScroll();
        this.showingTrackInfo = true;
        // Cleared before showDialog(2), so no request counts as pending once the info is up.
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
        // Kept in a field for onPrepareDialog to fill and for onSaveInstanceState to read the
        // scroll from.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Ending the dialog either way stops both the refilling in onPrepareDialog and the
                // saving of its scroll.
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
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
            // The saved or reset offset is applied every time the dialog is prepared.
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
