package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks as the screens run them: executed with a stream URL or an asset, results on
 * the main thread. The stream's server answers on 127.0.0.1 and, like a Shoutcast server, sends the
 * status page only to a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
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
    private HttpServer server;
    private String stream;
    private volatile int status = 200;
    private volatile String page;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            boolean browser = agent != null && agent.startsWith("Mozilla");
            byte[] body = ("/7.html".equals(exchange.getRequestURI().getPath()) && browser ? page : "OggS stream bytes").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Waits for the executed task, then lets the main thread deliver its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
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
        assertEquals("12 1 40 100 9 128 Artist - Song, Part 2", fetch(stream));

        page = "<body>0,0,3,50,0,64,</body>";
        assertEquals("0 0 3 50 0 64 ", fetch(stream));
    }

    @Test
    public void statusPageThatCannotBeFetchedOrReadGivesItsCode() throws Exception {
        status = 404;
        page = "<body>12,1,40,100,9,128,Song</body>";
        assertEquals(stream + " -1", fetch(stream));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/live";
        assertEquals(refused + " -1", fetch(refused));

        status = 200;
        page = "<html><body>Not here</body></html>";
        assertEquals(stream + " -3", fetch(stream));
        page = "<body>twelve,1,40,100,9,128,Song</body>";
        assertEquals(stream + " -3", fetch(stream));
    }

    @Test
    public void assetTagsReachTheMetadataCallback() throws Exception {
        final TrackMetadata[] got = new TrackMetadata[1];
        MetadataCallback callback = new MetadataCallback() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                got[0] = metadata;
            }
        };
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio571582/chime.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        finish(new AssetMetadataTask(callback).execute(asset));
        assertEquals("The Bells / Chimes / 2014 / null", got[0].artist + " / " + got[0].album + " / " + got[0].year + " / " + got[0].genre);

        // A track the retriever cannot read gives no metadata.
        AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd("Audio571582/hello.ogg");
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
                new IllegalArgumentException("not audio"));
        finish(new AssetMetadataTask(callback).execute(broken));
        assertNull(got[0]);
    }
}
