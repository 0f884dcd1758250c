/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. LOAD reads a file through a PlaylistLoader and checks
 * its age. EXPAND rebuilds the last playlist with tracks from four string-array resources. SAVE
 * writes the last playlist to a file, and a successful LOAD or EXPAND replaces the static
 * lastPlaylist. Each step goes through setStatus, which stores the status in SharedPreferences so
 * that readStatus can see it from other components, while CANCEL is caught early in
 * onStartCommand.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571600_PlaylistManager extends IntentService
{
    /**
     * This matches the start of the action and broadcast names and is what getPrefix returns; the
     * extra keys below use a different prefix without the Audio571600 part.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.";
    public static final String ACTION_LOAD = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("action.LOAD").toString();
    public static final String ACTION_SAVE = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("action.SAVE").toString();
    public static final String ACTION_EXPAND = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("action.EXPAND").toString();
    public static final String ACTION_CANCEL = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("action.CANCEL").toString();
    /**
     * The extra keys are shared by request intents and result broadcasts: EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both.
     */
    public static final String EXTRA_FILENAME = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.FILENAME").toString();
    public static final String EXTRA_PLAYLIST_ID = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.PLAYLIST_ID").toString();
    public static final String EXTRA_MAX_AGE_MILLISECS = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.MAX_AGE_MILLISECS").toString();
    public static final String EXTRA_FILES_RES_ID = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.FILES_RES_ID").toString();
    public static final String EXTRA_TITLES_RES_ID = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.TITLES_RES_ID").toString();
    public static final String EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.DESCRIPTIONS_RES_ID").toString();
    public static final String EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.TRACK_TYPES_RES_ID").toString();
    public static final String EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.SAVE_AFTER_EXPANDING").toString();
    public static final String EXTRA_STATUS = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.PlaylistManager.").append("extra.STATUS").toString();
    /**
     * Broadcasts go out through LocalBroadcastManager with the DEFAULT category, so only receivers
     * in the same process get them.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("broadcast.PLAYLIST_LOADED").toString();
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("broadcast.PLAYLIST_EXPANDED").toString();
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("broadcast.PLAYLIST_SAVED").toString();
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("broadcast.PLAYLIST_NOT_LOADED").toString();
    public static final String BROADCAST_ACTION_ERROR = (new StringBuilder()).append("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager.").append("broadcast.ERROR").toString();
    /**
     * This is shared by every instance of the service and by callers through the static accessors,
     * so it outlives each run of the service within the process.
     */
    private static Playlist lastPlaylist;
    /**
     * onStartCommand writes this on the main thread and onHandleIntent reads it on the worker
     * thread, hence volatile; nothing clears it once set, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status;
    /**
     * This holds the loader of the current load or save so the main thread can flag it;
     * savePlaylist reuses the same field.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This holds the builder of the current expansion so that onStartCommand or onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio571600_PlaylistManager()
    {
        // The name labels the worker thread on which onHandleIntent runs the queued intents in
        // turn.
        super("Audio571600_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is set before any intent is handled, since every result and error goes out through
        // it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The SAVING check stops a save, which reuses the loader field, from being marked
        // cancelled; a load or expansion that is still pending or running is stopped so it does
        // not outlive the service.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one by one and would only reach it after the current job ends; super still queues
            // the intent afterwards.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored at once, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent sends 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING. A cancel alone leaves LOADING, which the check below replaces.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel check comes before the result check, so a cancel wins even when a
                // playlist was read; expander may still be left over from an earlier expansion in
                // this instance.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist replaces the shared one before the broadcast goes
                        // out, so receivers can fetch it with getLastPlaylist.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // EXPAND works only on a playlist that an earlier LOAD or EXPAND left in
                // lastPlaylist.
                Playlist current = lastPlaylist;
                if (current == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Each id must name a string-array resource. 0 is the default when an extra is
                // missing, and getStringArray throws Resources.NotFoundException for an id that
                // does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding;
                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else
                {
                    saveAfterExpanding = false;
                }
                Playlist expanded = null;
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder is kept in the field so that a CANCEL or onDestroy can call
                        // cancel on it while addTracks or build runs.
                        expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // The id, name, load, play and repeat modes and owner class are copied
                            // from the current playlist; the tracks are added from the four
                            // arrays.
                            builder.loadMode = current.loadMode;
                            builder.playMode = current.playMode;
                            builder.repeatMode = current.repeatMode;
                            builder.ownerClassName = current.ownerClassName;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked before expanded, so a cancelled build is reported as
                // CANCELLED_EXPANDING and is neither passed to AudioService nor broadcast.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // The service is notified with the expanded playlist. lastPlaylist is replaced
                    // by it just after.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        lastPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs on this same worker thread after the broadcast, which moves
                    // the status to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                    }
                    return;
                } else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);
                // This saves whatever lastPlaylist holds. If there is none, or the filename is
                // null or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action));
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The loader goes into the field before loading so that onStartCommand or onDestroy can
        // mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // This holds the current time, and subtracting the file's timestamp below leaves
                // the age. For example, a now of 100,000,000 and a timestamp of 10,000,000 give
                // 90,000,000 ms, which is past the one-day 86,400,000, so the result is STALE.
                long age = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return null;
                }
                age -= loader.timestamp;
                // A negative age means a timestamp in the future and also counts as stale; a
                // maxAgeMillis of zero or less skips both checks.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for a cancel, stores
                // lastPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // for a missing file to map to NOT_FOUND.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // This is reached only after an IOException other than a missing file; the null
            // playlist then leads to the not-loaded broadcast.
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saving also goes through a PlaylistLoader, built from the playlist, and it replaces
            // any load loader in the field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This is reached on a null playlist, a null or empty filename, or a failed write; the
        // error broadcast carries the filename when there is one.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistManagerStatus newStatus)
    {
        // The field feeds EXTRA_STATUS in broadcasts, and the stored copy serves readStatus in
        // other components.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistManagerStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the job moves to
                // its next step.
                editor.commit();
            }
        }
    }

    /**
     * This reads the status that setStatus stored last, which stays stored after the service
     * stops, so it shows the last step taken rather than proving that a job is running.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
        PlaylistManagerStatus managerStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571600.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // A missing key gives UNKNOWN. The stored name must match a PlaylistManagerStatus
            // constant, since valueOf throws otherwise.
            managerStatus = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return managerStatus;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus managerStatus = readStatus(context);
        return managerStatus == PlaylistManagerStatus.LOADING || managerStatus == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * A chained save after an expansion passes through EXPANDING and then SAVING, so this stays
     * true across both phases.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus managerStatus = readStatus(context);
        return managerStatus == PlaylistManagerStatus.SAVING || managerStatus == PlaylistManagerStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // This is an explicit intent for this class, and results come back only as local
        // broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is read from the field, so each caller sets it first; the filename and
        // playlist id are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getPrefix()
    {
        return PREFIX;
    }
}
