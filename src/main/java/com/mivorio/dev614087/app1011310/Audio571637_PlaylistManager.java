/*
 * Runs playlist jobs one at a time on an IntentService worker thread and reports each outcome by
 * local broadcast. onHandleIntent switches on the action: LOAD reads a file through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources on top of the static current
 * playlist, and SAVE writes the current playlist through savePlaylist. Every step goes through
 * setStatus, which keeps the status in a volatile field and also commits it to private shared
 * preferences, so the static helpers such as readStatus can query it from other components. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * builder, which the worker checks once its step returns. A successful load or expansion replaces
 * the static current playlist before its broadcast is sent.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571637_PlaylistManager extends IntentService {
    /**
     * Preference key that setStatus writes and readStatus reads.
     */
    private final static String STATUS = "STATUS";

    /**
     * Written on the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
     * service instance's life and every later LOAD or EXPAND it handles sees it.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save; savePlaylist reuses this field, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder for the latest EXPAND request; its isCancelled result is checked after build
     * returns.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances and is what getCurrentPlaylist returns to other
     * classes.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to super is used for the IntentService worker thread; the system needs this
     * no-argument constructor to create the service.
     */
    public Audio571637_PlaylistManager() {
        super("Audio571637_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast below goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if ((status != PlaylistManagerStatus.SAVING) && (null != playlistLoader) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL has to act
     * here to reach a running job; the intent still goes to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((null != intent) && "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // Stopping the service also leads to onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMilllisecs = intent.getLongExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing filename is passed on as null, so the error broadcast then carries no
                // filename extra.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null unless the file was read and fresh; loadPlaylist has then already
                // set a status that says why.
                final Playlist playlist = loadPlaylist(filename, maxAgeMilllisecs);
                // Any of these signals overrides the load result, even a playlist already read,
                // and reports CANCELLED_LOADING through the ERROR broadcast.
                if (cancelled ||
                        ((null != playlistLoader) && playlistLoader.isCancelled()) ||
                        ((null != playlistExpander) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Replaced before sending so that receivers calling getCurrentPlaylist see
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra carries what loadPlaylist set, such as STALE or NOT_FOUND,
                    // so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Need current playlist - makes no sense to start with no playlist!
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (null == currentPlaylist) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that each error broadcast below can name the playlist this expansion
                // started from.
                final String currentPlaylistId = currentPlaylist.id;

                final int fileNamesResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test: with the flag true the save is
                // still tried, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) &&
                        intent.getBooleanExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point aborts before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (null != currentPlaylist) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the id and name of the current playlist, and the lines
                        // below copy its modes and owner class, so the expanded playlist keeps
                        // those settings and gains the tracks from the four arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (null != playlistExpander) {
                            final String[] fileNames = resources.getStringArray(fileNamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.loadMode = currentPlaylist.loadMode;
                            playlistExpander.playMode = currentPlaylist.playMode;
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                            expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a build cancelled from the main
                // thread reports CANCELLED_EXPANDING even if it returned a playlist.
                if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (null != expandedPlaylist) {
                    // Order: status EXPANDED, AudioService notified, current playlist replaced and
                    // broadcast, then the optional save, which moves the status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    
                    // Tell the service about the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistManagerStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age check; otherwise null, with
     * the status telling why. startTime is taken before load, so age is measured from the start of
     * the request. Example: with a max age of 86400000 and a timestamp 25 hours before startTime,
     * age is 90000000, which exceeds the limit, so the status is STALE and null is returned. A
     * timestamp later than startTime gives a negative age and is also STALE; a max age of 0 or
     * less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // The status stays LOADING here; onHandleIntent sees the cancel and reports it.
                if (playlistLoader.isCancelled()) {
                    // Cancelled
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                } else {
                    // Get the last modified time and check it against the time now
                    final long lastMod = playlistLoader.timestamp;
                    final long age = startTime - lastMod;

                    // Too old: only mark it as stale
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // Only this branch gives a non-null result; AudioService is told of the
                        // playlist before onHandleIntent checks for cancellation.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);

                        // Set the new playlist back to the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before its superclass IOException for a missing file to
                // be reported as NOT_FOUND.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader stored in playlistLoader, so onDestroy sees SAVING and
     * leaves it running. Success broadcasts PLAYLIST_SAVED and returns early; both rejected
     * arguments and an IOException fall through to the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted one in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistManagerStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step or broadcast; this blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(STATUS)) {
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the persisted status, so they work from any context without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.LOAD", null, context, Audio571637_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS carries the status at the time of the call; the filename and id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the action and broadcast strings above, e.g. the prefix plus "action.LOAD"; the
     * extra keys use a shorter prefix without it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.";
    }
}
