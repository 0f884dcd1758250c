/*
 * Does one background read per execution: doInBackground points a MediaMetadataRetriever at the
 * URL and copies its tags into a TrackMetadata. onPostExecute then passes the result, which may be
 * null, to the callback.
 */
package com.mivorio.dev614087.app1011310;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at the URL it is executed with and hands them to its callback on
 * the main thread (null when the track cannot be read).
 */
public class UrlMetadataTask extends InfoTask<String, Void, TrackMetadata> {
    private final MetadataCallback callback;

    public UrlMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource signals a source it cannot open with a RuntimeException such as
            // IllegalArgumentException.
            return null;
        } finally {
            try {
                // Released on every path, after the tags have been copied out.
                retriever.release();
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
