/*
 * The base of the compact playlist screens. It drives a playlist manager IntentService by intents:
 * LOAD on create, EXPAND when loading fails or on refresh, and SAVE on stop. Results come back as
 * local broadcasts, and the list itself is read from the manager's static slot through the
 * abstract accessors. A tapped track plays through the bound AudioService. A track-info request
 * stores pendingTrack and shows progress dialog 3, whose onPrepareDialog starts a task; the
 * subclass's callbacks then show dialog 2. The refresh spinner waits on startProgressWhenReady
 * until the options menu exists.
 */
package com.mivorio.dev614087.app1011310;

import android.app.Dialog;
import android.app.IntentService;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the compact playlist screens share. The playlist comes from the screen's playlist manager:
 * loaded from its saved file, expanded from the screen's resource arrays when that fails or on
 * refresh, saved on stop. A tap plays the track in AudioService. The context menu (group 6) asks
 * for the track's info: dialog 3 shows while the screen's own track-info classes fetch it, and the
 * screen shows the result as dialog 2. The manager's static members differ in name from screen to
 * screen, so each screen reaches them through the manager methods below.
 */
abstract class CompactPlaylistActivity extends MivorioActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * The prefix of every extra sent to the manager; FILENAME, MAX_AGE_MILLISECS, the four
     * resource id keys and SAVE_AFTER_EXPANDING are appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.";
    /**
     * Bound to the looper of the thread that constructs the activity. It posts dialog removal and
     * fallbacks so they run after onPrepareDialog has returned.
     */
    final Handler handler = new Handler();
    private final String name;
    private final Class<? extends IntentService> manager;
    private final int titleId;
    /**
     * Read by index in expandPlaylist: 0 files, 1 titles, 2 descriptions, 3 track types.
     * Subclasses must pass at least four ids.
     */
    private final int[] trackArrays;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until the connection delivers the binder, and again after a disconnect; onTrackSelected
     * drops taps meanwhile.
     */
    private AudioService audioService;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a binding that exists.
     */
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu item exists. onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * The list shown and played. It stays null until PlaylistManagerReceiver takes one from the
     * manager's slot.
     */
    Playlist playlist;
    View trackInfoView;
    /**
     * The track dialog 3 is fetching info for. The context menu sets it; cancelling the dialog or
     * showing the result clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the screen can cancel
     * it.
     */
    InfoTask pendingTask;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to ServiceBinder and takes the AudioService from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * @param name        the screen's name, which its manager's actions, its playlist file and its
     *                    asset folder carry
     * @param trackArrays the ids of the screen's files, titles, descriptions and track types arrays
     */
    CompactPlaylistActivity(String name, Class<? extends IntentService> manager, int titleId, int... trackArrays) {
        this.name = name;
        this.manager = manager;
        this.titleId = titleId;
        this.trackArrays = trackArrays;
    }

    /** The manager's status, as its static methods of these names read it. */
    abstract PlaylistManagerStatus getManagerStatus();

    abstract boolean isManagerLoadingOrExpanding();

    abstract boolean isManagerExpanding();

    abstract boolean isManagerSavingOrExpanding();

    /** The manager's static playlist slot. */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's track-info classes: the stream callback, the metadata callback, the title-only fallback. */
    abstract Callbacks.TrackCallback createStreamCallback(AudioItem track);

    abstract MetadataCallback createMetadataCallback(AudioItem track);

    abstract Runnable createFallback(AudioItem track);

    /** The stream URL whose status page could not be fetched or read; it is not fetched again. */
    abstract String getBadUrl();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(this.titleId);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set at once, calling back this screen for taps and context menus, so the
        // list exists before any playlist arrives.
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio571582));
        // While the manager is busy, its result reaches PlaylistManagerReceiver.
        if (!isManagerLoadingOrExpanding()) {
            // A saved playlist more than a day old counts as stale.
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        } else if (isManagerExpanding()) {
            // The manager is still expanding, so the spinner is shown now; the broadcast that ends
            // the expansion stops it.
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
        // The receiver is unregistered while the screen is stopped, so a broadcast sent then is
        // lost; the manager's status lets the screen catch up.
        PlaylistManagerStatus status = getManagerStatus();
        if (status == PlaylistManagerStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistManagerStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates AudioService if it is not running. The START action and player
        // type 0 travel with the bind intent.
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
        this.serviceBound = bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            // For a screen named X, this yields
            // com.mivorio.dev614087.app1011310.X.PlaylistManager.broadcast.PLAYLIST_LOADED, and
            // likewise for the other names, which onReceive later strips back to "broadcast." plus
            // the name.
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.playlistReceiver = new PlaylistManagerReceiver();
        // Registered here and unregistered in onStop, so manager results reach the screen only
        // while it is started.
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while a save runs, and while an expansion runs, which saves its own result.
        if (this.playlist != null && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
        // Results after this point are picked up by onRestart. Stopping the spinner also clears
        // any deferred start, so a later menu creation does not revive it.
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A cancelled task delivers nothing to this screen.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        super.onDestroy();
    }

    private String getActionPrefix() {
        // For name X this gives com.mivorio.dev614087.app1011310.X.PlaylistManager., which action
        // and broadcast names share.
        return "com.mivorio.dev614087.app1011310." + this.name + ".PlaylistManager.";
    }

    private Intent managerIntent(String action) {
        // An explicit intent to the manager class, with action prefix + "action." + LOAD, EXPAND
        // or SAVE. The file is always name + "_playlist.json".
        Intent intent = new Intent(getActionPrefix() + "action." + action, null, this, this.manager);
        return intent.putExtra(EXTRA + "FILENAME", this.name + "_playlist.json");
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Both callers pass DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
        startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    /**
     * The manager expands the playlist in its slot, which carries only the path and the owner; the
     * tracks come from the resource arrays whose ids are passed. It saves the result.
     */
    private void expandPlaylist() {
        // The builder gets only a path under the screen's name and the owning class; the tracks
        // are left to the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = this.name + "/playlist_0";
        builder.ownerClassName = getClass().getName();
        // The slot is filled before the intent is sent, so it already holds this skeleton when
        // EXPAND is handled.
        setManagerPlaylist(builder.build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", this.trackArrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", this.trackArrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.trackArrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.trackArrays[3]);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded or error broadcast arrives.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The manager saves the playlist in its slot.
        setManagerPlaylist(this.playlist);
        // The IntentService does the work on its own worker thread, so onStop returns without
        // waiting for the save.
        startService(managerIntent("SAVE"));
    }

    /**
     * resumePosition 0 with keepPosition false starts the track from its beginning.
     */
    @Override
    public final void onTrackSelected(int position) {
        // A tap is dropped if the position is negative (for example -1), if no playlist has
        // arrived yet, or if the service is not yet bound.
        if (position < 0 || this.playlist == null || this.audioService == null) {
            return;
        }
        this.playlist.setCurrentIndex(position);
        // The service gets this same playlist object, with its current index already set to the
        // tapped position.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setKeepPosition(false);
        // The play action comes from the service itself, and the index also travels as the
        // TRACK_INDEX extra.
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", position);
        startService(intent);
        // Every row is rebound, because the current index has moved.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The item id carries the track index and group 6 the track info action.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Out-of-range positions, or a missing playlist, produce an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            contextMenu.setHeaderTitle(this.playlist.getItem(position).title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group and the item id are checked again here, since the playlist may have been
        // replaced while the menu was open.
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
        // Kept so the spinner can be shown later; it is null until this method has run.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.startProgressWhenReady) {
            // Replays a spinner request made before the menu existed.
            startRefreshAnimation();
        }
        // Hands the inflater and false to MivorioActivity's own three-argument
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always rebuilds from the resource arrays, whatever the saved file holds.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startRefreshAnimation() {
        // expandActionView shows the refresh item's action view as the spinner; with no item yet,
        // the request is only remembered.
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
        // Also cleared when there is no item, so a stopped screen does not start the spinner when
        // its menu is next built.
        this.startProgressWhenReady = false;
    }

    /** Dialog id 3 is the progress dialog shown while the info is fetched; the screen makes dialog 2. */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 3) {
            return super.onCreateDialog(id);
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the task and forgets the track. removeDialog then
        // makes the next showDialog(3) build a fresh dialog, which runs onPrepareDialog again.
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
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: the status page of a live stream whose URL has
     * not failed before, the tags of other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 3) {
            return;
        }
        // Captured as final so the callbacks and the fallback keep this track after pendingTrack
        // is cleared.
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
            // A null URL, or the URL that failed before, skips the status page and goes straight
            // to the fallback.
            if (track.url != null && !track.url.equals(getBadUrl())) {
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(createStreamCallback(track));
                this.pendingTask = shoutcastTask;
                shoutcastTask.execute(track.url);
            } else {
                // Posted rather than run here, so the fallback runs after dialog 3 has been shown.
                this.handler.post(createFallback(track));
            }
        } else if (track.isAsset()) {
            try {
                // A playlist still loading after a restore gives no folder.
                AssetFileDescriptor asset = getAssets().openFd((this.playlist != null ? this.playlist.folder + "/" : "") + track.url);
                // The descriptor opened above is handed to the task along with the screen's
                // metadata callback.
                AssetMetadataTask assetTask = new AssetMetadataTask(createMetadataCallback(track));
                this.pendingTask = assetTask;
                assetTask.execute(asset);
            } catch (IOException e) {
                // A missing asset gets the same title-only fallback as a stream without a status
                // page.
                this.handler.post(createFallback(track));
            }
        } else {
            // Any other track is read from its URL.
            UrlMetadataTask urlTask = new UrlMetadataTask(createMetadataCallback(track));
            this.pendingTask = urlTask;
            urlTask.execute(track.url);
        }
    }

    /** A section of dialog 2 without a value hides its heading, line and text. */
    void showSection(int headingId, int lineId, int textId, String value) {
        // For example, null or "" gives GONE and "Rock" gives VISIBLE. setText runs in either
        // case, so a hidden text view never keeps an older track's value.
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
            // Strips the prefix, leaving for example "broadcast.PLAYLIST_LOADED". Only actions
            // registered in onStart arrive, and they all start with it.
            String action = intent.getAction().substring(getActionPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is rebuilt from the resource arrays, which also starts the
                // spinner.
                expandPlaylist();
                return;
            }
            if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loadedPlaylist = getManagerPlaylist();
                // A null slot leaves the current playlist and the adapter as they were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
            // An expansion that ends, either way, stops the refresh spinner.
            if (!"broadcast.PLAYLIST_LOADED".equals(action)) {
                stopRefreshAnimation();
            }
        }
    }
}
