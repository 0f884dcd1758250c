/*
 * Fetches one URL with HttpURLConnection and copies the body into a file, reporting progress to a
 * listener that can also cancel. The status and content type are checked before the file is
 * opened, so a non-200 answer or a refused type throws before anything is written. The listener
 * first learns the expected size. It is then called each time at least its interval of new bytes
 * has arrived, and once more at the end. The file is kept only when the whole body was copied and
 * no report asked to stop.
 */
package com.mivorio.dev614087.app1011310;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one internet source to a file over HTTP.
 */
final class HttpDownloader {

    interface ProgressListener {
        /** @return the number of bytes between two progress reports. */
        int getProgressInterval();

        /** @param bytes the size of the download, 0 when unknown. */
        void setTotalBytes(long bytes);

        /**
         * @param bytes the number of bytes received so far.
         * @return true to cancel the download.
         */
        boolean onProgress(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the answer to the given file. A cancelled download returns normally and leaves no
     * file; a failed one throws and leaves no file either.
     * @param acceptHeader          The Accept request header, or null.
     * @param unacceptableMimeTypes Content types that are refused with an IOException, or null.
     * @throws IOException when the server does not answer 200, answers with an unacceptable
     *                     content type, or the transfer fails.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                // Request headers must be set before getResponseCode, which sends the request and
                // connects.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters is compared, lower-cased with a fixed
                // locale: "Audio/MPEG; charset=x" becomes "audio/mpeg". Refused types must
                // therefore be listed in lower case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length; that is clamped to the 0
            // the listener reads as unknown.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With an interval of 10000 and full 8192-byte reads, the first report comes
                    // at 16384 bytes and the next at 32768. An interval of 0 or less reports after
                    // every read.
                    if (bytes - reported >= listener.getProgressInterval()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                // The last report is always sent, and a cancel up to then still counts.
                complete = !cancelled && !listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
                // complete stays false when an exception or a cancel ends the copy, so no partial
                // file is left behind.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
