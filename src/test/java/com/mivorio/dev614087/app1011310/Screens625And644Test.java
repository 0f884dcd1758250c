/*
 * Runs once for each of two screens, each with its playlist manager. Every screen is started
 * through the full activity lifecycle, and the AppServices helper runs the services it binds and
 * starts. The local server answers only "/7.html" with the configurable status and counts those
 * requests; every other path gets a 404. Tests read the screen's list rows, open the track context
 * menu, and wait on the track info dialog. tearDown destroys every started activity and the
 * services, and clears both managers' static playlists.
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
import android.app.IntentService;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two screens the first commit lacked, each started as the launcher starts it, its binds and
 * the services it starts reaching the real ones (AppServices). Their tracks name hosts that do not exist; a
 * proxy selector sends them to a server on 127.0.0.1, which serves the streams' status pages and
 * nothing else (so the feeds add no tracks).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Screens625And644Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final Class<? extends Activity> screen;
    private final Class<? extends IntentService> manager;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Counts status page requests, to prove that a failed page is not fetched again.
     */
    private final AtomicInteger statusPages = new AtomicInteger();
    private LocalServer server;
    private AppServices services;
    /**
     * Tests set this on the test thread while the server's handler thread reads it, so it is
     * volatile.
     */
    private volatile int status = 200;

    /**
     * Each run is named after the screen's name, the first parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio571625", Audio571625.class, Audio571625_PlaylistManager.class},
                {"Audio571644", Audio571644.class, Audio571644_PlaylistManager.class}});
    }

    public Screens625And644Test(String name, Class<? extends Activity> screen, Class<? extends IntentService> manager) {
        this.name = name;
        this.screen = screen;
        this.manager = manager;
    }

    @Before
    public void setUp() throws IOException {
        server = new LocalServer(exchange -> {
            boolean statusPage = "/7.html".equals(exchange.getRequestURI().getPath());
            // The assertions in trackInfoShowsTheStreamsStatusAndTheAssetsTags read this line as
            // 12 listeners, 9 unique, a peak of 40, a maximum of 100, 128 kbit/s and the song
            // "Artist - Song".
            byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
            if (statusPage) {
                statusPages.incrementAndGet();
            }
            LocalServer.reply(exchange, statusPage ? status : 404, body);
        }).proxy();
        // The player and the tag reader name an asset by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        services = new AppServices();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : activities) {
            controller.pause().stop().destroy();
        }
        services.destroy();
        Audio571625_PlaylistManager.setCurrentPlaylist(null);
        Audio571644_PlaylistManager.setCurrentPlaylist(null);
        server.close();
    }

    /**
     * Looks up the screen's resource array by name; for example, part "titles" gives
     * "Audio571625_track_titles".
     */
    private String[] array(String part) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + part, "array", app.getPackageName()));
    }

    /** The asset's data source as the player and the tag reader see it. */
    private DataSource asset(int track) throws IOException {
        // Builds the same "asset@offset" form that the file descriptor transform produces, so
        // media info and tags registered under it match what the player and the tag reader open.
        try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/" + array("files")[track])) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /**
     * Sets the screen up and then runs the services it started, so the manager's work is done and
     * the list is filled on return.
     */
    private Activity start() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        activities.add(controller);
        services.run();
        return controller.get();
    }

    private static View row(Activity activity, int position) {
        // The main looper is idled first so the RecyclerView lays out rows for the latest adapter
        // data. A row that is not laid out comes back null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private static void askTrackInfo(Activity activity, int position) {
        // A long press opens the context menu as an AlertDialog. The check on item 0's title makes
        // sure the click picks "Track info".
        row(activity, position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        MenuItem item = (MenuItem) shadowOf(menu).getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), String.valueOf(item.getTitle()));
        shadowOf(menu).clickOnItem(0);
    }

    /** The info dialog once it shows; a section it hides reads as "-". */
    private Dialog infoDialog() {
        // Waits for a showing dialog that holds R.id.scrollview, so a showing dialog without that
        // view is not mistaken for the info dialog.
        services.run(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedFromTheSavedFile() {
        List<String> titles = Arrays.asList(array("titles")).subList(0, 4);
        assertEquals(titles, rowTitles(start()));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), services.actions(manager));
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());

        services.started.clear();
        assertEquals(titles, rowTitles(start()));
        assertEquals(Arrays.asList("LOAD"), services.actions(manager));
    }

    @Test
    public void tapPlaysTheTrack() throws IOException {
        // MediaInfo(1000, 100) gives the asset a 1000 ms duration and a 100 ms preparation delay.
        // That is why the main looper is advanced by 100 ms before the state is checked.
        ShadowMediaPlayer.addMediaInfo(asset(1), new ShadowMediaPlayer.MediaInfo(1000, 100));
        row(start(), 1).performClick();
        services.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, services.get(AudioService.class).getState());
        assertEquals(array("titles")[1], services.get(AudioService.class).getNowPlayingText());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusAndTheAssetsTags() throws Exception {
        Activity activity = start();
        // Row 3 is the stream. Its title gains the status page's song, its status lines show, and
        // the artist and genre sections stay hidden.
        askTrackInfo(activity, 3);
        Dialog dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        assertEquals(array("titles")[3] + nl + nl + "Artist - Song", text(dialog, R.id.title_text));
        assertEquals(String.join(nl, "The stream is online.", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbit/s"), text(dialog, R.id.shoutcast_text));
        assertEquals(array("descriptions")[3], text(dialog, R.id.description_text));
        assertEquals("-", text(dialog, R.id.artist_text));
        assertEquals("-", text(dialog, R.id.genre_heading));

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows this one.
        ShadowMediaMetadataRetriever.addMetadata(asset(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(asset(0), MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        askTrackInfo(start(), 0);
        dialog = infoDialog();
        // Only artist and year are tagged on asset 0, so the album section and the stream status
        // section read "-".
        assertEquals(array("titles")[0] + " / The Bells / - / 2014 / - / " + array("descriptions")[0],
                String.join(" / ", text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));
    }

    @Test
    public void failedStatusPageGivesTheErrorToastAndIsNotFetchedAgain() throws Exception {
        // A 500 status page makes track info fail with the toast after exactly one fetch.
        status = 500;
        Activity activity = start();
        askTrackInfo(activity, 3);
        services.run(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, statusPages.get());
        // The request has ended: the screen, recreated, is not getting track info.
        activity = activities.get(0).recreate().get();
        services.run();
        // pendingTrack is null after recreation, so the screen no longer waits for track info.
        assertNull(ReflectionHelpers.getField(activity, "pendingTrack"));

        // The stream's info then shows without its status page.
        askTrackInfo(activity, 3);
        Dialog dialog = infoDialog();
        assertEquals(array("titles")[3] + " / -", text(dialog, R.id.title_text) + " / " + text(dialog, R.id.shoutcast_text));
        // The count stays at 1: the second request shows the stream's info without fetching the
        // page again.
        assertEquals(1, statusPages.get());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARestoreWhileThePlaylistLoads() {
        Bundle state = new Bundle();
        // The saved state holds an asset under GettingTrackInfo and a six-slot TrackInfo array.
        // The screen therefore restores in the middle of getting track info, before its playlist
        // has loaded.
        state.putParcelable("GettingTrackInfo", new AudioItem(array("files")[0], array("titles")[0], array("descriptions")[0], AudioItem.TrackType.ASSET));
        state.putStringArray("TrackInfo", new String[6]);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup(state);
        activities.add(controller);
        // Android shows the saved progress dialog again before the playlist is back.
        controller.get().showDialog(3);
        Dialog dialog = infoDialog();
        // Even before the playlist is back, the info dialog shows the asset's title and
        // description from the saved AudioItem.
        assertEquals(array("titles")[0] + " / " + array("descriptions")[0], text(dialog, R.id.title_text) + " / " + text(dialog, R.id.description_text));
    }
}
