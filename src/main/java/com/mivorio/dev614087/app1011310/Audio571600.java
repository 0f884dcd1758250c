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
 * Compact playlist screen. The playlist comes from Audio571600_PlaylistManager: loaded from its
 * saved file, expanded from the resource arrays when that fails or on refresh, saved on stop. A tap
 * plays the track in AudioService; the context menu shows the track's info.
 */
public class Audio571600 extends MivorioActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static final String FILENAME = "Audio571600_playlist.json";
    final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu item exists. onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    private View trackInfoView;
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean showTrackInfo;
    AudioItem pendingTrack;
    InfoTask pendingTask;
    /** The stream URL whose status page could not be fetched or read; it is not fetched again. */
    volatile String errorMessage;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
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
        setToolbarTitle(R.string.Audio571600_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio571582));
        if (savedInstanceState != null) {
            this.showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.errorMessage = savedInstanceState.getString("LastBad7Html");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            this.infoTitle = info[0];
            this.infoArtist = info[1];
            this.infoAlbum = info[2];
            this.infoGenre = info[3];
            this.infoComment = info[4];
            this.infoLocation = info[5];
        }
        // While the manager is busy, its result reaches PlaylistManagerReceiver.
        if (!Audio571600_PlaylistManager.isLoadingOrExpanding(this)) {
            // 86400000 ms is 24 hours.
            loadPlaylist(86400000L);
        } else if (Audio571600_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }

    /**
     * A result the manager finished while the screen was stopped is picked up again: an expanded
     * list is expanded anew, a saved one loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistManagerStatus status = Audio571600_PlaylistManager.readStatus(this);
        if (status == PlaylistManagerStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistManagerStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
        // Flag 1 is Context.BIND_AUTO_CREATE.
        this.serviceBound = bindService(intent, this.serviceConnection, 1);
        IntentFilter filter = new IntentFilter(Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audio571600_PlaylistManager.BROADCAST_ACTION_ERROR);
        filter.addCategory("android.intent.category.DEFAULT");
        this.playlistReceiver = new PlaylistManagerReceiver();
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while a save runs, and while an expansion runs, which saves its own result.
        if (this.playlist != null && !Audio571600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        super.onDestroy();
    }

    /** The info dialog's values, so the dialog shows them again when the screen is recreated. */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("ShowingTrackInfo", this.showTrackInfo);
        bundle.putString("LastBad7Html", this.errorMessage);
        if (this.showTrackInfo && this.trackInfoView != null) {
            this.infoScrollY = this.trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        bundle.putInt("TrackInfoScrollY", this.infoScrollY);
        bundle.putStringArray("TrackInfo", new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre,
            this.infoComment, this.infoLocation});
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio571600_PlaylistManager.ACTION_LOAD,
            null, this, Audio571600_PlaylistManager.class);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_FILENAME, FILENAME);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager expands the playlist in its slot, which carries only the path and the owner; the
     * tracks come from the resource arrays whose ids are passed.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio571600_PlaylistManager.ACTION_EXPAND,
            null, getApplicationContext(), Audio571600_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571600/playlist_0";
        builder.ownerClassName = getClass().getName();
        Audio571600_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio571600_track_files);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio571600_track_titles);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio571600_track_descriptions);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio571600_track_types);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_FILENAME, FILENAME);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio571600_PlaylistManager.ACTION_SAVE,
            null, this, Audio571600_PlaylistManager.class);
        intent.putExtra(Audio571600_PlaylistManager.EXTRA_FILENAME, FILENAME);
        // The manager saves the playlist in its slot.
        Audio571600_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * resumePosition 0 with keepPosition false starts the track from its beginning.
     */
    @Override
    public final void onTrackSelected(int i) {
        if (i < 0 || this.playlist == null || this.audioService == null) {
            return;
        }
        this.playlist.setCurrentIndex(i);
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setKeepPosition(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", i);
        startService(intent);
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The item id carries the track index and group 6 the track info action.
     */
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

    /** Step A: the fetch has ended. */
    void hideTrackInfo() {
        this.pendingTask = null;
    }

    /** Step B: the info dialog opens at its top. */
    void loadTrackInfoImage() {
        this.infoScrollY = 0;
    }

    /** Step C: the request has ended. */
    void cancelTrackInfoScheduler() {
        this.pendingTrack = null;
    }

    /**
     * Shows the values of a stream's status page: the song playing joins the title, the status and
     * listener figures fill the stream section. Called on the main thread by Audio571600$16.
     */
    void showTrackInfo(AudioItem track, ShoutcastInfo info) {
        removeDialog(3);
        hideTrackInfo();
        String separator = System.getProperty("line.separator");
        this.infoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoGenre = "";
        this.infoComment = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
            + getString(R.string.metadata_bitrate, info.bitrate);
        this.infoLocation = track.description;
        loadTrackInfoImage();
        this.showTrackInfo = true;
        cancelTrackInfoScheduler();
        showDialog(2);
    }

    /**
     * Dialog id 2 is the track-info view; id 3 is the progress dialog shown while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(this).a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showTrackInfo = false;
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
     * Dialog 2 is filled while showTrackInfo is set; dialog 3 starts the fetch for pendingTrack:
     * the status page of a live stream whose URL has not failed before, the tags of other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && this.showTrackInfo && this.trackInfoView != null) {
            ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.infoTitle != null && this.infoTitle.length() > 0
                ? this.infoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, this.infoGenre);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.infoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.infoLocation);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            // Posted so scrollTo runs after the content has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        } else if (id == 3) {
            final AudioItem track = this.pendingTrack;
            if (track == null) {
                // A progress dialog restored without its request goes once it is shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            } else if (track.trackType.isStream()) {
                if (track.url != null && !track.url.equals(this.errorMessage)) {
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio571600$16(this, track));
                    this.pendingTask = shoutcastTask;
                    shoutcastTask.execute(track.url);
                } else {
                    this.handler.post(new Audio571600$18(this, track));
                }
            } else if (track.isAsset()) {
                try {
                    AssetFileDescriptor asset = getAssets().openFd(this.playlist.folder + "/" + track.url);
                    AssetMetadataTask assetTask = new AssetMetadataTask(new Audio571600$17(this, track));
                    this.pendingTask = assetTask;
                    assetTask.execute(asset);
                } catch (IOException e) {
                    this.handler.post(new Audio571600$18(this, track));
                }
            } else {
                UrlMetadataTask urlTask = new UrlMetadataTask(new Audio571600$17(this, track));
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
     * A loaded or expanded playlist comes through the manager's static slot; when loading fails the
     * playlist is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            if (Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)
                    || Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loadedPlaylist = Audio571600_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
            // An expansion that ends, either way, stops the refresh spinner.
            if (!Audio571600_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
                stopRefreshAnimation();
            }
        }
    }
}
