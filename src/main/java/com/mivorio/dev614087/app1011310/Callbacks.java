/*
 * A non-instantiable holder for TrackCallback. A screen's ShoutcastInfoTask calls onTrackInfo on
 * success, or onError with the stream URL and a negative code.
 */
package com.mivorio.dev614087.app1011310;

/**
 * The callbacks the screens hand to the track-info tasks.
 */
public final class Callbacks {

    private Callbacks() {
    }

    /**
     * Receives the result of a ShoutcastInfoTask on the main thread: the stream's status page
     * values, or the stream URL with -1 when the status page could not be fetched and -3 when it
     * could not be read.
     */
    public interface TrackCallback {
        void onTrackInfo(ShoutcastInfo info);

        void onError(String url, int code);
    }
}
