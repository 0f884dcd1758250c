/*
 * Marks one cache entry as downloaded and persists the whole map on the IntentService worker
 * thread. It uses the in-memory map when AudioCacheService has one registered under the file name,
 * so that live map is changed in place; otherwise it loads the saved file or starts an empty map.
 * The file is then overwritten with the updated map. The result goes out as a local broadcast that
 * carries the request's own extras.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a finished download in the map saved under AUDIO_CACHE_FILENAME: the item of KEY becomes
 * downloaded at PATH. The registered map of that name is used when there is one, otherwise the
 * saved file, or a new map. Then it broadcasts SAVED with all the request's extras, or ERROR with
 * KEY. It runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.KEY");
        Intent resultIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.SAVED");
        // The SAVED intent carries every extra of the request, so receivers get KEY and PATH back
        // without the updater naming them.
        resultIntent.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                // An empty map with the default size is kept only when no saved file exists;
                // otherwise the map read from the file replaces it.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    InputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // The path, the cached flag and the DOWNLOADED status are set together, so a reader of
            // the saved file sees all three or, on failure, none of them.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // MODE_PRIVATE overwrites the old file, so the written map holds every entry it had
            // plus this change.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The SAVED intent built above is discarded; ERROR carries only KEY, not the other
            // extras of the request.
            resultIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCacheUpdater.broadcast.ERROR");
            resultIntent.putExtra("com.mivorio.dev614087.app1011310.extra.KEY", key);
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
