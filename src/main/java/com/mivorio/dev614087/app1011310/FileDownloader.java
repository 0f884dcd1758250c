/*
 * Downloads files over HTTP on the IntentService worker thread and reports each stage as a local
 * broadcast carrying the request's extras. onStartCommand runs on the main thread before a request
 * is queued and handles CANCEL at once. It either flags the running download or parks the cancel
 * in queuedCancels for a later request. onHandleIntent then takes requests one at a time, checks
 * parked cancels, calls downloadFile and sends DOWNLOADED or CANCELLED. During a transfer,
 * HttpDownloader calls ProgressReporter, which sends PROGRESS and hands back the cancel flag;
 * onCreate must run first so broadcastManager exists.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * currentUri and timestamp are written by onHandleIntent on the worker thread and read by
     * onStartCommand on the main thread, hence volatile; together they identify which download a
     * CANCEL targets.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Cancel flag for the running download; it is reset at the start of each request, so a
     * URI-less CANCEL sent while idle has no lasting effect.
     */
    private volatile boolean cancelled;
    /** The timestamps of cancels for downloads that wait in the queue, by URI. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Replaced for each transfer and kept here so onStartCommand and onDestroy can reach the live
     * one.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the stop through the value onProgress
        // returns.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while a download is still busy on the
        // worker thread rather than after it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev614087.app1011310.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
                    final long cancelTime = intent.getLongExtra("com.mivorio.dev614087.app1011310.extra.TIMESTAMP", 0);
                    // A missing URI cancels whatever is running. Otherwise the URI must equal the
                    // running one and the cancel must not be older: cancel timestamp 300 against
                    // download 200 stops it, while 100 against 200 falls through and is parked. An
                    // empty URI is ignored.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && validTimes(cancelTime, timestamp))) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                    } else if (fromUri.length() > 0) {
                        // A download still in the queue is dropped when its turn comes.
                        queuedCancels.put(fromUri, cancelTime);
                    }
                }
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has been handled in onStartCommand. The download it stops reports CANCELLED.
        if ("com.mivorio.dev614087.app1011310.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears any cancel left over from the previous request.
        cancelled = false;
        currentUri = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev614087.app1011310.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app1011310.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Removing the entry consumes it even when its timestamp is too old, so a parked cancel
        // affects at most the next request for that URI. A later cancel for the same URI
        // overwrites an earlier one.
        Long cancelTime = queuedCancels.remove(currentUri);
        if (cancelTime != null && validTimes(cancelTime, timestamp)) {
            sendCancelled(currentUri, intent);
            return;
        }

        final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel during the transfer turns the outcome into CANCELLED instead of DOWNLOADED; if
        // downloadFile already broadcast ERROR, CANCELLED still follows it.
        if (cancelled) {
            sendCancelled(currentUri, intent);
            return;
        }

        // Null here means ERROR was already sent. An existing file kept because overwrite is off
        // arrives here and gets DOWNLOADED without any DOWNLOADING broadcast.
        if (file != null) {
            sendDownloaded(currentUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * A cancel carrying a timestamp older than the download's is ignored: cancelTime 100 against
     * timestamp 200 does nothing. A zero on either side skips the check.
     */
    private static boolean validTimes(long cancelTime, long downloadTime) {
        return !(cancelTime != 0 && downloadTime != 0 && cancelTime < downloadTime);
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock around the transfer, and returns the file, or
     * null after broadcasting ERROR on an IOException.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri == null || path == null) {
            return null;
        }

        File file = new File(path);
        // A directory target gets a file name guessed from the URI; that resolved path is what
        // TO_PATH reports in later broadcasts.
        if (file.isDirectory()) {
            final String localFileName = URLUtil.guessFileName(uri, null, null);
            if (localFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, localFileName);
        }

        // With overwrite off, an existing file is returned untouched and no transfer takes place.
        if(!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download proceeds without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            // The progress reporter gets its own copy of the intent, so its broadcasts carry the
            // request's extras. It exists before DOWNLOADING is sent, so a cancel that follows
            // that broadcast reaches it.
            progressReporter = new ProgressReporter(uri, new Intent(originalIntent));
            sendDownloading(uri, file.getAbsolutePath(), originalIntent);
            HttpDownloader.download(uri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            return file;
        } catch (IOException ex) {
            ex.printStackTrace();
            sendError(uri, ex.getMessage(), originalIntent);
        } finally {
            // Runs on every exit, including exceptions other than IOException that pass through.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast starts from the request's extras, then overwrites FROM_URI, and TO_PATH where
     * sent, so a listener can match it to its own request.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }
        downloadedIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }
        downloadingIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Link between HttpDownloader and the service. Its cancelled flag is written on the main
     * thread and read on the worker thread.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MB.
        @Override
        public final int getProgressInterval() {
            // Returns the larger of 5% and 2 MB. For a 100 MB total, 5% is 5,242,880 bytes and is
            // used; for 10 MB, 5% is 524,288, so 2,097,152 is used.
            return Math.max((int) (0.05d * totalBytes), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Used for the interval and for TOTAL_BYTES in each PROGRESS broadcast; until it is
            // set the total is zero, which gives the 2 MB interval.
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Broadcasting stops once cancelled, and the flag is returned so the calling
            // downloader learns of the cancel.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev614087.app1011310.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PROGRESS_BYTES", bytes);
                progressIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }
}
