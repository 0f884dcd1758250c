/*
 * Runs one fetch per execution. doInBackground resolves the status page against the stream URL,
 * reads the page whole and hands it to ShoutcastInfo.parse, recording any failure code in error.
 * onPostExecute then calls exactly one of the callback's two methods.
 */
package com.mivorio.dev614087.app1011310;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the Shoutcast server of the stream URL it is executed
 * with, and hands the values to its callback on the main thread. When the page cannot be fetched
 * the callback gets onError(url, -1), when it cannot be read onError(url, -3).
 */
public class ShoutcastInfoTask extends InfoTask<String, Void, ShoutcastInfo> {
    static final int ERROR_FETCH = -1;
    static final int ERROR_READ = -3;

    private final Callbacks.TrackCallback callback;
    private String url;
    /**
     * 0 means success; onPostExecute chooses its callback by this code, not by whether the result
     * is null.
     */
    private int error;

    public ShoutcastInfoTask(Callbacks.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Kept for the error callback, which runs after doInBackground has returned.
        url = urls[0];
        HttpURLConnection connection;
        try {
            // A path that starts with / replaces the stream URL's whole path: a stream URL ending
            // in /stream gives the same host and port with the path /7.html.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the status page only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as not fetched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_FETCH;
                return null;
            }
        } catch (IOException e) {
            error = ERROR_FETCH;
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                // A page that downloads but does not parse is a read error, -3.
                error = ERROR_READ;
            }
            return info;
        } catch (IOException e) {
            error = ERROR_READ;
            return null;
        } finally {
            // Runs on every path past the status check and releases the connection.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0) {
            callback.onError(url, error);
        } else {
            callback.onTrackInfo(info);
        }
    }
}
