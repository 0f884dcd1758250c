/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action built from getActionPrefix(). Results go out as local broadcasts, and a
 * loaded or expanded playlist is stored in the static current playlist so activities and the
 * service can find it by ID. Each step records a PlaylistManagerStatus both in a volatile field
 * and in shared preferences, so other components can poll readStatus() without binding to the
 * service. A CANCEL intent is caught in onStartCommand() on the main thread, which flags the
 * loader and builder that the worker thread checks.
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

public class Audio571644_PlaylistManager extends IntentService {

	// Store as a static member shared among the activity and service so they can pass the
	// current playlist back and forth via broadcasts and service calls.
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/**
	 * Last status passed to setStatus(). It is volatile because onDestroy() reads it on the main
	 * thread while the worker thread writes it. broadcastError() sends its name, so it must be set
	 * before an error is broadcast.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Loader for the current load or save. It is replaced on each loadPlaylist() or savePlaylist()
	 * call, and its state is set to CANCELLED from the main thread to stop a load.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builder for the running expansion, kept in a field so onStartCommand() and onDestroy() can
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent, and checked before an expansion starts and after a load returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Audio571644_PlaylistManager() {
		super("Audio571644_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every broadcast helper has it. These broadcasts stay inside this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so its file is not cut short; only a pending or
		// running load is marked CANCELLED when the service is destroyed.
		if (status != PlaylistManagerStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expansion that onHandleIntent() is still running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (getActionPrefix().concat("action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent(), which does nothing
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (getActionPrefix().concat("action.LOAD").equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
			// The default limit is 1000 * 60 * 60 * 24 = 86,400,000 ms. A value of 0 or less turns
			// off the staleness check in loadPlaylist().
			final long millisToAllowCache = intent.getLongExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60L * 60L * 24L)); //Defaults to 1 day
			// A null or empty name fails at once with ERROR_LOADING, and the error broadcast has
			// no file name when it is null.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Try to load cached playlist from the file
			Playlist playlist = loadPlaylist(fileName, millisToAllowCache);

			// If the loading was cancelled then there's nothing left to do
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				// A cancelled load broadcasts ERROR with CANCELLED_LOADING rather than
				// PLAYLIST_NOT_LOADED.
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status can be STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null)
			{
				// Broadcast PLAYLIST_NOT_LOADED along with the status that loadPlaylist() has set
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell a stale cache, a missing file and a read
				// error apart.
				broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null)
			{
				// Store the newly loaded playlist and broadcaset that it's loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is made current before the broadcast, so receivers that call
				// getCurrentPlaylist() on PLAYLIST_LOADED see the new one.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", fileName);
				broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);

			// Take the passed currentPlaylist to expand so we don't accidentally make
			// the expanded playlist as the current playlist in case it fails to expang or is cancelled
			final Playlist currentPlaylist = Audio571644_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currentPlaylistId = currentPlaylist.id;

			// Each resource ID defaults to 0, and Resources.getStringArray() throws for an ID of
			// 0, so callers must supply all four.
			final int filesRes = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesRes = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsRes = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesRes = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
			// An empty file name turns saving off. A null name still reads the flag, but
			// savePlaylist() then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist playlist = null;

			// Check for a cancellation before we start the expansion
			if (cancelled) {
				// Cancellation is checked before any resources are read, so a cancel already
				// received skips all the work.
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				playlist = null;
				return;
			} else if (currentPlaylist != null) {
				// Expand the playlist from the track resources
				Resources res = this.getResources();
				if (res != null) {
					// The builder keeps the current playlist's ID and name, so the expanded
					// playlist takes its place under the same ID.
					playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res.getStringArray(descriptionsRes);
						String[] trackTypes = res.getStringArray(trackTypesRes);
						Playlist.PlaylistBuilder builder = playlistExpander;
						// The modes and owner are carried over so the expanded playlist keeps the
						// settings of the one it came from.
						builder.loadMode = currentPlaylist.loadMode;
						builder.playMode = currentPlaylist.playMode;
						builder.repeatMode = currentPlaylist.repeatMode;
						builder.ownerClassName = currentPlaylist.ownerClassName;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during the build wins over a built playlist: nothing is made current, and
			// ERROR is broadcast with CANCELLED_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else if (playlist != null) {
				// On success AudioService is told first, then the playlist becomes current and
				// PLAYLIST_EXPANDED is broadcast, and only after that is it saved.
				setStatus(PlaylistManagerStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null)
				{
					// Save the newly expanding playlist and broadcast that it's expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// If saving was requested and the fileName is set then save the playlist
				if (saveAfterExpanding)
				{
					// Saving sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the
					// final status when a save follows.
					savePlaylist(playlist, fileName);
				}
			} else {
				// A null result, for example when getResources() returns null, is reported as
				// ERROR_EXPANDING with the ID of the playlist that was to be expanded.
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if (getActionPrefix().concat("action.SAVE").equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);

			// Saves whichever playlist is current. If none is, savePlaylist() reports
			// ERROR_SAVING.
			final Playlist playlist = Audio571644_PlaylistManager.getCurrentPlaylist();
			final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, fileName);
		} else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Returns the cached playlist only when the file loads, was not cancelled and is within the
	 * age limit. Every other outcome returns null with the reason left in status, except a cancel,
	 * where status stays LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String fileName, long maxCacheMilliseconds) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Age is measured from the time the load started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);

				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return null;
				}

				long fileAge = now - playlistStore.timestamp;
				// Example: with a 1000 ms limit and a timestamp 1500 ms old, fileAge is 1500 and
				// the file is STALE. A timestamp in the future gives a negative age and is also
				// STALE. A limit of 0, as createLoadIntent() sets, accepts any age.
				if (maxCacheMilliseconds > 0 && (fileAge < 0 || fileAge > maxCacheMilliseconds)) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				} else {
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new loader that wraps it. A null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an ERROR broadcast; success gives SAVED
	 * and PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String proposedFileName) {
		if (playlist != null && proposedFileName != null && !"".equals(proposedFileName)) {
			setStatus(PlaylistManagerStatus.SAVING);

			// With status already SAVING, onDestroy() leaves this loader alone while it writes.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, proposedFileName);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastSaved(proposedFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);

		broadcastError(proposedFileName, null);
	}

	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		// Every status change is written through to preferences so readStatus() in other
		// components sees it.
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(final String key, final PlaylistManagerStatus status) {
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571644.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, status.name());
		// commit() writes synchronously on the worker thread, so the value is stored before the
		// next step or broadcast.
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * makes valueOf() throw IllegalArgumentException.
	 */
	static PlaylistManagerStatus readStatus(final ContextWrapper context) {
		// Read from the shared preferences the last known status which can be used by other points in the code without
		// having to talk directly to this IntentService which is started asynchronously. So the shared status can be used
		// for prodding the state or start waiting for asynchroous commands to be complete before continuing.
		PlaylistManagerStatus retVal = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571644.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref == null) {
			return retVal;
		}

		if (sharedPref.contains("STATUS")) {
			retVal = PlaylistManagerStatus.valueOf(sharedPref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}

		return retVal;
	}

	/**
	 * These checks read the persisted status, so they report the last step written, not whether
	 * the service is still running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING ||
				status == PlaylistManagerStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING ||
				status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Sets the age limit to 0, so a load started with this intent accepts the cache file however
	 * old it is.
	 */
	static Intent createLoadIntent(final Context ctx, final String fileName) {
		Intent intent = new Intent(getActionPrefix().concat("action.LOAD"), null, ctx, Audio571644_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Adds the file name and playlist ID only when they are given. The status it sends is whatever
	 * setStatus() last stored, so callers set the status first.
	 */
	private void broadcastError(String fileName, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix().concat("broadcast.ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", fileName);
		}
		if (currentPlaylistId != null) {
			intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app1011310.Audio571644.PlaylistManager.";
	}
}
