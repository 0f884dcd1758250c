/*
 * Keeps one current AudioCacheMap of download records, keyed by source URI and tied to a saved
 * filename, and hands the slow work to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. onStartCommand and the public methods start those services with
 * intents. The services report back through LocalBroadcastManager to the four inner receivers
 * registered in onCreate, which update the map and resend AudioCache-level broadcasts.
 * savingFilename, loadingFilename and queuedFilename keep the same save or load from starting
 * twice. pendingDownloads and activeDownloads decide when the foreground download notification
 * ends, and lastChangeTime against lastSaveTime decides whether a save is needed. A static
 * registry maps filenames to map objects: it is filled before a save starts and read after a load
 * finishes.
 */
package com.mivorio.dev614087.app1011310;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio caching service.
 *
 * There are methods within the service for setting and getting items in the cache and the cache map.
 * Messages are broadcast via LocalBroadcastManager.
 */

public class AudioCacheService extends Service implements CacheManager {

    /*
    Number that we use to keep track of active downloads. As downloads are added or removed
    the number changes. The service in turn begins or stops the foreground process for downloading.
     */
    private int activeDownloads;
    /**
     * Set in onCreate and used both to create the channel and to push progress updates under the
     * foreground notification's ID.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so text set for one progress update
     * stays on the builder until the next setContentText call.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service started or saw start. A later finish, cancel or error for
     * one of these URIs counts down activeDownloads. The set is null whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty value means no file is open yet. setCurrentCache treats that case by merging rather
     * than saving, and saveIfChanged then has nothing to save.
     */
    private String currentFilename = ""; // the filename for the current cachemap
    /**
     * Capacity handed to every AudioCacheMap this service creates, and exposed through
     * defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    // Preference key prefix for files that were not found.
    private static final String PREF_KEY_NOT_FOUND = "notfound_";
    // The ID of the download notification.
    static final int ONGOING_NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Used for the channel created on Android O and later, and for every notification built here;
     * both must use the same ID for the notification to appear there.
     */
    static final String CHANNEL_ID = "audio_cache";
    // Timestamps for the last time that we changed or saved the cache map.
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename; hasUnsavedChanges
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Name of the load now running. startLoader refuses a second load with the same name. LOADED
     * for the current file, CANCELLED, FILE_NOT_FOUND and ERROR each reset it to empty.
     */
    private String loadingFilename;
    /**
     * Name of the save now running. startSaver skips a save of this same name. Each saver result
     * for it resets the value to empty.
     */
    private String savingFilename;
    /**
     * A load waiting for the running save to end. When non-empty, it is started after the saver
     * reports SAVED, CANCELLED or ERROR, and then cleared.
     */
    private String queuedFilename = "";
    /**
     * Static, so it is shared by every instance and outlives onDestroy. registerMap creates it on
     * first use as a ConcurrentHashMap, which rejects null keys and values; registerMap only puts
     * non-empty names and non-null maps.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * When non-null, this listener is told of each status change after that change has been
     * rebroadcast.
     */
    private CacheManager.StatusListener statusListener;
    /**
     * The four receivers below are created and registered in onCreate only while they are null,
     * and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Report when files have been deleted.
    private AudioCacheMap.MapDeleteListener mapDeleteListener =
        new AudioCacheMap.MapDeleteListener() {
            // Attached to every map this service makes current. A successful delete is resent as
            // DELETED; a failure becomes an ERROR broadcast that carries a message naming the
            // path.
            @Override
            public void onFileDeleteResult(String fromUrl, String path, boolean success) {
                if (success) {
                    broadcastDeleted(fromUrl,path);
                } else {
                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * Exists before onCreate runs. switchCache and mergeLoaded swap it for other map objects, and
     * onDestroy sets it to null, so the delegating methods below each check for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
    /**
     * Attached as statusListener to each map made current. Recording lastChangeTime here is what
     * makes hasUnsavedChanges true after any status change.
     */
    private CacheManager.StatusListener mapStatusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheStatus status) {
            // Record the time of the change.
            lastChangeTime = System.currentTimeMillis();
            // Rebroadcast.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum constant name, so a receiver can turn it back with
            // CacheStatus.valueOf.
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILE", key);
            mgr.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChange(key, status);
            }
        }
    };

    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    LocalBroadcastManager mgr;

    /**
     * Receives the FileDownloader broadcasts and updates the cache map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // requestDownload puts currentFilename into this extra, so it names the map that was
            // open when the download began.
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the map that is open now. Downloads for another
            // map are still handled when the current map tracks the same URI.
            boolean current = filename != null && filename.equals(currentFilename);

            if ( "com.mivorio.dev614087.app1011310.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
                // An empty or missing URI is ignored, and so is a download that concerns neither
                // the open map nor a URI this map tracks.
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri)) ) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the URI here means the later DOWNLOADED, CANCELLED or ERROR for it
                    // counts as this service's download, even after the map has been switched.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ( "com.mivorio.dev614087.app1011310.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( current || cacheMap.isTracked(fromUri) ) {
                        String path = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // When AUTOPLAY is set, the PendingIntent passed in with the download is
                        // fired now. A cancelled intent is ignored, so the rest of the bookkeeping
                        // still runs.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Only finish the foreground download if it belongs to the current map
                        // or was started by this service.
                        boolean myFile = current || isPendingDownload(fromUri);
                        // myFile has to be computed before this removal, because isPendingDownload
                        // returns false once the URI has been removed.
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (myFile) {
                            onDownloadFinished();
                        }
                    }
                    // For a download made under another filename, AudioCacheUpdater is asked to
                    // record it in that saved map. requestSetDownloaded returns early when the
                    // filename is null or empty, so downloads started before any file was open go
                    // no further.
                    if (!current) {
                        String path = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH");
                        requestSetDownloaded(filename, fromUri, path, intent);
                    }
                }
            }

            if ( "com.mivorio.dev614087.app1011310.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri)) ) {
                    // Missing extras default to 0; setProgress(0, 0, false) then shows an empty
                    // bar.
                    long progress = intent.getLongExtra("com.mivorio.dev614087.app1011310.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev614087.app1011310.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH");
                    // Only the last path segment is shown; for example, "/cache/audio/a.mp3" is
                    // shown as "a.mp3".
                    String filePart = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)total, (int)progress, false).build();
                    // This uses the same ID as the foreground notification, so the ongoing
                    // notification is updated in place rather than a second one being added.
                    notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
                }
            }

            if ( "com.mivorio.dev614087.app1011310.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri)) ) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only a download of the open map, or one recorded in pendingDownloads, lowers
                    // activeDownloads, so downloads started elsewhere leave the foreground count
                    // alone.
                    if (current || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ( "com.mivorio.dev614087.app1011310.FileDownloader.broadcast.ERROR".equals( action ) ) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && (current || cacheMap.isTracked(fromUri)) ) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE");
                    // When the downloader supplied a message, it is resent together with the URI.
                    // Otherwise the generic error broadcast goes out with an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FILE", fromUri);
                        errorIntent.putExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE", message);
                        mgr.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (current || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into maps other than the
     * open one. It matches on the KEY extra rather than on a filename, so it does not read
     * AUDIO_CACHE_FILENAME.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Regardless of the pending state, rebroadcast on the service level.
                    if ( isPendingDownload(fromUri) ) {
                        removePendingDownload(fromUri);
                        // If it's an actual active download, rebroadcast it.
                        broadcastDownloaded(fromUri, path);
                        onDownloadFinished();
                    } else {
                        // Not a download started by this service, still rebroadcast it.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            if ( "com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.KEY");
                // Cancellations and errors from the updater are not rebroadcast; they only release
                // this service's foreground count when the URI was still pending.
                if ( fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri) ) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }

            if ( "com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri) ) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Reacts only to results for the file named in savingFilename; results for any other filename
     * are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when this broadcast arrives, and hasUnsavedChanges
                    // compares against it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // savingFilename is cleared before the queued load starts, so a save of the
                    // same name can be requested again afterwards.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Merge-and-delete loads are folded into the open map.
     * Plain loads are applied only if the loaded file is still the current filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeLoaded returns false when the filename is the current one or when
                        // no map was registered for it; in that case nothing is broadcast.
                        if (mergeLoaded(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load whose file is no longer current, because the user switched
                        // away meanwhile, is ignored, and loadingFilename keeps its value.
                        if (filename.equals(currentFilename)) {
                            // loadingFilename still equals filename at this point, so if
                            // switchCache finds no registered map, its own startLoader call is
                            // skipped and no second load starts.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Marking a change means the loaded-and-merged map counts as unsaved
                            // until the next SAVED.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded in preferences, and no error is
                // broadcast because that load was never the current one.
                if (mergeAndDelete) {
                    // Remember the missing file so that no further merge is attempted.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mgr has to exist before the receivers below are registered and before any broadcast
        // helper runs.
        mgr = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The channel has to be created
        // before startForeground posts a notification with CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has low importance, and is hidden on the lock screen with no badge,
            // lights or vibration, so progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a map that is null or is the shared EMPTY_CACHE, so that status listeners are
        // never attached to the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        // Listen for the FileDownloader
        if (downloaderReceiver == null) {
            // Each receiver listens for the action strings its matching helper service sends. The
            // CATEGORY_DEFAULT category matches the broadcasts, which add that same category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                mgr.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Listen for the Saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                mgr.registerReceiver(saverReceiver, filter);
                // Clearing savingFilename at registration means no stale name can block the first
                // save.
                savingFilename = "";
            }
        }
        // Listen for the Loader
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                mgr.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Listen for the Updater
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                mgr.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles the cache actions sent to the service.
     * @param intent
     * @return always START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the command actions. START and SET_ITEM do nothing beyond creating the
        // service if it is not already running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app1011310.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev614087.app1011310.AudioCache.action.SAVE_CACHE")) {
            // Get extra filename. If missing, get the current filename.
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
            // The filename falls back to the current one; if both are empty, saveCache reaches
            // startSaver, which ignores an empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Save unless only changes should be saved and there are none.
            boolean needSave = !intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges();
            if (needSave) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev614087.app1011310.AudioCache.action.LOAD_CACHE")) {
            // Get extra filename. If missing, get the current filename.
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Goes through startLoader, so a load of a name already loading is ignored.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev614087.app1011310.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT");
            // The boolean result of requestDownload is not reported back to the sender of this
            // command.
            requestDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev614087.app1011310.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops late helper broadcasts from reaching a service that is being
        // torn down.
        if (downloaderReceiver != null) {
            mgr.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            mgr.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared before saveIfChanged, so a save of the current file that
            // is still running does not block this final one.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            mgr.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            mgr.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under its filename before cacheMap is nulled below, so the
        // saver can still find the map through the static registry.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true; // to support onRebind()
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Use this to interact with the service.
     *
     * @return a binder that holds this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Saves the current map under the current filename if it has unsaved changes.
     */
    private void saveIfChanged() {
        // Uses currentFilename, so nothing is saved when no file has been opened.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Save the current CacheMap using the given filename.
     *
     * @param filename
     */
    private void saveCache(String filename) {
        // Only the latest cache map gets saved.
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under the filename before the saver starts, because the intent carries
     * only the filename. ContextCompat calls startForegroundService on Android O and later and
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Skips a null or empty name, a null map, and a save of the name already being saved.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Loads from disk using the given filename.
     */
    void startLoader(String filename) {
        // Null, empty and already-loading names are ignored, so repeated LOAD_CACHE commands start
        // only one load.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued load that is started directly is dropped from the queue, so the saver
            // receiver does not start it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Register a map in the registry. The map will be removed from the registry if the filename is
     * valid and the map is null. A valid map with an invalid filename is ignored.
     * @param filename File that is responsible for this map
     * @param map       The map itself
     */

    public static void registerMap(String filename, AudioCacheMap map) {
        // An empty filename is ignored for both adding and removing.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry == null) {
                return;
            }
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Get a map from the map registry.
     *
     * @param filename The map to return.
     * @return An AudioCacheMap that is registered to this filename, or null if none is
     *         currently registered.
     */
    public static AudioCacheMap getRegisteredMap(String filename) {
        // Returns null when the name is empty, when no map has been registered yet, or when
        // nothing is stored for that name.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            AudioCacheMap map = cacheRegistry.get(filename);
            if (map != null) {
                return map;
            }
        }
        return null;
    }

    /**
     * Loads the given file so that it is merged into the current map and deleted afterwards.
     * Files that were marked as not found are skipped.
     * @param filename
     */
    public void mergeAndDelete(String filename) {
        // A file already marked not found is skipped, which stops repeated loads of a file that
        // has been merged and deleted or was never there.
        if (filename.length() == 0 || isMarkedNotFound(this, filename)) {
            return;
        }
        // We can't merge the current map onto itself.
        if (filename.equals(currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag sends the result through mergeLoaded instead of switching
        // maps, and also changes how FILE_NOT_FOUND and ERROR are handled.
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Add the current map to our registry and save it.
     */
    private void saveCurrentMap() {
        // Registering here keeps the old map in the registry under its name after cacheMap is
        // replaced, so the saver can still find it.
        registerMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Switch the map to the given filename. Make a new map and schedule a read if necessary.
     *
     * The "current filename" is set to the given filename.
     *
     * @param filename  Filename to switch to.
     * @param merge     If true and the map is already registered, merge the current items into it.
     *                  No effect if a new map has to be made.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = null;
        newMap = getRegisteredMap(filename);
        // With no registered map, a fresh empty map becomes current and a load is requested. The
        // old map's items are not carried over in this case, even when merge is true.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            // The new map is registered before the loader starts, so the file has an entry in the
            // registry while the load is running.
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // The listeners are reattached because the registered map may have been detached in
            // onDestroy, or may never have had them set.
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = mapStatusListener;
            // Even when a match is found, it might not be the actual object that currentMap already is!
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set last, after cacheMap has changed, so that current and cacheMap agree when the
        // loader's broadcasts come back.
        currentFilename = filename;
    }

    /**
     * Set the map to a different cache.
     * If a map was already open under a filename, it is saved before switching and the new map
     * replaces it. If no filename was open yet, the current items are merged into the new map.
     *
     * @param filename  The file to load the data from.
     */
    public void setCurrentCache(String filename) {
        // For example, switching from "" to "a" calls switchCache("a", true). Switching from "a"
        // to "b" first saves "a" and then calls switchCache("b", false). Asking for "a" while "a"
        // is open does nothing.
        if (filename.length() == 0) {
            return;
        }
        if (cacheMap != null) {
            // If we already have this map open, then do nothing.
            if ( filename.equals(currentFilename)) {
                return;
            }
            // No filename was open yet, keep the current items.
            if (currentFilename == null || currentFilename.length() <= 0) {
                // switchCache merges only when the filename already has a registered map; with
                // none, it makes an empty map and starts a load.
                switchCache(filename, true);
                return;
            }
            // The outgoing map is saved under its own name before cacheMap is replaced.
            saveCurrentMap();
        }
        // Also reached when cacheMap is null, which is the case after onDestroy; then there is
        // nothing to save first.
        switchCache(filename, false); // overwrite
    }

    private boolean hasUnsavedChanges() {
        // For example, with both values at 0 this returns false; a status change sets
        // lastChangeTime to the current time, and it returns true until the next SAVED.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps memory small for the few downloads expected at once, and adding a URI
            // already present has no effect.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    boolean isPendingDownload(String fromUri) {
        // Null-safe for both the set and the URI, so callers need not check either.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                // Dropping the emptied set keeps to the rule that pendingDownloads is null when
                // nothing is pending.
                pendingDownloads = null;
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The notification is ongoing and alerts only once, so frequent progress updates do
            // not alert again. The small icon is the platform's download icon.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Each started download adds one; onDownloadFinished takes one away, and the foreground
        // state ends only when the count reaches zero.
        activeDownloads++;
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file
     * present, or when a download was started. It returns false for a null map, an empty URI or
     * unavailable storage.
     */
    public boolean requestDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // If it was already pending, then return true in case the user is requeueing.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // If we're not allowed to overwrite, then check for an existing file.
                // If cached but missing, just re-download.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String filepath = cacheMap.getFilePath(fromUri);
                    File file = new File(filepath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, filepath);
                        return true;
                        // Done, nothing to download. It already exists!
                    }
                }
                if (AudioCachePreferences.isStorageAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // The result of mkdirs is ignored; it returns false when the directory already
                    // exists, and that case is fine.
                    new File(cacheMap.getCacheDirectory()).mkdirs();
                    String temppath = cacheMap.generateFilePath(fromUri);
                    // The path is stored in the map first and then read back for the intent, so
                    // the map and the downloader agree on the destination.
                    cacheMap.setFilePath(fromUri, temppath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", autoPlay);
                    // This tag is how FileDownloaderReceiver later decides whether a result
                    // belongs to the map that is open then.
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev614087.app1011310.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    Notification notification = getNotificationBuilder().setContentText("").build(); // empty filename
                    // Foreground starts before the downloader service, and the URI is marked
                    // pending afterwards. Requeueing a URI that is still pending returns early
                    // above, so it does not raise activeDownloads again.
                    startForegroundNotification(notification);
                    startService(intent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. The map is not changed here; that
            // happens when the downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev614087.app1011310.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev614087.app1011310.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public boolean deleteDownload(String fromUri) {
        // Returns true whenever the URI is cached and storage is available, even if the stored
        // path is empty and nothing is deleted.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && AudioCachePreferences.isStorageAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted through FileDeleter, and the map is updated only in
                        // its callback, after a successful delete.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                            @Override
                            public void deleteFileDone(boolean success) {
                                if (success) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // If the file is missing, then go through the motions.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void onDownloadFinished() {
        // For example, with two downloads running, the first finish leaves 1 and the service stays
        // in the foreground; the second finish reaches 0, saves if needed and removes the
        // notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            // A finish with no matching start, such as a current-map download this service did not
            // start, would go below zero; the count is reset to 0 here.
            activeDownloads = 0;
            // The save runs before stopForeground, while the service is still in the foreground.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each delegating method returns a neutral value or does nothing when cacheMap is null, which
     * is the case after onDestroy.
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Returns CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public void setPinned(String fromUri, boolean isPinned) {
        if (cacheMap != null) {
            // Pinning is stored as the map's cached flag; there is no separate pinned field here.
            cacheMap.setCached(fromUri, isPinned);
        }
    }

    public void setSize(String fromUri, int numBytes) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, numBytes);
        }
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public void setSizeAndStatus(String fromUri, int numBytes, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(fromUri, numBytes, status);
        }
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public String getTempPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }

    public boolean downloadIfNeeded(String fromUri) {
        // Never overwrites and never autoplays, so an item that is cached with its file present
        // returns true without a new download.
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Asks the AudioCacheUpdater to mark an item as downloaded in the map saved under the given
     * filename. Nothing happens if any of the strings is null or empty.
     * @param  filename    The saved filename of the AudioCacheMap the download belongs to.
     * @param  fromUri     The internet source.
     * @param  toPath      The location of the downloaded file.
     * @param  intent      The downloader broadcast whose extras are passed on.
     */
    private void requestSetDownloaded(String filename, String fromUri, String toPath, Intent intent) {
        // Returns early when any of the three strings is null or empty.
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent updater = new Intent("com.mivorio.dev614087.app1011310.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // Copying every extra of the downloader broadcast carries AUTOPLAY and AUTOPLAY_INTENT
            // through, so the updater's SAVED broadcast can fire them.
            updater.putExtras(intent.getExtras());
        }
        // These three extras are written after the copy, so they replace any values of the same
        // name that were in it.
        updater.putExtra("com.mivorio.dev614087.app1011310.extra.AUDIO_CACHE_FILENAME", filename);
        updater.putExtra("com.mivorio.dev614087.app1011310.extra.KEY", fromUri);
        updater.putExtra("com.mivorio.dev614087.app1011310.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updater);
    }

    /* Implementation details below */

    private static String getFileName(String path) {
        // Takes the last part after a '/', or after a '\' when there is no '/'. For example,
        // "/a/b.mp3" gives "b.mp3", and "c.mp3" is returned unchanged.
        if (path == null) {
            return "";
        }
        int startIndex = path.lastIndexOf('/');
        if (startIndex < 0) {
            startIndex = path.lastIndexOf('\\');
        }
        return startIndex >= 0 ? path.substring(startIndex + 1) : path;
    }

    /**
     * Mark a file as not found in the service preferences.
     */

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        // Example key: filename "cache2" is stored as "notfound_cache2".
        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        // Stored in the private "AudioCacheService" preferences file. apply writes in the
        // background, so the flag can be read back in this process straight away.
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean(PREF_KEY_NOT_FOUND + filename, true);
        editor.apply();
    }

    /**
     * Get a value of whether the file is marked not found in the service preferences.
     * If no value has been set, then the returned value is false.
     */

    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return false;
        // Returns false for an empty name or for a name never marked.
        return preferences.getBoolean(PREF_KEY_NOT_FOUND + filename, false);
    }

    /**
     * Merge a cache that's just been loaded into the current map.
     * The current filename is left intact. The loaded file is deleted and marked as not found.
     * @param filename
     */
    private boolean mergeLoaded(String filename) {
        // Returns true only when filename is non-empty, is not the current file, and has a map
        // that the loader registered.
        if (filename == null) return false;
        if (filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap mapToMerge = getRegisteredMap(filename);
            if (mapToMerge == null) return false;
            if (mapToMerge != null) {

                mapToMerge.deleteListener = mapDeleteListener;
                mapToMerge.statusListener = mapStatusListener;
                // Even when a match is found, it might not be the actual object that currentMap already is!
                if (mapToMerge != cacheMap && cacheMap != null) {
                    mapToMerge.merge(cacheMap);
                }
                cacheMap = mapToMerge;
                registerMap(currentFilename, cacheMap);
            }
            // Delete the loaded file and mark that it has been deleted.
            File file = getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                    @Override
                    public void deleteFileDone(boolean success) {
                        // The result is not needed.
                    }
                });
                deleter.execute(path);
            }
            // The file is marked not found even before the asynchronous delete finishes, so a
            // later mergeAndDelete call skips it.
            markNotFound(AudioCacheService.this, filename);
            // The registry entry for this filename is no longer needed.
            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                // This drops the registry entry for the merged file, which still pointed at the
                // map that is now current.
                cacheRegistry.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries a message and the URI it concerns.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        String action = "com.mivorio.dev614087.app1011310.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILE", fromUri);
        mgr.sendBroadcast(intent);
    }


    /**
     * Sent when requestDownload finds the file already cached and present, in place of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        String action = "com.mivorio.dev614087.app1011310.AudioCache.broadcast.ALREADY_IN_CACHE";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", toPath);
        mgr.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", path);
        mgr.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", path);
        mgr.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
        mgr.sendBroadcast(intent);
    }

    /**
     * Both saver and loader cancellations use this one action; the FILENAME extra tells them
     * apart.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
        mgr.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE marks an error that is not tied to a particular URI.
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILE", "");
        mgr.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load switches maps and after a successful merge-and-delete.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
        mgr.sendBroadcast(intent);
    }

    // Sent after a cached file has been deleted.
    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011310.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", path);
        mgr.sendBroadcast(intent);
    }

    /**
     * Used for defaults when creating new instances.
     *
     * @return The default cache size.
     */
    static int defaultCacheSize() {
        // Gives other classes the same capacity this service uses when it makes a new map.
        return DEFAULT_CACHE_SIZE;
    }

}
