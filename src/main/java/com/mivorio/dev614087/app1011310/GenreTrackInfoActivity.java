/*
 * Adds dialog 2, the track-info view, to the compact playlist screen. The info fields hold the
 * dialog's text. showShoutcastInfo fills them from a stream status page, sets showingTrackInfo and
 * opens dialog 2, whose onPrepareDialog copies the fields into the view. The fields, the flag, the
 * scroll offset and badUrl go into the saved state, so a recreated screen can redraw an open
 * dialog. The dialog's OK button and cancel clear the flag.
 */
package com.mivorio.dev614087.app1011310;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A compact playlist screen whose info dialog shows a track's title, artist, album, genre, stream
 * status and description: Audio571600 and Audio571624, whose track-info classes fill
 * these fields and call these steps by the same names.
 */
abstract class GenreTrackInfoActivity extends CompactPlaylistActivity {

    /**
     * The scroll offset of the dialog's ScrollView, applied in onPrepareDialog; each new result
     * resets it to 0.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * True while dialog 2 should show the fields; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /** The stream URL whose status page could not be fetched or read; it is not fetched again. */
    volatile String badUrl;

    GenreTrackInfoActivity(String name, Class<? extends IntentService> manager, int titleId, int... trackArrays) {
        super(name, manager, titleId, trackArrays);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated screen restores. The bundle then holds every key, because
        // onSaveInstanceState always writes them all.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is used as stored, and must match the one onSaveInstanceState writes.
            this.badUrl = savedInstanceState.getString("LastBad7Html");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            // Indexes 0 to 5 follow the order onSaveInstanceState writes: title, artist, album,
            // genre, comment, location.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            this.infoTitle = info[0];
            this.infoArtist = info[1];
            this.infoAlbum = info[2];
            this.infoGenre = info[3];
            this.infoComment = info[4];
            this.infoLocation = info[5];
        }
    }

    /** The info dialog's values, so the dialog shows them again when the screen is recreated. */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        bundle.putString("LastBad7Html", this.badUrl);
        // The live scroll position is read only while the dialog is up; otherwise the last offset
        // is saved again.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            this.infoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        bundle.putInt("TrackInfoScrollY", this.infoScrollY);
        bundle.putStringArray("TrackInfo", new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre,
            this.infoComment, this.infoLocation});
    }

    @Override
    String getBadUrl() {
        return this.badUrl;
    }

    /** The track-info fetch has ended. */
    void clearTrackInfoTask() {
        this.pendingTask = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoScroll() {
        this.infoScrollY = 0;
    }

    /** The track-info request has ended. */
    void clearPendingTrack() {
        this.pendingTrack = null;
    }

    /**
     * Shows the values of a stream's status page: the song playing joins the title, the status and
     * listener figures fill the stream section. Called on the main thread by the screen's stream callback.
     */
    void showShoutcastInfo(AudioItem track, ShoutcastInfo info) {
        // Dismisses progress dialog 3 and forgets the finished task before showing the result.
        removeDialog(3);
        clearTrackInfoTask();
        String separator = System.getProperty("line.separator");
        // For example, title "Radio" with song "A - B" gives "Radio", two line breaks, then "A -
        // B"; an empty song title gives just "Radio".
        this.infoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;
        // A stream has no tags, so these empty values make showSection hide the artist, album and
        // genre sections.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        // Any non-zero status reads as online. The five lines become the text of the stream
        // section.
        this.infoComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
            + getString(R.string.metadata_bitrate, info.bitrate);
        // The track's description fills the description section.
        this.infoLocation = track.description;
        resetTrackInfoScroll();
        this.showingTrackInfo = true;
        clearPendingTrack();
        // Shown only after the fields and the flag are set, because onPrepareDialog fills the view
        // only while the flag is set.
        showDialog(2);
    }

    /** Dialog id 2 is the track-info view; the others are the common screen's. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            return super.onCreateDialog(id);
        }
        // Kept so that onPrepareDialog and onSaveInstanceState can reach the view of the dialog
        // made here.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // With the flag cleared, onSaveInstanceState stops reading the scroll view, and a
                // later prepare leaves the view unfilled.
                showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
            }
        }).create();
    }

    /** Dialog 2 is filled while showingTrackInfo is set. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.infoTitle != null && this.infoTitle.length() > 0
                ? this.infoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
            // The year section is always hidden, since null is passed.
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, this.infoGenre);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.infoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.infoLocation);
            // The offset applied is the one reset by showShoutcastInfo, or the one restored after
            // recreation.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            // Posted so scrollTo runs after the content has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        }
    }
}
