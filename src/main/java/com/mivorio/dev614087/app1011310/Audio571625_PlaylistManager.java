/*
 * Runs playlist requests on the IntentService worker thread. A load reads a named playlist file
 * and checks its age. An expand rebuilds the current playlist from four string-array resources. A
 * save writes the current playlist to a file. Results go out as local broadcasts named from
 * BROADCAST_PREFIX, and each stage records its status in a volatile field and in private shared
 * preferences, so the static query methods can read it from any context. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save requests read, while a
 * cancel intent is caught on the main thread in onStartCommand.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// A service that loads, expands and saves playlists
public class Audio571625_PlaylistManager extends IntentService {
  /**
   * The four actions select a branch in onHandleIntent; only CANCEL is also acted on earlier, in
   * onStartCommand.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager.broadcast.";
  private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * The status is stored under KEY_STATUS in this preferences file as the enum constant's name,
   * which getStatus turns back into a constant with valueOf.
   */
  private static final String PREFS_NAME = "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  
  // playlist last loaded or expanded, shared through the static accessors
  private static Playlist currentPlaylist;
  
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread. The loader and expander keep their last value after
   * the work ends.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
   * instance reports as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Set in onCreate; every broadcast helper uses it, so they can only run after onCreate.
   */
  private LocalBroadcastManager broadcaster;
  
  public Audio571625_PlaylistManager() {
    super("Audio571625_PlaylistManager");
  }
  
  // attaches given playlist object as the current one
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While a save is under way, its loader is left alone because status is SAVING. Otherwise a
    // pending or running load is marked cancelled by writing its state directly, and a pending or
    // running expansion is cancelled.
    if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    
    super.onDestroy();
  }
  
  /**
   * Runs on the main thread as each intent arrives, so a cancel takes effect while work is still
   * running instead of waiting in the queue behind it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (Audio571625_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // The flag also reaches requests still waiting in the queue: onHandleIntent checks it
        // after loading and before expanding.
        cancelled = true;
        
        if (null != loader)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (null != expander)
          expander.cancel();
        
        this.stopSelf();
      }
    }
    
    // The cancel intent is still passed on to the worker queue, where the CANCEL branch of
    // onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (Audio571625_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        // When the max-age extra is missing, the default is 1000*60*60*24 = 86,400,000 ms. Intents
        // from createLoadIntent carry 0, which turns the age check in loadPlaylist off.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        
        Playlist playlist = null;
        // A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
        if (null == filename || "".equals(filename)) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // loadPlaylist sets the outcome status itself, so a null result that was not cancelled
          // is broadcast as not loaded, carrying that status.
          playlist = loadPlaylist(filename, maxAgeMillis);
          
          // report the result only if nothing was cancelled
          if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                // broadcastLoaded also makes this playlist the current one.
                broadcastLoaded(filename, playlist);
              }
            } else {
              broadcastNotLoaded(filename);
            }
          }
          // this run has been cancelled
          else {
            // Any of the three cancel signals lands here, even when a playlist came back. The
            // playlist is then neither broadcast nor made current, though AudioService was already
            // given it inside loadPlaylist.
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          
          return;
        }
      } else if (Audio571625_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);
        
        // get current playlist
        Playlist sourcePlaylist = currentPlaylist;
        // Expansion needs a playlist set by an earlier load, expand or setCurrentPlaylist in this
        // process, because currentPlaylist is static.
        if (sourcePlaylist == null) {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is copied so the error broadcasts further down can name the source playlist.
        String sourcePlaylistId = sourcePlaylist.id;
        
        Playlist expandedPlaylist = null;
        
        // resource ids of the string arrays describing the tracks
        int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename that is not empty. A null filename passes this
        // test, but savePlaylist then reports ERROR_SAVING.
        boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        // Checked before any resources are read, so a cancel that arrived while this request
        // waited in the queue skips the build.
        if (cancelled) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            // The builder is stored in the field before building so that a cancel arriving on the
            // main thread can reach it while build runs. It takes the source id and name, so the
            // expanded playlist keeps the source id.
            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
            if (expander != null) {
              // All four resource extras must name string arrays: a missing one defaults to 0,
              // which is not a resource id, so getStringArray throws.
              String[] files = resources.getStringArray(filesResourceId);
              String[] titles = resources.getStringArray(titlesResourceId);
              String[] descriptions = resources.getStringArray(descriptionsResourceId);
              String[] trackTypes = resources.getStringArray(trackTypesResourceId);
              // carry the source playlist's settings over to the expanded one
              expander.loadMode = sourcePlaylist.loadMode;
              expander.playMode = sourcePlaylist.playMode;
              expander.repeatMode = sourcePlaylist.repeatMode;
              expander.ownerClassName = sourcePlaylist.ownerClassName;
              expandedPlaylist = expander
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        
        // this run has been cancelled
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
          return;
        }
        // complete and all ok
        else if (expandedPlaylist != null) {
          setStatus(PlaylistManagerStatus.EXPANDED);
          
          // AudioService is given the expanded playlist, as listeners are through the broadcast.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          
          // broadcastExpanded replaces currentPlaylist, so a save request handled next writes the
          // expanded playlist.
          if (expandedPlaylist != null) broadcastExpanded(expandedPlaylist);
          // save the expanded playlist if asked to
          if (shouldSave)
            savePlaylist(expandedPlaylist, filename);
        }
        // problem somewhere
        else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
      } else if (Audio571625_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds when this request runs; a null playlist or an empty
        // filename gives ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (Audio571625_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Returns null on cancel, abort, stale data, missing file or IO error; each case except cancel
   * leaves its own status.
   */
  private Playlist loadPlaylist(String name, long maxAgeMillis) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before the load, so the age is measured from when this request began
        // reading.
        Long nowMillis = System.currentTimeMillis();
        loader.load(this, name);
        // A cancel that did not fail leaves the status at LOADING, and onHandleIntent then
        // replaces it with CANCELLED_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          // nothing to return
          if (loader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        // all good ahead
        else {
          // a positive max age rejects playlists that are too old
          Long loadedMillis = loader.timestamp;
          // Example: with now at 100,000,000 and a stored timestamp of 10,000,000, the age is
          // 90,000,000 ms, which is over the one-day limit of 86,400,000, so the result is STALE.
          // A future timestamp gives a negative age and is also stale, and a limit of 0 or less
          // accepts any age.
          long ageSinceLoadingMillis = nowMillis.longValue() - loadedMillis.longValue();
          if (maxAgeMillis > 0l && (ageSinceLoadingMillis < 0 || ageSinceLoadingMillis > maxAgeMillis)) {
            setStatus(PlaylistManagerStatus.STALE);
          } else {
            playlist = loader.toPlaylist(this);
            
            setStatus(PlaylistManagerStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before IOException because it is a subclass of it;
        // otherwise NOT_FOUND would never be set.
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reuses the loader field for writing, replacing any loader from an earlier load. A null
   * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistManagerStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastSaved(filename);
        // return out and don't carry onto saving failed
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field feeds the broadcasts from this instance, and the preferences feed the static
   * queries. commit writes synchronously on whichever thread calls this.
   */
  private void setStatus(PlaylistManagerStatus newStatus) {
    status = newStatus;
    persistStatus(KEY_STATUS, newStatus);
  }
  
  private void persistStatus(String key, PlaylistManagerStatus newStatus) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN until a status has been stored; after that it returns whatever setStatus last
   * wrote, even after the service has stopped.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper ctx) {
    PlaylistManagerStatus value = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        value = PlaylistManagerStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
      }
    }
    return value;
  }
  
  static boolean isExpanding(ContextWrapper ctx) {
    return (getStatus(ctx) == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistManagerStatus status = getStatus(ctx);
    return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistManagerStatus status = getStatus(ctx);
    return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
  }
  
  /**
   * Builds an explicit intent to this service. A max age of 0 turns the staleness check off, so a
   * stored playlist of any age loads.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(Audio571625_PlaylistManager.ACTION_LOAD, null, ctx, Audio571625_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }
  
  private void broadcastLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist finds the
    // new playlist; broadcastExpanded does the same.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status name so receivers can tell outcomes such as NOT_FOUND and STALE apart.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    // The status extra is always present, but filename and playlist id are left out when null, so
    // receivers must allow for their absence.
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns the common start of every action string and of BROADCAST_PREFIX; the extra keys use a
   * different prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev614087.app1011310.Audio571625.PlaylistManager.";
  }
}
