/*
 * Runs playlist work on a background worker: loading a playlist from a file, adding tracks from
 * string-array resources to the loaded playlist, and saving it. Results go out as local
 * broadcasts, and each stage is recorded by setStatus in a field and in private SharedPreferences,
 * which the static is* helpers read from other components. A successful LOAD or EXPAND replaces
 * the static loadedPlaylist, which later EXPAND and SAVE requests read, so those need a prior
 * LOAD, EXPAND or setLoadedPlaylist call. CANCEL is caught in onStartCommand on the calling thread
 * and flags the current loader and builder, while the queued work runs in onHandleIntent.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the fields both sides touch are volatile
 * for that reason.
 */
public class Audio571646_PlaylistManager extends IntentService {

	public Audio571646_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio571646_PlaylistManager");
	}

	/** Allows communication between the application UI and the IntentService thread */
	private LocalBroadcastManager broadcastManager;
	
	/** The most recently loaded or expanded playlist, shared with the rest of the application. */
	private static Playlist loadedPlaylist;
	
	/**
	 * A new loader replaces this on every load and every save, so cancelling acts on whichever
	 * loader was created last.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Set by CANCEL in onStartCommand; LOAD checks it after loading finishes and EXPAND checks it
	 * before building.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/** Replaces the shared playlist. */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/** Allows the rest of the application to access the loaded playlist. */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before the
		// first broadcast.
		super.onCreate();
		// Get a reference to the broadcast manager for transmitting status messages to the UI
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() { 
		// Cancel any loading still in progress, unless a save is running
		if (status != PlaylistManagerStatus.SAVING && store != null) {
			if (store.isRunning() || store.isPending()) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			// Cancel any expanding still in progress
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL call is the only one we care about here. Other calls flow into onHandleIntent.
		if (intent != null && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true; 
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
			// builder.
			stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes 0,
			// which turns off the age check in loadPlaylist.
			long maxAge = intent.getLongExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING); 
				// A null filename produces an error broadcast without a FILENAME extra.
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// This is checked even when a playlist came back, so a cancel that arrives after
			// loading finished still reports CANCELLED_LOADING and leaves loadedPlaylist
			// unchanged, although loadPlaylist has already notified AudioService.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { 
				// Loading was cancelled. Send an error signal.
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING); 
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					// Broadcast that the playlist has been loaded
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getLoadedPlaylist see the new one.
						loadedPlaylist = playlist;
						loadedIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					}	
				} else {
					// Broadcast that there was a problem preventing the loading of the playlist
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell the cause from the status, e.g. NOT_FOUND, STALE or
					// ERROR_LOADING.
					notLoadedIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			// Expand the previously loaded playlist
			Playlist playlist_for_expanding = loadedPlaylist;
			if (playlist_for_expanding == null) { 
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING); 
				broadcastError(null, null);
				return; 
			}
			String playlist_id = playlist_for_expanding.id;
			// All four resource ids must be supplied; the default 0 is not a valid resource id,
			// and getStringArray throws Resources.NotFoundException for it.
			int files_res_id = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", 0);
			int titles_res_id = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptions_res_id = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int track_types_res_id = intent.getIntExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
			// True only if the flag is set and the filename is not empty; a null filename passes
			// this test, but savePlaylist then rejects it with ERROR_SAVING.
			boolean save_after_expanding = (!("".equals(filename)) 
					&& intent.getBooleanExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
	
			Playlist expandedPlaylist = null;
			if (cancelled) {
				// Cancelled before expanding started
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_for_expanding.id);
				return;
			} else if (playlist_for_expanding != null) {
				Resources resources = getResources();
				if (resources != null) {
					// A new builder is made for each EXPAND and stored in the field, so a CANCEL
					// can reach it while addTracks runs.
					expander = new Playlist.PlaylistBuilder(playlist_for_expanding.id, playlist_for_expanding.name);
					if (expander != null) {
				        String filesArray[] = null;
				        String titlesArray[] = null;
				        String descriptionsArray[] = null;
				        String trackTypesArray[] = null;
	
				        filesArray = resources.getStringArray(files_res_id);
				        titlesArray = resources.getStringArray(titles_res_id);
				        descriptionsArray = resources.getStringArray(descriptions_res_id);
				        trackTypesArray = resources.getStringArray(track_types_res_id);
	
				        // Copies the play settings and owner so that the expanded playlist keeps
				        // those of the loaded one.
				        expander.loadMode = playlist_for_expanding.loadMode;
				        expander.playMode = playlist_for_expanding.playMode;
				        expander.repeatMode = playlist_for_expanding.repeatMode;
				        expander.ownerClassName = playlist_for_expanding.ownerClassName;
				        
						expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();					
					
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				// The expander reports that it was cancelled
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService is told before the shared playlist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
	
					// The save follows the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (save_after_expanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING); 
					broadcastError(null, playlist_id);
				}
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Saves the current shared playlist; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			; // No-op. There is no need to reprocess the CANCEL action. It's handled in onStartCommand.
		}
	}

	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file passes
	 * the age check; otherwise it returns null and setStatus records NOT_FOUND, STALE or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
        store = new Playlist.PlaylistLoader();
        if (this.store != null) {
        	try {
        		// The time is taken before loading, so the time spent reading the file does not
        		// count toward the file's age.
        		long now = System.currentTimeMillis();
        		this.store.load(this, filename);
        		// A cancelled load returns null without changing the status, which stays LOADING.
        		if (store.isCancelled() || store.hasFailed()) {
        			if (store.hasFailed()) {
        				setStatus(PlaylistManagerStatus.ERROR_LOADING);
        			}
        			return result;
        		}
        		// For example, with maxAge 86,400,000 and a timestamp two days old, fileAge is
        		// 172,800,000, so the result is STALE and null; a timestamp in the future gives a
        		// negative age, which is also stale; with maxAge 0 any age is accepted.
        		long fileAge = now - this.store.timestamp;
        		// maxAge is in milliseconds.
        		if (maxAge > 0 
        				&& (fileAge < 0 || fileAge > maxAge)) {
        			setStatus(PlaylistManagerStatus.STALE);
        		} else {
            		result = this.store.toPlaylist(this);
            		setStatus(PlaylistManagerStatus.FRESH);
            		// AudioService hears of the load here, before onHandleIntent checks for
            		// cancellation.
            		AudioService.onPlaylistLoaded(result);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistManagerStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistManagerStatus.ERROR_LOADING);
        	}
        }
        return result;
	}
	
	
	/**
	 * Wraps the playlist in a new loader and writes it out. Success gives SAVED and a saved
	 * broadcast; a null playlist, a null or empty filename, or an IOException gives ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistManagerStatus.SAVING);
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null) { return; }
	        try {
				this.store.save(this, filename);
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
	 * The field feeds this instance's broadcasts, and the preference lets the static readers in
	 * other components see the same value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	
	private void saveStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) { SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(key, value.name());
	        	// commit writes synchronously, so a readStatus call made after a broadcast already
	        	// sees the status that was set before it.
	        	editor.commit();
            }
        }
	}


	 /**
	  * Returns UNKNOWN when no status has been stored yet. The stored value survives the service
	  * instance, so it reflects the last setStatus call made by any run.
	  */
	 static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager", Context.MODE_PRIVATE);
		// Get the status last written to the preferences
		if (preferences != null && preferences.contains("STATUS")) {
        	// valueOf accepts only constant names; setStatus always stores value.name(), so the
        	// strings written here match.
        	result = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	
	 static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		// Get the status last written to the preferences
		PlaylistManagerStatus status = readStatus(contextWrapper);
		if ((status == PlaylistManagerStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}

	 
	 static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		// Get the status last written to the preferences
		PlaylistManagerStatus status = readStatus(contextWrapper);
		// Expanding also counts as loading
		if ((status == PlaylistManagerStatus.LOADING)
				|| (status == PlaylistManagerStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}   

	 
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		// Get the status last written to the preferences
		PlaylistManagerStatus status = readStatus(contextWrapper);
		// Expanding also counts as saving
		if ((status == PlaylistManagerStatus.SAVING)
				|| (status == PlaylistManagerStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}
	
	
	/**
	 * MAX_AGE 0 makes loadPlaylist skip the age check, so a file of any age loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio571646_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * STATUS is always attached; FILENAME and PLAYLIST_ID are added only when not null, so
	 * receivers must allow for either one to be missing.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers have to
	 * match getActionPrefix() plus, for example, "action.LOAD" or "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.";
	}
	
}
