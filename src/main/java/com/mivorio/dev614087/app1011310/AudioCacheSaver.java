/*
 * Saves one in-memory cache map to app-private storage on the IntentService worker thread and
 * reports the outcome by local broadcast. onStartCommand first puts the service in the foreground,
 * then hands the intent to the worker. onHandleIntent looks up the map under the file name it was
 * given, writes it, and builds the result action from the outcome. startInForeground is shared
 * with AudioCacheUpdater, so both services show the same notification id while they work.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra to that file in the files
 * directory. Then it broadcasts SAVED, CANCELLED when no map is registered under the name, or
 * ERROR, each with FILENAME. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with the cache notification.
     */
    static void startInForeground(Service service) {
        // Uses the channel id that AudioCacheService declares, so the notification goes into that
        // service's channel.
        Notification notification = new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Both cache services pass the same notification id, so whichever one runs replaces the
        // notification of the other instead of adding a second one.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service must reach the foreground before the worker starts, because the start came
        // from startForegroundService.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
        // The file name is also the key of the registered map; with no map under it, nothing is
        // written.
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // The result stays CANCELLED when no map is found, so the worker never touches the file in
        // that case.
        String result = "CANCELLED";
        if (map != null) {
            try {
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    // Closing in finally releases the file even when write throws; the IOException
                    // then reaches the catch below.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in SAVED, CANCELLED or ERROR, so a receiver filters on the full action
        // and reads FILENAME to tell which save finished.
        Intent resultIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
