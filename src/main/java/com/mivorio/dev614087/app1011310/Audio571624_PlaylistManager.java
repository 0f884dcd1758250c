package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev614087.app1011310.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app1011310.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * acted on at once on the main thread. Each status change is also written to shared preferences so
 * other components can read it through getStatus().
 */
public class Audio571624_PlaylistManager extends IntentService
{
	/*
	 * Stores the actual status of the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/*
	 * Stores a flag indicating whether the worker thread
	 * has been cancelled.
	 */
	private volatile boolean cancelled;

	/*
	 * Reference to an object that's responsible for loading
	 * and saving a playlist file.
	 */
	private volatile PlaylistLoader playlistStore;

	/*
	 * Reference to an object that builds the expanded playlist
	 * from string-array resources.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/*
	 * Reference to an object that's responsible for broadcasting
	 * the result of the task that this thread has been created
	 * to perform. 
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * A reference to the loaded/expanded playlist.
	 */
	private static Playlist loadedPlaylist;

	public Audio571624_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio571624_PlaylistManager.class.getSimpleName());
	}

	/*
	 * Method for other classes to set the
	 * reference to the playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives each service instance. EXPAND reads it, and LOAD and
		// EXPAND replace it.
		loadedPlaylist = playlist;
	}

	/*
	 * Method for associated classes to
	 * obtain a reference to the playlist. 
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/*
	 * Do initialization that only needs to be done
	 * once, no matter how many times the PlaylistManager
	 * service is asked to run.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		/*
		 * Initialize the broadcast Manager to allow this
		 * service to send results to any listening activities.
		 */
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Do clean up when this service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Cancel unfinished loading (unless saving) and
		 * unfinished expanding.
		 */
		if ((this.status != PlaylistManagerStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			// onDestroy runs on the main thread while the worker may still be busy. This is
			// skipped while status is SAVING, so a running save is not cancelled here.
			playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handle the cancel command immediately; everything
	 * else is queued for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a loader or builder that the worker is still running.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				/*
				 * Cancel loading or saving by setting a
				 * flag that gets checked at certain
				 * points in the worker thread's action.
				 */
				this.cancelled = true;
				/*
				 * Now actually try to cancel the
				 * PlaylistLoader.
				 */
				if (this.playlistStore != null)
				{
					// The cancelled flag above is only ever set to true, so it stays set for the
					// rest of this service instance.
					this.playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
				}
				/*
				 * Do the same for any PlaylistBuilder object.
				 */
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				// Stopping the service quits IntentService's worker looper, so intents still
				// queued behind the running one are dropped.
				this.stopSelf();
			}
		}
		// CANCEL is queued as well; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);
				/*
				 * Unpack required params
				 */
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 86400000 ms, a 24-hour limit. Zero or less, as
				// createLoadIntent sends, accepts a playlist of any age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				/*
				 * Check that we've got the extra params that are needed
				 * to actually attempt to load the playlist.
				 */
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					// An empty filename is still put into the broadcast; only null is left out.
					broadcastError(filename, (String) null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					/*
					 * Make sure we haven't been cancelled in the meantime.
					 */
					if (this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						this.broadcastError(filename, (String) null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending so receivers calling
								// getLoadedPlaylist() get the new playlist. The local variable
								// shadows the field, hence the class name.
								Audio571624_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								/*
								 * Broadcast the result.
								 */
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							/*
							 * The playlist was missing, stale or unreadable.
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				/*
				 * Use the expand sub-status
				 */
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Needs a playlist from an earlier LOAD or setLoadedPlaylist(). Otherwise
				// ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null)
				{
					/*
					 * Unpack required params
					 */
					final String playlistId = sourcePlaylist.id;
					// All four array ids must be supplied. getStringArray throws
					// Resources.NotFoundException for an id with no array, including the default
					// 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedPlaylist = null;
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistId);
						return;
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							/*
							 * Create the playlist builder.
							 */
							this.playlistExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (this.playlistExpander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								/*
								 * Copy the remaining playlist properties to the builder.
								 */
								this.playlistExpander.loadMode = sourcePlaylist.loadMode;
								this.playlistExpander.playMode = sourcePlaylist.playMode;
								this.playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								this.playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
								// addTracks() and build() run on the worker thread. A cancel from
								// the main thread can land during them, and the check below
								// catches it.
								expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					/*
					 * Check whether expanding was cancelled.
					 */
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistManagerStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, so receivers reading
								// getLoadedPlaylist() see the expanded playlist.
								Audio571624_PlaylistManager.loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								/*
								 * Broadcast the result.
								 */
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							/*
							 * Save the expanded playlist if requested.
							 */
							if (saveAfterExpanding)
							{
								// Runs after EXPANDED is broadcast. It sends its own SAVED or
								// ERROR broadcast and moves the status on from EXPANDED.
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							this.broadcastError((String) null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistManagerStatus.SAVING);
				/*
				 * Save the current playlist.
				 */
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Nothing to do here; cancelling is handled in onStartCommand().
				 */
			}
		}
	}

	/*
	 * Loads the playlist from the given file. Returns null unless
	 * a fresh playlist was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves it
		// unchanged.
		Playlist playlist = null;

		// The new loader replaces the field before loading, so a CANCEL arriving now reaches this
		// load.
		this.playlistStore = new PlaylistLoader();
		if (this.playlistStore != null)
		{
			try
			{
				// The time is taken before load(), so a slow read does not count toward the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled())
				{
					if (!this.playlistStore.hasFailed())
					{
						/*
						 * A max age of zero or less accepts a playlist of any age.
						 */
						long elapsedTimeMilliSecs = timeNow - playlistStore.timestamp;
						// A negative age, meaning a timestamp later than now, counts as stale.
						// Example: with a max age of 86400000, a timestamp 90000000 ms old gives
						// STALE and one 3600000 ms old gives FRESH.
						if ((maxAgeMilliSecs <= 0) || ((elapsedTimeMilliSecs >= 0) && (elapsedTimeMilliSecs <= maxAgeMilliSecs)))
						{
							playlist = playlistStore.toPlaylist(this);
							setStatus(PlaylistManagerStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistManagerStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must stay before the IOException catch. FileNotFoundException is a subclass, and
				// Java rejects the reverse order.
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

	/*
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			// Replaces the loader field, so CANCEL now targets this save, while onDestroy leaves
			// it alone because the status is SAVING.
			playlistStore = new PlaylistLoader(playlistToSave);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistManagerStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning skips the error path below, which every other outcome reaches.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		this.broadcastError(filename, (String) null);
	}

	/**
	 * The field is volatile because onDestroy reads it on the main thread. The preference copy is
	 * what getStatus() returns.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;
		writeStatusPreference(STATUS, status);
	}

	private void writeStatusPreference(String key, PlaylistManagerStatus value)
	{
		SharedPreferences sharedPrefs = this.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null)
			{
				edit.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the step's broadcast goes out.
				edit.commit();
			}
		}
	}

	/**
	 * Reads the stored status, not the field, so it answers even when no service instance is
	 * running. Returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context)
	{
		PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name is no longer a constant
			// of PlaylistManagerStatus.
			playlistStatus = PlaylistManagerStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return ((getStatus(context) == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistManagerStatus.LOADING) || (playlistStatus == PlaylistManagerStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistManagerStatus.SAVING) || (playlistStatus == PlaylistManagerStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio571624_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so this load accepts a playlist of any
		// age.
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return startIntent;
	}

	/*
	 * Methods for the PlaylistManager's sending of results to the BroadcastReceiver.
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Broadcast an ERROR action.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Intent Action Constants
	 */
	public static String getActionPrefix()
	{
		// The ACTION and BROADCAST names are built from this prefix. The EXTRA names below use
		// their own fixed prefix.
		return "com.mivorio.dev614087.app1011310.Audio571624.PlaylistManager.";
	}

	/**
	 * Used by both writeStatusPreference and getStatus, so both must keep the same file name.
	 */
	private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev614087.app1011310.Audio571624.PlaylistManager";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/*
	 * Broadcast Constants
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/*
	 * Extra data constants for intents to and from the PlaylistManager worker thread
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A key inside the status preference file, not an intent extra.
	 */
	public static final String STATUS = "STATUS";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
