/*
 * Handles one request at a time off the main thread: it opens the named file from the app's
 * private files, parses it with AudioCacheMap.read and hands the map to AudioCacheService. The
 * outcome becomes the last segment of a local broadcast action. The request's filename and merge
 * flag are echoed back so that a receiver can tell which request it answers.
 */
package com.mivorio.dev614087.app1011310;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an AudioCacheMap from a file in the files directory and registers it under the filename
 * with AudioCacheService. Then it broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the
 * FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.FILENAME");
        String result;
        try {
            // The stream is closed in the finally block even when parsing fails, before the catch
            // clauses run.
            InputStream in = openFileInput(filename);
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
                result = "LOADED";
            } finally {
                in.close();
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FILENAME", filename);
        resultIntent.putExtra("com.mivorio.dev614087.app1011310.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev614087.app1011310.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
