/*
 * Deletes the given paths on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread. The result is the AND of every File.delete(): one failure makes it
 * false, yet every path is still tried. With no paths, the result is true.
 */
package com.mivorio.dev614087.app1011310;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void deleteFileDone(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback, the deletion runs without anyone hearing the result.
        if (callback != null) {
            callback.deleteFileDone(success);
        }
    }
}
