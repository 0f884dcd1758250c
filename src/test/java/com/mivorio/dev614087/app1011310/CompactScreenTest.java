/*
 * Each test runs once per screen name, and the constructor reads that screen's track files and
 * titles from resource arrays named after it. setUp starts a LocalServer as the proxy for every
 * URL: /7.html gets a status page whose code statusCode chooses, every other path gets an RSS feed
 * built from feedItems, and each path is logged in requests. Asset descriptors are mapped to
 * "asset@offset" names so that media info and tags can be registered per asset. start() builds the
 * activity and runs what it starts through AppServices, rows() reads the list, and trackInfo()
 * opens the info dialog through a row's context menu and waits for its fetch.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The compact screens Audio571600 and Audio571624 (the same screen with another manager and other
 * tracks) as a user meets them. Its binds and the intents it starts reach its real playlist manager
 * and AudioService (AppServices). The sample feed and stream name hosts that do not exist; a proxy
 * selector sends them to a server on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CompactScreenTest {
    private static final String P = "com.mivorio.dev614087.app1011310.";
    /**
     * Lines in the dialog texts are joined with the platform line separator.
     */
    private static final String SEP = System.getProperty("line.separator");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {"Audio571600"}, new Object[] {"Audio571624"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final String[] files;
    private final String[] titles;
    /**
     * Synchronized because server threads add paths while the test thread reads and clears the
     * list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private LocalServer server;
    /**
     * Volatile because the handler reads these fields on server threads while tests change them.
     */
    private volatile int statusCode = 200;
    private volatile String feedItems = "<item><title>Episode one</title><enclosure url=\"http://files.example.invalid/1.mp3\"/></item>";
    private Class<?> manager;
    private AppServices services;
    private ActivityController<? extends Activity> screen;

    public CompactScreenTest(String name) {
        this.name = name;
        this.files = app.getResources().getStringArray(array("files"));
        this.titles = app.getResources().getStringArray(array("titles"));
    }

    private int array(String kind) {
        // Builds a name such as Audio571600_track_titles; getIdentifier gives 0 when no such array
        // exists.
        return app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Only /7.html is a status page. For it, trackInfo(3) shows 12 listeners (9 unique), a
            // peak of 40, a maximum of 100, 128 kbit/s and the song "Artist - Song".
            boolean status = path.equals("/7.html");
            byte[] body = (status ? "<body>12,1,40,100,9,128,Artist - Song</body>"
                    : "<rss><channel><title>Feed</title>" + feedItems + "</channel></rss>").getBytes("UTF-8");
            // statusCode affects only the status page; the feed is always answered with 200.
            LocalServer.reply(exchange, status ? statusCode : 200, body);
        }).proxy();
        // The player and the tag reader name an asset by its descriptor; its offset tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only asset 1 gets media info (1000 ms, 100 ms to prepare), which is the row
        // tapPlaysTheTrack plays.
        ShadowMediaPlayer.addMediaInfo(asset(1), new ShadowMediaPlayer.MediaInfo(1000, 100));

        manager = Class.forName(P + name + "_PlaylistManager");
        services = new AppServices();
    }

    @After
    public void tearDown() {
        // Null when a test failed before start().
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        services.destroy();
        server.close();
    }

    private DataSource asset(int index) throws IOException {
        // The start offset of the opened descriptor is the same one the transform turns into
        // "asset@offset", so the key matches what the player and the tag reader see;
        // try-with-resources closes the descriptor.
        try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/" + files[index])) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /** Starts the screen and lets it and its services run until all is quiet. */
    private Activity start() throws Exception {
        screen = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup();
        // setup() runs the activity through creation to being visible; services.run() then handles
        // the services and loads the activity started.
        services.run();
        return screen.get();
    }

    private List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
        }
        return rows;
    }

    private View row(int index) {
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** Picks "Track info" in the row's context menu and waits for the fetch it starts. */
    private Dialog trackInfo(int index) throws Exception {
        Activity activity = screen.get();
        // The long click opens the context menu as an AlertDialog whose first entry must be "Track
        // info".
        assertTrue(row(index).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        // The fetch is read from the activity's pendingTask field and awaited for up to 10
        // seconds; idling the main looper afterwards runs the activity's handling of the result.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "pendingTask");
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog 3 must never appear. Dialog 2 is the info dialog, and it is null when none was
        // created, as after a failed fetch.
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden view yields null, so an assertion can tell a hidden field apart from one
        // showing empty text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void listIsExpandedAndSavedWhenNoneIsSavedLoadedWhenItIsAndExpandedOnRefresh() throws Exception {
        // The expected rows are the first four titles followed by the feed's one episode.
        List<String> expanded = new ArrayList<>(Arrays.asList(titles).subList(0, 4));
        expanded.add("Episode one");
        start();
        // With no saved list the manager is asked to LOAD and then to EXPAND, and the expanded
        // list is written to the JSON file.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), services.actions(manager));
        assertEquals(expanded, rows());
        assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());

        screen.pause().stop().destroy();
        // Clears the started intents so the second start's actions are counted alone.
        services.started.clear();
        feedItems += "<item><title>Episode two</title><enclosure url=\"http://files.example.invalid/2.mp3\"/></item>";
        start();
        // The second start finds the saved file and does not expand, so episode two stays hidden
        // until the refresh.
        assertEquals(Arrays.asList("SAVE", "LOAD"), services.actions(manager));
        assertEquals(expanded, rows());

        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        services.run();
        expanded.add("Episode two");
        assertEquals(expanded, rows());
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        start();
        row(1).performClick();
        services.run();
        // 100 ms is the preparation time registered for asset 1 in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(services.get(AudioService.class).isPlaying());
        assertEquals(titles[1], services.get(AudioService.class).getNowPlayingText());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        start();
        Dialog dialog = trackInfo(3);
        // The title text holds the track title, a blank line and the song from the status page.
        assertEquals(titles[3] + SEP + SEP + "Artist - Song", shown(dialog, R.id.title_text));
        assertEquals("The stream is online." + SEP + "Listeners: 12 (9 unique)" + SEP + "Peak listeners: 40" + SEP
                + "Maximum listeners: 100" + SEP + "Bitrate: 128 kbit/s", shown(dialog, R.id.shoutcast_text));
        // A stream shows no tag fields, so artist and genre are hidden.
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.genre_heading));

        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.get().removeDialog(2);
        // Tags are keyed by asset 0's data source, the same name the tag reader derives from its
        // descriptor.
        DataSource tags = asset(0);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        dialog = trackInfo(0);
        // Year and stream status have nothing to show for this asset, so they are hidden.
        assertEquals(Arrays.asList(titles[0], "The Bells", "Samples", "Ambient", null, null),
                Arrays.asList(shown(dialog, R.id.title_text), shown(dialog, R.id.artist_text), shown(dialog, R.id.album_text),
                        shown(dialog, R.id.genre_text), shown(dialog, R.id.year_text), shown(dialog, R.id.shoutcast_text)));
        assertEquals(app.getResources().getStringArray(array("descriptions"))[0], shown(dialog, R.id.description_text));
    }

    @Test
    public void failedStatusPageGivesTheErrorToastAndIsNotFetchedAgain() throws Exception {
        // Only the status page fails; the feed still loads, so the list is the same as in the
        // other tests.
        statusCode = 404;
        start();
        // No info dialog is created; the failure shows as a toast instead.
        assertNull(trackInfo(3));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // The request has ended.
        assertNull(ReflectionHelpers.getField(screen.get(), "pendingTrack"));

        // The same stream again: its title and description, without asking the server.
        requests.clear();
        Dialog dialog = trackInfo(3);
        assertEquals(Arrays.asList(titles[3], null), Arrays.asList(shown(dialog, R.id.title_text), shown(dialog, R.id.shoutcast_text)));
        assertEquals(Collections.emptyList(), requests);
    }
}
