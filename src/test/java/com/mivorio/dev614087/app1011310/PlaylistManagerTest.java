/*
 * Drives each playlist manager IntentService through Robolectric's service lifecycle and checks
 * the local broadcasts it sends and the playlist and files it leaves behind. setUp starts a
 * LocalServer that always answers with FEED, and can hold the answer until the release latch
 * opens. start registers a receiver that collects every broadcast of one manager into received.
 * run sends one intent and drains the worker and main loopers, so the broadcasts are in before any
 * assertion. Each manager's static current playlist is shared between intents and between tests,
 * so tests set it before acting and tearDown resets Audio571582's.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The managers run as Android runs them: intents through the service lifecycle, work on the
 * IntentService's own thread, results as local broadcasts. The screens' feed URL names a host
 * that does not exist; a proxy selector sends it to a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named under P. Extras always use the PlaylistManager prefix X,
     * whichever manager receives them.
     */
    private static final String P = "com.mivorio.dev614087.app1011310.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Three items, of which the middle one has no enclosure. Expansion therefore adds two
     * episodes, "One" and "Two", to the four tracks from the resource arrays, giving the six that
     * expandReadsTheArraysFetchesTheFeedAndSaves counts. The pubDate supplies the year 2014.
     */
    private static final String FEED = "<rss><channel><title>Talks</title>"
            + "<item><title>One</title><description>First</description><pubDate>Tue, 04 Mar 2014 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://files.example.invalid/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://files.example.invalid/2.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcasts in arrival order. Tests index into it, so clearing it at the start of a
     * phase makes broadcast(0) that phase's first broadcast.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opens when the feed request reaches the server, which proves the expansion is inside its
     * fetch. release unblocks a slow reply.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private LocalServer server;
    /**
     * These are volatile because tests set them on the test thread while the server's handler
     * thread reads them.
     */
    private volatile int feedStatus = 200;
    private volatile boolean slowFeed;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer(exchange -> {
            requested.countDown();
            if (slowFeed) {
                try {
                    // The timeout bounds the wait even if a test never opens release.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The body is FEED even for a non-200 status, so only the status decides whether the
            // feed reads as unreadable.
            LocalServer.reply(exchange, feedStatus, FEED.getBytes("UTF-8"));
        }).proxy();
    }

    @After
    public void tearDown() {
        // Opening release before close lets a handler blocked by slowFeed return instead of
        // waiting out its ten seconds.
        release.countDown();
        server.close();
        Audio571582_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Registers a collector for the given manager's broadcasts and creates the service without
     * starting it; intents reach it only through run.
     */
    private ServiceController<? extends IntentService> start(Class<? extends IntentService> manager) {
        // For example, Audio571582_PlaylistManager gives the prefix
        // "Audio571582.PlaylistManager.broadcast." under P.
        String prefix = P + manager.getSimpleName().replace("_Playlist", ".Playlist") + ".broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // A filter with categories still matches intents that carry none. Adding the default
        // category also lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered. In the loops, receivers for earlier managers stay
        // registered but only match their own prefixes.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return Robolectric.buildService(manager).create();
    }

    private static Intent intent(Class<?> manager, String action, String filename) {
        // The action follows the same naming as the broadcasts, for example
        // "Audio571582.PlaylistManager.action.LOAD". The filename may be null, as for CANCEL, or
        // empty.
        Intent intent = new Intent(P + manager.getSimpleName().replace("_Playlist", ".Playlist") + ".action." + action);
        return intent.putExtra(X + "FILENAME", filename);
    }

    /** Starts the intent and waits until the worker thread has handled it and broadcasts are in. */
    private void run(ServiceController<? extends IntentService> controller, Intent intent) {
        // IntentService queues the intent on its own looper; nothing runs until that looper is
        // idled.
        controller.withIntent(intent).startCommand(0, 1);
        // The service's private looper field is read so that its queue can be drained directly.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Draining the worker first handles the intent. Idling the main looper next delivers the
        // local broadcasts it posted.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws when nothing has been received, since the index would be -1.
     */
    private String last() {
        return broadcast(received.size() - 1);
    }

    /** A broadcast as its action's last part, then the STATUS extra if any. */
    private String broadcast(int index) {
        Intent intent = received.get(index);
        String action = intent.getAction();
        String status = intent.getStringExtra(X + "STATUS");
        // For example, a broadcast ending in "PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" reads
        // as "PLAYLIST_NOT_LOADED NOT_FOUND".
        return action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status);
    }

    /**
     * One asset track and one stream, with the path "Audio571582/playlist_0" and a non-default
     * repeat mode, so a round trip has several fields to lose.
     */
    private static Playlist sample(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio571582/playlist_0";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.addTracks(new String[] {"chime.ogg", "http://stream.example.invalid/live"}, new String[] {"Chime", "Live"},
                new String[] {"A chime", "Radio"}, new String[] {"asset", "stream"}).build();
    }

    /**
     * Reads a saved file without going through a manager, to check what SAVE wrote.
     */
    private Playlist readFile(String filename) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        return loader.toPlaylist(app);
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        ServiceController<? extends IntentService> controller = start(Audio571582_PlaylistManager.class);
        Playlist playlist = sample(app);
        playlist.setCurrentIndex(1);
        Audio571582_PlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the static current playlist, so it must be set before the intent runs.
        run(controller, intent(Audio571582_PlaylistManager.class, "SAVE", "Audio571582_playlist.json"));
        assertEquals("PLAYLIST_SAVED", last());

        // Clearing the current playlist proves that the following LOAD is what fills it again.
        Audio571582_PlaylistManager.setCurrentPlaylist(null);
        run(controller, intent(Audio571582_PlaylistManager.class, "LOAD", "Audio571582_playlist.json"));
        assertEquals("PLAYLIST_LOADED", last());
        // Index 1 is the LOAD broadcast, because index 0 holds the earlier PLAYLIST_SAVED.
        assertEquals("Audio571582/playlist_0", received.get(1).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio571582_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(playlist));
        // The folder comes from the path's part before the slash.
        assertEquals("Audio571582", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().trackType.isStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // A file loaded just after it was written reads as FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, Audio571582_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsMissingOldBrokenAndUnnamedFiles() throws IOException {
        ServiceController<? extends IntentService> controller = start(Audio571582_PlaylistManager.class);
        run(controller, intent(Audio571582_PlaylistManager.class, "LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        new Playlist.PlaylistLoader(sample(app)).save(app, "old.json");
        File old = app.getFileStreamPath("old.json");
        // The file is dated 2 × 86400000 ms, which is 48 hours, back. That is old enough for a
        // plain LOAD to refuse it as STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(controller, intent(Audio571582_PlaylistManager.class, "LOAD", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // A refused load leaves no current playlist.
        assertNull(Audio571582_PlaylistManager.getCurrentPlaylist());
        // The load intent the playback service fires accepts any age.
        run(controller, Audio571582_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals("PLAYLIST_LOADED", last());

        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        run(controller, intent(Audio571582_PlaylistManager.class, "LOAD", "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio571582_PlaylistManager.readStatus(app));

        run(controller, intent(Audio571582_PlaylistManager.class, "LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", last());
    }

    /**
     * Seeds an empty current playlist with a shuffle mode and an owner, so the expansion can be
     * checked for carrying them over. SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow
     * PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.path = "Audio571582/playlist_0";
        seed.playMode = Playlist.PlayMode.SHUFFLE;
        seed.ownerClassName = "com.mivorio.dev614087.app1011310.Audio571582";
        Audio571582_PlaylistManager.setCurrentPlaylist(seed.build());
        return expandIntent(Audio571582_PlaylistManager.class).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent expandIntent(Class<?> manager) {
        // The file name comes from the class name: Audio571582_PlaylistManager gives
        // "Audio571582_playlist.json". Every manager gets Audio571582's four resource arrays.
        return intent(manager, "EXPAND", manager.getSimpleName().replace("_PlaylistManager", "_playlist.json"))
                .putExtra(X + "FILES_RES_ID", R.array.Audio571582_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio571582_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio571582_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio571582_track_types);
    }

    @Test
    public void expandReadsTheArraysFetchesTheFeedAndSaves() throws IOException {
        assertTrue(Playlist.isExpandable(app, R.array.Audio571582_track_types, R.array.Audio571582_track_files));
        ServiceController<? extends IntentService> controller = start(Audio571582_PlaylistManager.class);
        run(controller, expandIntent());
        assertEquals("PLAYLIST_EXPANDED", broadcast(0));
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(PlaylistManagerStatus.SAVED, Audio571582_PlaylistManager.readStatus(app));

        Playlist expanded = Audio571582_PlaylistManager.getCurrentPlaylist();
        // The four array tracks sit at indexes 0 to 3, and the two feed episodes follow at 4 and
        // 5.
        assertEquals(6, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(expanded.getItem(3).trackType.isStream());
        AudioItem episode = expanded.getItem(4);
        assertEquals("http://files.example.invalid/1.mp3", episode.url);
        // The episode takes its description from the item and its album from the channel title.
        assertEquals("One / First / Talks / 2014", episode.title + " / " + episode.description + " / " + episode.album + " / " + episode.year);
        assertTrue(episode.isDownloadable());
        assertEquals("Two", expanded.getItem(5).title);
        // The seed's modes and owner reach the expanded playlist.
        assertEquals(Playlist.PlayMode.SHUFFLE, expanded.playMode);
        assertEquals("com.mivorio.dev614087.app1011310.Audio571582", expanded.ownerClassName);
        assertTrue(readFile("Audio571582_playlist.json").matches(expanded));
    }

    @Test
    public void expandKeepsTheOtherTracksOfAnUnreadableFeed() {
        // A 404 makes the feed unreadable. Only the feed's tracks are dropped, leaving the four
        // array tracks.
        feedStatus = 404;
        ServiceController<? extends IntentService> controller = start(Audio571582_PlaylistManager.class);
        run(controller, expandIntent());
        assertEquals("PLAYLIST_EXPANDED", broadcast(0));
        Playlist expanded = Audio571582_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(3).trackType.isStream());
    }

    @Test
    public void cancelStopsARunningExpansion() throws InterruptedException {
        slowFeed = true;
        ServiceController<? extends IntentService> controller = start(Audio571582_PlaylistManager.class);
        // Only the command is started and the worker is not drained, so the test thread is free to
        // send CANCEL while the expansion waits in the slow feed.
        controller.withIntent(expandIntent()).startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        run(controller, intent(Audio571582_PlaylistManager.class, "CANCEL", null));
        // The cancel error is the only broadcast, and the current playlist keeps no tracks.
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(1, received.size());
        assertEquals(0, Audio571582_PlaylistManager.getCurrentPlaylist().size());
    }

    /**
     * Every manager class goes through the same load, save, expand and cancel checks.
     */
    private static final Class<?>[] MANAGERS = {Audio571582_PlaylistManager.class, Audio571600_PlaylistManager.class,
            Audio571624_PlaylistManager.class, Audio571625_PlaylistManager.class, Audio571637_PlaylistManager.class,
            Audio571644_PlaylistManager.class, Audio571646_PlaylistManager.class};

    @Test
    public void everyManagerLoadsAndSavesItsOwnFiles() throws IOException {
        Playlist playlist = sample(app);
        // in.json is written once, and every manager loads that same file.
        new Playlist.PlaylistLoader(playlist).save(app, "in.json");
        for (Class<?> type : MANAGERS) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) type;
            // Clearing received per manager makes last() that manager's own broadcast.
            received.clear();
            ServiceController<? extends IntentService> controller = start(manager);
            run(controller, intent(manager, "LOAD", "in.json"));
            assertEquals(manager.getSimpleName(), "PLAYLIST_LOADED", last());
            run(controller, intent(manager, "SAVE", manager.getSimpleName() + ".json"));
            assertEquals(manager.getSimpleName(), "PLAYLIST_SAVED", last());
            assertTrue(readFile(manager.getSimpleName() + ".json").matches(playlist));
            // Destroying the controller ends this manager before the next one is created.
            controller.destroy();
        }
    }

    @Test
    public void everyManagerReportsABrokenFileHandsOnTheExpandedPlaylistAndReportsACancelOnce() throws IOException {
        AppServices.playable(1000, "Audio571582", "chime.ogg");
        // One valid file and one truncated file are shared by all managers in the loop.
        new Playlist.PlaylistLoader(sample(app)).save(app, "in.json");
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        for (Class<?> type : MANAGERS) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>) type;
            String name = manager.getSimpleName();
            received.clear();
            ServiceController<? extends IntentService> controller = start(manager);
            run(controller, intent(manager, "LOAD", "broken.json"));
            assertEquals(name, "PLAYLIST_NOT_LOADED ERROR_LOADING", last());

            // A play that waits for the playlist starts on the expanded one.
            run(controller, intent(manager, "LOAD", "in.json"));
            // This AudioService is asked to play the playlist with id "Audio571582/playlist_0".
            // Its PendingIntent targets the START action of AudioService. After EXPAND, the player
            // holds the six-track expanded playlist.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            Intent load = new Intent(P + "audio.action.START", null, app, AudioService.class);
            player.withIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(P + "extra.PLAYLIST_ID", "Audio571582/playlist_0")
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)))
                    .startCommand(0, 1);
            run(controller, expandIntent(manager));
            assertEquals(name, "PLAYLIST_EXPANDED", last());
            assertEquals(name, 6, player.get().getPlaylist().size());
            player.destroy();

            received.clear();
            // Starts CANCEL as a command with start id 2 before EXPAND runs. The expansion then
            // reports the cancel as its first and only broadcast, so it is reported once.
            controller.withIntent(intent(manager, "CANCEL", null)).startCommand(0, 2);
            run(controller, expandIntent(manager));
            assertEquals(name, "ERROR CANCELLED_EXPANDING", broadcast(0));
            assertEquals(name, 1, received.size());
            controller.destroy();
        }
    }
}
