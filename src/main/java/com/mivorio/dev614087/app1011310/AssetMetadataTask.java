/*
 * The background half reads the tags and the main-thread half only forwards them; the task owns
 * the descriptor it is given and closes it.
 */
package com.mivorio.dev614087.app1011310;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the asset it is executed with, closes the asset and hands the tags to its
 * callback on the main thread (null when the asset cannot be read).
 */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, Void, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        // Only the first asset passed to execute is read and closed.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, which can lie
            // inside a larger packed file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
