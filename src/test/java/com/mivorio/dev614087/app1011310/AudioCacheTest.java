/*
 * Robolectric tests of AudioCacheService that start it with intents, record every local broadcast
 * it and FileDownloader send, and wait for particular ones. The local server answers from bodies
 * by path and returns 404 for any path without a body. A path that has a gate sends half of its
 * body and then blocks, which holds a download in flight until the test counts the gate down.
 * await polls through AppServices until a matching broadcast arrives and removes it from the list,
 * so a later await finds the next one. tearDown unregisters the receiver, destroys the services,
 * resets the static registered map and opens every gate before closing the server.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download cache: AudioCacheService driving FileDownloader, AudioCacheSaver and
 * AudioCacheLoader. Robolectric only records the services one service starts; AppServices hands
 * each to its service, one instance per class, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the actions, broadcasts and extras that the tests build.
     */
    private static final String P = "com.mivorio.dev614087.app1011310.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, byte[]> bodies = new HashMap<>();
    /**
     * Maps a request path to the latch that holds back the second half of its answer.
     */
    private final Map<String, CountDownLatch> gates = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private LocalServer server;
    private String base;
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            CountDownLatch gate = gates.get(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // Paths ending in .html are answered as text/html; the error test relies on this
                // to make the cache reject a page in place of audio.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                // A gated answer sends half, then waits for the gate.
                out.write(body, 0, gate == null ? body.length : body.length / 2);
                out.flush();
                if (gate != null) {
                    // The server thread blocks here; the client has received half the body, so the
                    // download stays in progress.
                    gate.await();
                    // Sends the remainder: 4000 bytes go out as 2000 and 2000, 800 as 400 and 400,
                    // and an odd length such as 1001 as 500 and 501.
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        base = server.base();
        services = new AppServices();
        // The filter takes FileDownloader's PROGRESS and every AudioCache broadcast; the default
        // category is added so that intents carrying it also match.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so its receivers go with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroy();
        // Sets the registered audio_cache.dat map to null so the next test does not start from
        // this test's map.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Opens every gate so server threads still blocked mid-answer can finish before the server
        // closes.
        gates.values().forEach(CountDownLatch::countDown);
        server.close();
    }

    /** Waits for the broadcast whose FROM_URI, FILE or FILENAME is the key, and takes it. */
    private Intent await(String action, String key) throws Exception {
        // A one-slot array lets the lambda hand the match back.
        Intent[] found = new Intent[1];
        services.run(() -> {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(P + action) && (key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                        || key.equals(intent.getStringExtra(P + "extra.FILE")) || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                    found[0] = intent;
                    // Removing the intent inside the loop is harmless because the lambda returns
                    // at once and iterates no further.
                    broadcasts.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private Intent download(String uri) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        return intent.putExtra(P + "extra.FROM_URI", uri);
    }

    private void send(Intent intent) throws Exception {
        app.startService(intent);
        // Runs until every started service, including those that a service started itself, has
        // been handed to its service.
        services.run(() -> shadowOf(app).peekNextStartedService() == null);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    @Test
    public void downloadsPlaysAnswersFromCacheOverwritesAndDeletes() throws Exception {
        String uri = base + "/song.mp3";
        bodies.put("/song.mp3", new byte[3000]);
        // A play intent for AudioService is wrapped in a PendingIntent and passed as
        // AUTOPLAY_INTENT; the cache sends it after the download, and AppServices records the PLAY
        // action.
        Intent play = new Intent(P + "audio.action.PLAY").setComponent(new ComponentName(app, P + "AudioService"));
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, 0);
        send(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        assertNotNull(await("AudioCache.broadcast.DOWNLOADING", uri));
        assertNotNull(await("FileDownloader.broadcast.PROGRESS", uri));
        String path = await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH");
        CacheItem item = cache().getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(path, cache().getFilePath(uri));
        assertEquals(3000, new File(path).length());
        assertEquals("PLAY", services.actions(AudioService.class).get(0));
        // The foreground notification ends once the only download has finished.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Cached: answered at once, and the download notification does not stay.
        send(download(uri));
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE", uri).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // OVERWRITE fetches the source again.
        bodies.put("/song.mp3", new byte[] {1, 2, 3});
        send(download(uri).putExtra(P + "extra.OVERWRITE", true));
        await("AudioCache.broadcast.DOWNLOADED", uri);
        // Only the three new bytes are left, so the old 3000-byte file was replaced, not appended
        // to.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));

        send(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
        assertEquals(path, await("AudioCache.broadcast.DELETED", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        String uri = base + "/song.mp3";
        String other = base + "/other.mp3";
        bodies.put("/song.mp3", new byte[3000]);
        // The cache the screens select.
        cache().setCurrentCache("audio_cache.dat");
        send(download(uri));
        String path = await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH");
        for (String source : new String[] {path, other}) {
            // Both the cached file and the uncached URL get 1000 ms of media info, so the player
            // can prepare from either source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioService player = services.get(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistBuilder("remote", "Remote").addTracks(new String[] {uri, other},
                new String[] {"Song", "Other"}, new String[2], new String[] {"remote", "remote"}).build());
        send(new Intent(player.getPlayAction(), null, app, AudioService.class));
        assertTrue(player.isPlaying());
        // The data source is the cached file path, not the remote URI.
        assertEquals(DataSource.toDataSource(path), shadowOf(player.mediaPlayer).getDataSource());
        assertFalse(player.isStreaming());

        // A remote track that is not in the cache is read from the network.
        send(new Intent(player.getSkipAction(), null, app, AudioService.class));
        assertEquals(DataSource.toDataSource(other), shadowOf(player.mediaPlayer).getDataSource());
        assertTrue(player.isStreaming());
    }

    @Test
    public void aQueuedDownloadThatIsCancelledNeverStarts() throws Exception {
        String slow = base + "/slow.mp3";
        String queued = base + "/queued.mp3";
        bodies.put("/slow.mp3", new byte[4000]);
        bodies.put("/queued.mp3", new byte[1000]);
        gates.put("/slow.mp3", new CountDownLatch(1));
        send(download(slow));
        send(download(queued));
        // slow is held halfway, so queued stays QUEUED behind it.
        await("AudioCache.broadcast.DOWNLOADING", slow);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getItem(queued).status);
        // The cancel arrives while queued still waits; its effects are drained before slow is
        // released.
        cache().cancelDownload(queued);
        services.run(() -> shadowOf(app).peekNextStartedService() == null);
        gates.get("/slow.mp3").countDown();
        await("AudioCache.broadcast.DOWNLOADED", slow);
        // The cancelled entry is never fetched and its file is never written.
        services.run(() -> cache().getItem(queued).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(cache().getFilePath(queued)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        String slow = base + "/slow.mp3";
        String next = base + "/next.mp3";
        bodies.put("/slow.mp3", new byte[4000]);
        bodies.put("/next.mp3", new byte[1000]);
        gates.put("/slow.mp3", new CountDownLatch(1));
        gates.put("/next.mp3", new CountDownLatch(1));
        send(download(slow));
        send(download(next));
        await("AudioCache.broadcast.DOWNLOADING", slow);
        // This cancels the running download only; next stays queued behind it.
        cache().cancelDownload(slow);
        services.run(() -> shadowOf(app).peekNextStartedService() == null);
        gates.get("/slow.mp3").countDown();
        // The next download starts and still holds the download notification.
        await("AudioCache.broadcast.DOWNLOADING", next);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(slow).status);
        assertFalse(new File(cache().getFilePath(slow)).exists());
        // The next download still holds the foreground notification.
        assertFalse(shadowOf(cache()).isForegroundStopped());
        gates.get("/next.mp3").countDown();
        await("AudioCache.broadcast.DOWNLOADED", next);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(slow).status);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndMissingFileGiveErrors() throws Exception {
        // The html page is answered as text/html and missing.mp3 gets a 404; both must end in
        // ERROR with no file and no cached entry.
        bodies.put("/page.html", "<html></html>".getBytes());
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            send(download(uri));
            Intent error = await("AudioCache.broadcast.ERROR", uri);
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(uri).status);
            assertFalse(cache().isCached(uri));
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void savedMapLoadsAgainAndMergesAnother() throws Exception {
        send(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        cache().setCurrentCache("other.dat");
        cache().setPinned("u2", true);
        cache().setStatus("u2", CacheItem.CacheStatus.READY);
        // Switching saves other.dat; shared.dat is not found.
        cache().setCurrentCache("shared.dat");
        await("AudioCache.broadcast.SAVED", "other.dat");
        await("AudioCache.broadcast.ERROR", "");
        cache().setSizeAndStatus("u1", 42, CacheItem.CacheStatus.DOWNLOADED);
        send(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "shared.dat"));
        await("AudioCache.broadcast.SAVED", "shared.dat");
        // The services are destroyed and both registered maps reset, so the next start must read
        // the maps back from their files.
        services.destroy();
        AudioCacheService.registerMap("shared.dat", null);
        AudioCacheService.registerMap("other.dat", null);

        send(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        cache().setCurrentCache("shared.dat");
        await("AudioCache.broadcast.LOADED", "shared.dat");
        assertEquals(42, cache().getItem("u1").size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem("u1").status);
        // u2 was recorded only in other.dat, so it is absent from shared.dat.
        assertFalse(cache().isTracked("u2"));
        // Merges other.dat into the current map, then deletes the file; u1 keeps its size of 42
        // through the merge.
        cache().mergeAndDelete("other.dat");
        await("AudioCache.broadcast.LOADED", "other.dat");
        assertTrue(cache().isCached("u2"));
        assertEquals(CacheItem.CacheStatus.READY, cache().getItem("u2").status);
        assertEquals(42, cache().getItem("u1").size);
        services.run(() -> !app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void downloadEndingAfterAMapSwitchIsRecordedInTheEarlierMap() throws Exception {
        String uri = base + "/late.mp3";
        bodies.put("/late.mp3", new byte[800]);
        gates.put("/late.mp3", new CountDownLatch(1));
        send(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        cache().setCurrentCache("first.dat");
        send(download(uri));
        await("AudioCache.broadcast.DOWNLOADING", uri);
        // The switch happens while late.mp3 is still held halfway.
        cache().setCurrentCache("second.dat");
        await("AudioCache.broadcast.SAVED", "first.dat");
        gates.get("/late.mp3").countDown();
        String path = await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH");
        // The download finished after the switch, so it is recorded in first.dat rather than in
        // the current map.
        assertFalse(cache().isTracked(uri));
        try (InputStream in = app.openFileInput("first.dat")) {
            AudioCacheMap saved = AudioCacheMap.read(in);
            assertTrue(saved.isCached(uri));
            assertEquals(path, saved.getFilePath(uri));
        }
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
