package com.mivorio.dev614087.app1011310;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen. The playlist is loaded, expanded and saved through Audio571644_PlaylistManager;
 * a tapped track plays in AudioService; a track's context menu shows its info (dialog 2), fetched
 * behind a progress dialog (dialog 3) by TrackInfoLoadCallback, TrackInfoMetadataCallback,
 * TrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audio571644 extends MivorioActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static final String EXTRA = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio571644_playlist.json";

    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /** Set when the refresh spinner is asked for before the menu exists. */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    final Handler handler = new Handler();
    private View trackInfoView;
    private int trackInfoScrollY;
    private AudioItem pendingTrack;
    private InfoTask pendingTask;
    /** A stream URL whose status page could not be had; it is not fetched again. */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571644_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio571582));
        if (savedInstanceState != null) {
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
        // While the manager is busy its result reaches PlaylistManagerReceiver.
        if (!Audio571644_PlaylistManager.isLoadingOrExpanding(this)) {
            // 86400000 ms is 24 hours.
            loadPlaylist(86400000L);
        } else if (Audio571644_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1011310.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(Audio571644_PlaylistManager.getActionPrefix() + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
    }

    /**
     * A result the manager reported while the screen was stopped is had again: an expansion is
     * run again, a saved playlist loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistManagerStatus status = Audio571644_PlaylistManager.readStatus(this);
        if (status == PlaylistManagerStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistManagerStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while a save or an expansion (which saves) runs.
        if (this.playlist != null && !Audio571644_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A cancelled task delivers nothing to this screen.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            bundle.putInt("TrackInfoScrollY", this.trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        bundle.putStringArray("TrackInfo", new String[] {this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription});
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio571644_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio571644_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager builds the tracks from the resource arrays into the playlist placed in its
     * current slot, which carries only the path (the asset folder before its last '/') and owner,
     * and saves the result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571644/playlist_0";
        builder.ownerClassName = getClass().getName();
        Audio571644_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audio571644_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio571644_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio571644_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio571644_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio571644_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio571644_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio571644_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio571644_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        Audio571644_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /** Plays the track from its beginning; without a service nothing plays. */
    @Override
    public final void onTrackSelected(int i) {
        if (i < 0 || this.playlist == null) {
            return;
        }
        this.playlist.setCurrentIndex(i);
        this.recyclerView.getAdapter().notifyDataSetChanged();
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setKeepPosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", i);
            startService(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.startProgressWhenReady) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /** The item id carries the track index, group 6 the track info. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            contextMenu.setHeaderTitle(this.playlist.getItem(i).title);
            contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && this.playlist != null && this.playlist.isValidIndex(item.getItemId())) {
            this.pendingTrack = this.playlist.getItem(item.getItemId());
            // The fetch itself starts from onPrepareDialog for id 3.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The stream's status page: the title gains the song playing, the shoutcast field the stream's
     * status, listeners and bitrate.
     */
    void checkForTrackInfoBanner(AudioItem track, ShoutcastInfo info) {
        removeDialog(3);
        freeTrackInfoResources();
        String property = System.getProperty("line.separator");
        this.trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + property + property + info.getSongTitle() : track.title;
        this.trackInfoShoutcast = new StringBuilder()
            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(property)
            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(property)
            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(property)
            .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
        writeTrackInfoBitmap();
        this.showingTrackInfo = true;
        finishLoading();
        showDialog(2);
    }

    /** The fetch has ended. */
    void freeTrackInfoResources() {
        this.pendingTask = null;
    }

    /** The info dialog opens scrolled to the top. */
    void writeTrackInfoBitmap() {
        this.trackInfoScrollY = 0;
    }

    /** The request has ended. */
    void finishLoading() {
        this.pendingTrack = null;
    }

    /** Dialog id 2 is the track-info view; id 3 the progress dialog shown while the info is fetched. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(this).a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                        }
                        pendingTrack = null;
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the info fields, a section without a value hidden. Dialog 3 starts the fetch:
     * a live stream's status page unless its URL is the one that failed, an asset's or a file's
     * tags otherwise.
     */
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
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs once the content is laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track == null) {
                // Nothing to fetch: the progress dialog goes once it has been shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            } else if (track.trackType.isStream()) {
                if (track.url.equals(this.lastBadHtml)) {
                    this.handler.post(new TrackInfoRunnable(this, track));
                } else {
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoLoadCallback(this, track));
                    this.pendingTask = shoutcastTask;
                    shoutcastTask.execute(track.url);
                }
            } else if (track.isAsset()) {
                try {
                    AssetFileDescriptor asset = getAssets().openFd(this.playlist.folder + "/" + track.url);
                    AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoMetadataCallback(this, track));
                    this.pendingTask = assetTask;
                    assetTask.execute(asset);
                } catch (IOException e) {
                    this.handler.post(new TrackInfoRunnable(this, track));
                }
            } else {
                UrlMetadataTask urlTask = new UrlMetadataTask(new TrackInfoMetadataCallback(this, track));
                this.pendingTask = urlTask;
                urlTask.execute(track.url);
            }
        }
    }

    /** A section without a value hides its heading, line and text. */
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * A loaded or expanded playlist comes through the manager's current slot; one that could not
     * be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(Audio571644_PlaylistManager.getActionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist current = Audio571644_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
                if ("broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    stopRefreshAnimation();
                }
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if (PlaylistManagerStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                stopRefreshAnimation();
            }
        }
    }
}
