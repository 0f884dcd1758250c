/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. Results go out as local broadcasts. Each status change is also written to
 * SharedPreferences, so other components can poll it through the static helpers. CANCEL is handled
 * at once in onStartCommand on the main thread, by flagging the loader or builder the worker is
 * using; this is why those fields are volatile. The static currentPlaylist links the actions: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it, so these two need an earlier LOAD or
 * setCurrentPlaylist.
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

public class Audio571582_PlaylistManager extends IntentService
{
   /**
    * Holds the loader of the latest load or save, since savePlaylist reuses this field. Cancelling
    * means writing CANCELLED into its state directly.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   /**
    * Set only by EXPAND. A cancel here is reported as CANCELLED_EXPANDING, and a LOAD also checks
    * it.
    */
   private volatile Playlist.PlaylistBuilder builder = null;
   /**
    * Written on the main thread and read on the worker. Nothing clears it, so once set it stays
    * set for this service instance.
    */
   private volatile boolean cancelRequested = false;
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager localBroadcaster;
   /**
    * The in-memory copy that broadcasts report; setStatus keeps it equal to the stored preference.
    */
   private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

   public Audio571582_PlaylistManager()
   {
      super("Audio571582_PlaylistManager");
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      localBroadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // During SAVING the loader field holds the save loader, so it is not marked cancelled then.
      if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (builder != null && (builder.isRunning() || builder.isPending()))
      {
         builder.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         // onStartCommand runs before the intent is queued, so a CANCEL reaches a LOAD or EXPAND
         // that is still running on the worker. super then still queues the intent, and
         // onHandleIntent ignores it.
         if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelRequested = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null)
            {
               builder.cancel();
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
         if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistManagerStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the age limit defaults to one day in milliseconds.
            // createLoadIntent passes 0, which accepts any age.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked before the result, so a cancelled load reports
               // CANCELLED_LOADING whatever loadPlaylist returned.
               if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
               {
                  setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                  broadcastError(filename, (String) null);
               }
               else if (playlist == null)
               {
                  // The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) travels
                  // in the broadcast so receivers can tell why nothing was loaded.
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
                  broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
                  localBroadcaster.sendBroadcast(broadcast);
               }
               else
               {
                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // currentPlaylist is assigned before the broadcast, so receivers calling
                     // getCurrentPlaylist see the new playlist. The status stays FRESH from
                     // loadPlaylist.
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
                     broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     localBroadcaster.sendBroadcast(broadcast);
                  }
                  return;
               }
            }
            else
            {
               // A null or empty filename is reported as ERROR_LOADING.
               setStatus(PlaylistManagerStatus.ERROR_LOADING);
               broadcastError(filename, (String) null);
               return;
            }
         }
         else if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Reads the shared field once so the rest of the expansion works on one playlist, even
            // if setCurrentPlaylist runs meanwhile.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist != null)
            {
               String loadedPlaylistId = loadedPlaylist.id;
               // These four ids must name string arrays read in parallel as track files, titles,
               // descriptions and types.
               int filesResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typesResId = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
               // Saving needs the flag and a non-empty filename. A null filename still passes here
               // and then ends as ERROR_SAVING in savePlaylist.
               boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
               Playlist expandedPlaylist = null;
               if (cancelRequested)
               {
                  setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  broadcastError((String) null, loadedPlaylist.id);
                  return;
               }
               else if (loadedPlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expanded playlist keeps the loaded one's id, name, modes and owner
                     // class; only its tracks come from the resource arrays.
                     builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                     if (builder != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] desc = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);
                        builder.loadMode = loadedPlaylist.loadMode;
                        builder.playMode = loadedPlaylist.playMode;
                        builder.repeatMode = loadedPlaylist.repeatMode;
                        builder.ownerClassName = loadedPlaylist.ownerClassName;
                        expandedPlaylist = builder.addTracks(files, titles, desc, types).build();
                     }
                  }
               }
               // The builder's cancel flag is checked before the null result, so a cancelled build
               // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
               if (builder != null && builder.isCancelled())
               {
                  setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  broadcastError((String) null, loadedPlaylistId);
               }
               else if (expandedPlaylist == null)
               {
                  setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                  broadcastError((String) null, loadedPlaylistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistManagerStatus.EXPANDED);
                  // AudioService gets the playlist before the broadcast goes out and before any
                  // save.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     localBroadcaster.sendBroadcast(broadcast);
                  }
                  // Saving runs after the EXPANDED broadcast and overwrites the status with
                  // SAVING, then SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
            }
            else
            {
               // With no current playlist the error carries neither filename nor id.
               setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
               broadcastError((String) null, (String) null);
            }
         }
         else if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saves whatever currentPlaylist holds; null is reported as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Returns a playlist only when the file loaded without cancel or failure and is young enough.
    * Every other outcome returns null and leaves the reason in status, except a cancel, which
    * leaves LOADING for the caller's cancel check to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            long start = System.currentTimeMillis();
            // FileNotFoundException is caught before IOException because it is a subclass. Java
            // rejects the reverse order, and this order keeps NOT_FOUND apart from other read
            // errors.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
               playlist = null;
               if (loader.hasFailed())
               {
                  setStatus(PlaylistManagerStatus.ERROR_LOADING);
               }
            }
            else
            {
               // Age is measured from the start of this load. For example, with maxAge one day and
               // a file saved two hours earlier, age is 7200000 and the playlist is FRESH. A
               // timestamp later than start gives a negative age, which counts as STALE unless
               // maxAge is non-positive.
               long age = start - loader.timestamp;
               // a non-positive maximum age accepts any saved playlist
               if (maxAge <= 0 || (age >= 0 && age <= maxAge))
               {
                  playlist = loader.toPlaylist(this);
                  setStatus(PlaylistManagerStatus.FRESH);
                  // AudioService is told about the playlist before onHandleIntent broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistManagerStatus.STALE);
                  playlist = null;
               }
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An
      // IOException from save ends there too; only success returns early.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistManagerStatus.SAVING);
         // Replaces any load loader, so a later onDestroy or CANCEL acts on this save loader
         // instead.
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
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, (String) null);
   }

   private void setStatus(PlaylistManagerStatus newStatus)
   {
      // Updates memory and storage together, so broadcasts and the static readers agree.
      status = newStatus;
      persistStatus("STATUS", newStatus);
   }

   private void persistStatus(String key, PlaylistManagerStatus newStatus)
   {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager", 0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, newStatus.name());
            // commit writes synchronously on the worker thread, so a reader sees the new status as
            // soon as setStatus returns.
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when nothing has been stored. It otherwise returns the last status written,
    * even after the service has stopped.
    */
   static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager", 0);
      if (prefs != null && prefs.contains("STATUS"))
      {
         result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
      }
      return result;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistManagerStatus status = readStatus(contextWrapper);
      return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistManagerStatus status = readStatus(contextWrapper);
      return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.LOAD", null, context, Audio571582_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
      // A zero maximum age makes loadPlaylist accept a saved playlist of any age.
      intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private void broadcastSaved(String filename)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
      localBroadcaster.sendBroadcast(broadcast);
   }

   /**
    * Always carries the current status. Filename and playlist id are added only when given, so
    * receivers must handle either being absent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
         broadcast.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      localBroadcaster.sendBroadcast(broadcast);
   }

   /**
    * Every action and broadcast name in this class starts with this string; the extra keys do not.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.";
   }
}
