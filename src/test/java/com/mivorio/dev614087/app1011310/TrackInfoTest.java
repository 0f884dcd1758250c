/*
 * Checks ShoutcastInfoTask against a local HTTP server that serves the status page at /7.html only
 * to a User-Agent starting with "Mozilla" and sends stream bytes otherwise. Each fetch executes a
 * new task with the shared callback, waits for it, idles the main looper so the callback runs, and
 * takes the single result it recorded. A success is recorded as the seven parsed values joined by
 * spaces, and an error as the URL and its code. status and page are volatile because the server's
 * handler reads them on its own thread while the tests change them between fetches.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream's track-info task as the screens run it: executed with the stream URL, its result on
 * the main thread. The stream's server answers on 127.0.0.1 and, like a Shoutcast server, sends the
 * status page only to a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Filled by the callback in delivery order; fetch removes index 0, so a task that never calls
     * back makes fetch throw IndexOutOfBoundsException.
     */
    private final List<String> results = new ArrayList<>();
    private final Callbacks.TrackCallback streamCallback = new Callbacks.TrackCallback() {
        @Override
        public void onTrackInfo(ShoutcastInfo info) {
            results.add(info.currentListeners + " " + info.status + " " + info.peakListeners + " " + info.maxListeners + " "
                    + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };
    private LocalServer server;
    private String stream;
    private volatile int status = 200;
    private volatile String page;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer(exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean browser = agent != null && agent.startsWith("Mozilla");
            // Any other path, or a client without a browser agent, gets stream bytes instead of
            // the page.
            byte[] body = ("/7.html".equals(exchange.getRequestURI().getPath()) && browser ? page : "OggS stream bytes").getBytes("UTF-8");
            LocalServer.reply(exchange, status, body);
        });
        stream = server.base() + "/live";
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits for the executed task, then lets the main thread deliver its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException after 10 seconds; the result is posted to the main looper, which
        // is idled next so the callback runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String fetch(String url) throws Exception {
        finish(new ShoutcastInfoTask(streamCallback).execute(url));
        return results.remove(0);
    }

    @Test
    public void streamStatusPageGivesItsSevenValues() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,"
                + "Artist - Song, Part 2</body></html>";
        // Six numbers come first (current 12, status 1, peak 40, max 100, unique 9, bitrate 128),
        // and everything after the sixth comma forms the title, including its own comma.
        assertEquals("12 1 40 100 9 128 Artist - Song, Part 2", fetch(stream));

        page = "<body>0,0,3,50,0,64,</body>";
        // An empty title leaves a trailing space in the joined result.
        assertEquals("0 0 3 50 0 64 ", fetch(stream));
    }

    @Test
    public void statusPageThatCannotBeFetchedOrReadGivesItsCode() throws Exception {
        status = 404;
        page = "<body>12,1,40,100,9,128,Song</body>";
        assertEquals(stream + " -1", fetch(stream));

        int closedPort;
        // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/live";
        assertEquals(refused + " -1", fetch(refused));

        status = 200;
        page = "<html><body>Not here</body></html>";
        // A body without the comma list, or with a value that is not a number, gives -3.
        assertEquals(stream + " -3", fetch(stream));
        page = "<body>twelve,1,40,100,9,128,Song</body>";
        assertEquals(stream + " -3", fetch(stream));
    }
}
