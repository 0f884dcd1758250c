/*
 * Drives the Audio571637 screen end to end under Robolectric and checks the player, cache, toasts,
 * dialogs, preferences and the server's request log. Each test launches the screen through start,
 * which waits on the AppServices runner until the playlist is on screen and saved. It then acts
 * through rows, context-menu groups, buttons and options-menu items. setUp and tearDown reset the
 * shared state: the static cache registry, the playlist manager's current playlist and a local
 * server that logs every request path into requests. idle pumps the services before it advances
 * the main looper, so work handed to the services and the UI callbacks it posts both settle.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio571637 as its user drives it, with the real playback, cache, playlist-manager and ringtone
 * services (AppServices): the screen's bindings reach them, the services it starts are handed on
 * to them. Its sample hosts do not exist; a proxy selector sends them to a server on 127.0.0.1,
 * which serves the feed, the remote file and the stream's status page. Each asset lasts 1000 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571637Test {
    /**
     * Prefix of the preference file names; the shuffle and repeat test reads the file P +
     * "AudioActivity".
     */
    private static final String P = "com.mivorio.dev614087.app1011310.";
    /**
     * The remote track behind row 2, whose context menu offers the download entries; the download
     * test registers media info both for this URL and for its cache path.
     */
    private static final String REMOTE = "http://files.example.invalid/audio/weather.mp3";
    /**
     * Served at /mornings.xml; its single item becomes the fifth row, index 4, titled "Episode
     * one".
     */
    private static final String FEED = "<rss><channel><title>Mornings</title><item><title>Episode one</title>"
            + "<enclosure url=\"http://files.example.invalid/audio/one.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler appends every request path here while the tests count them with
     * Collections.frequency, so the list is synchronized for writes from the handler and reads
     * from the test.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only the /7.html reply uses this value, so setting it to 404 fails the status page and
     * nothing else; it is volatile because the handler reads it while the test writes it.
     */
    private volatile int statusCode = 200;
    private LocalServer server;
    private AppServices services;
    private ActivityController<Audio571637> controller;
    private Audio571637 screen;

    @Before
    public void setUp() throws IOException {
        // Drops maps left by an earlier test before the services are built.
        forgetCaches();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The feed path gets FEED and /7.html gets the status page. Every other path, such as
            // the remote mp3, gets 2000 zero bytes, which is why a downloaded file is 2000 bytes
            // long.
            byte[] body = path.equals("/mornings.xml") ? FEED.getBytes("UTF-8") : path.equals("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Wake Up Song</body></html>".getBytes("UTF-8") : new byte[2000];
            LocalServer.reply(exchange, path.equals("/7.html") ? statusCode : 200, body);
        }).proxy();
        // With 1000 ms per asset, time_total reads 0:01 and a seek to 500 lands halfway through.
        AppServices.playable(1000, "Audio571637", "bell.ogg", "morning.ogg");
        services = new AppServices();
    }

    @After
    public void tearDown() {
        // controller is still null when a test fails before start or never builds a screen.
        if (controller != null) {
            // Takes the screen through the rest of its lifecycle first, so its bindings are
            // released before services.destroy tears the services down.
            controller.pause().stop().destroy();
        }
        services.destroy();
        server.close();
        // The playlist manager keeps its current playlist statically, so it is cleared here or the
        // next test would begin with this one's playlist.
        Audio571637_PlaylistManager.setCurrentPlaylist(null);
        forgetCaches();
    }

    /** The cache registry is static: the maps of one test are not the next one's. */
    private static void forgetCaches() {
        // Registering null for a file name removes the map held for that name.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio571637_cache.dat", null);
    }

    private void idle(long millis) throws Exception {
        // Runs the services' pending work with a condition that is true at once, then advances the
        // main looper by millis so the UI callbacks posted up to then run.
        services.run(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the screen and waits until its playlist is expanded, shown and saved. */
    private void start(Intent launch) throws Exception {
        // setup() takes the activity through create, start, resume and visible; launch keeps its
        // extras and only gets its class set.
        controller = Robolectric.buildActivity(Audio571637.class, launch.setClass(app, Audio571637.class)).setup();
        screen = controller.get();
        // Blocks until the adapter holds five rows and the manager reports SAVED; tapping earlier
        // could find a row missing or the playlist not yet saved.
        services.run(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 5
                && Audio571637_PlaylistManager.readStatus(screen) == PlaylistManagerStatus.SAVED);
    }

    private AudioService player() {
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    private View row(int position) {
        // RecyclerView only binds view holders after measure and layout. Without these calls
        // findViewHolderForAdapterPosition returns null and itemView throws.
        screen.recyclerView.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        screen.recyclerView.layout(0, 0, 480, 1600);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private ContextMenu menu(int position) {
        // createContextMenu fills this builder through the screen's context-menu callback, the
        // same path a long press takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private String labels(int position) {
        ContextMenu menu = menu(position);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Each entry renders as "group title", so labels(2) yields a string such as "[..., 11
            // Download and play, 12 Download, ...]".
            labels.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        }
        return labels.toString();
    }

    /** Picks the context-menu entry of the group from the track's long-press menu. */
    private void choose(int position, int group) {
        ContextMenu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on group id rather than item id, and the first entry of that group wins.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A missing entry fails the test instead of selecting nothing silently.
        fail("no entry of group " + group + " for track " + position);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // 100 ms gives playback and the UI updates that follow a click time to run.
        idle(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has a title_text view counts, so a progress dialog or any
        // other dialog reads as null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static String info(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as "-", which lets the joined assertions state which fields are
        // absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream, including the content-resolver stream in the
        // ringtone test.
        try (InputStream source = in) {
            return source.readAllBytes();
        }
    }

    @Test
    public void tapOnATrackPlaysIt() throws Exception {
        start(new Intent());
        assertEquals("Morning sounds", screen.getTitle().toString());
        assertEquals("Episode one", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        // Tapping row 0 plays its track, "Bell", and swaps the play button for pause.
        row(0).performClick();
        idle(100);
        assertTrue(player().isPlaying());
        assertEquals("Bell", player().getCurrentItem().title);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void transportPausesSkipsAndSeeks() throws Exception {
        start(new Intent());
        row(0).performClick();
        idle(100);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertEquals("Good morning", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
        click(R.id.prev);
        assertEquals("Bell", player().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true: progress 500 of a 1000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle(0);
        assertEquals(500, player().getCurrentPosition());

        // Stop is an options-menu item rather than a button on the screen.
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(0);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatChangeTheirIconTellAndPersist() throws Exception {
        start(new Intent());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Each indicator click changes the player's mode and reports the change in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // These menu items set the modes directly; the repeat icon goes back to the plain repeat
        // drawable.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Both modes are written to the AudioActivity preferences as enum names.
        assertEquals("ALL_TRACKS SEQUENTIAL", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", "")
                + " " + screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", ""));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        start(new Intent());
        row(1).performClick();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Share starts a plain ACTION_SEND activity whose text names the current track.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Good morning", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerOn() throws Exception {
        start(new Intent());
        android.view.MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Takes a baseline first, because start has already fetched the feed; only the refresh's
        // own fetch should add to it.
        int fetched = Collections.frequency(requests, "/mornings.xml");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after the click the refresh item's action view is expanded, which is the spinner;
        // it collapses when the expansion finishes.
        assertTrue(refresh.isActionViewExpanded());
        services.run(() -> !refresh.isActionViewExpanded());
        assertEquals(fetched + 1, Collections.frequency(requests, "/mornings.xml"));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheStreamStatusPage() throws Exception {
        start(new Intent());
        // Row 3 is the live stream, and group 6 opens track info, which fetches /7.html.
        choose(3, 6);
        services.run(() -> infoDialog() != null);
        Dialog dialog = infoDialog();
        // The title gets the song from the status page's last field, after a blank line.
        assertEquals("Morning radio\n\nWake Up Song", info(dialog, R.id.title_text));
        // From the page's fields 12,1,40,100,9,128 the dialog shows 12 listeners, 40 peak, 100
        // maximum, 9 unique and 128 kbit/s.
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                info(dialog, R.id.shoutcast_text));
        assertEquals("- / A live radio stream", info(dialog, R.id.artist_text) + " / " + info(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The metadata is registered against the asset's exact descriptor range, so a retriever
        // opened on that asset finds it.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio571637/bell.ogg")) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        }
        start(new Intent());
        choose(0, 6);
        services.run(() -> infoDialog() != null);
        Dialog dialog = infoDialog();
        // For an asset the genre heading and the stream text stay hidden, while the tags come from
        // the retriever.
        assertEquals("Bell / The Ringers / Bells / 2015 / - / - / A short bell", info(dialog, R.id.title_text) + " / " + info(dialog, R.id.artist_text)
                + " / " + info(dialog, R.id.album_text) + " / " + info(dialog, R.id.year_text) + " / " + info(dialog, R.id.genre_heading)
                + " / " + info(dialog, R.id.shoutcast_text) + " / " + info(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARestoreWhileThePlaylistLoads() throws Exception {
        start(new Intent());
        choose(0, 6);
        // The screen goes while the fetch runs. Restored, it shows its progress dialog again, as
        // Android does, before the playlist is back.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio571637.class, new Intent(app, Audio571637.class)).setup(state);
        screen = controller.get();
        screen.showDialog(3);
        services.run(() -> infoDialog() != null);
        // The info request made before the restore still completes on the new screen, with no new
        // choose.
        assertEquals("Bell / A short bell", info(infoDialog(), R.id.title_text) + " / " + info(infoDialog(), R.id.description_text));
    }

    @Test
    public void statusPageThatFailsIsReportedAndNotFetchedAgain() throws Exception {
        // Set before start, so the very first fetch of the status page gets a 404.
        statusCode = 404;
        start(new Intent());
        choose(3, 6);
        services.run(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(infoDialog() == null);
        // A single request shows that the failure was not retried.
        assertEquals(1, Collections.frequency(requests, "/7.html"));
        // The request has ended: the screen, recreated, is not getting track info.
        controller.recreate();
        screen = controller.get();
        services.run();
        // pendingTrackItem is the screen's in-flight info request; it is null once the failed
        // request has ended, even across recreation.
        assertNull(screen.pendingTrackItem);

        // The known bad URL: title and description at once, without a fetch.
        choose(3, 6);
        services.run(() -> infoDialog() != null);
        assertEquals("Morning radio / - / A live radio stream", info(infoDialog(), R.id.title_text) + " / "
                + info(infoDialog(), R.id.shoutcast_text) + " / " + info(infoDialog(), R.id.description_text));
        // Still one request: the failed URL is remembered and the dialog is built from the track's
        // own title and description.
        assertEquals(1, Collections.frequency(requests, "/7.html"));
    }

    @Test
    public void trackBecomesTheNotificationSound() throws Exception {
        // Granted before start, so this test covers only the path where writing to storage is
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(new Intent());
        // Group 2 makes the track the notification sound. The test waits for the default URI to be
        // set, then compares its bytes with the asset's bytes.
        choose(0, 2);
        services.run(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertArrayEquals(read(app.getAssets().open("Audio571637/bell.ogg")), read(app.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));
    }

    @Test
    public void downloadAndPlayThenDeleteARemoteTrack() throws Exception {
        // MediaInfo gives a 1000 ms duration and a 100 ms preparation delay for the remote URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 100));
        start(new Intent());
        // The remote row offers the whole download group, while the stream row offers none.
        assertTrue(labels(2).contains("11 Download and play, 12 Download, 13 Cancel download, 19 Delete download, 14 Play"));
        assertFalse(labels(3).contains("Download"));

        // The downloaded track plays from its file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.EMPTY_CACHE.generateFilePath(REMOTE)),
                new ShadowMediaPlayer.MediaInfo(1000, 100));
        // Group 11 downloads and then plays; playback uses the cached file path registered just
        // above.
        choose(2, 11);
        services.run(() -> cache().getItem(REMOTE).downloaded);
        File file = new File(cache().getFilePath(REMOTE));
        // 2000 bytes is the server's default body.
        assertEquals(2000, file.length());
        idle(100);
        assertEquals("Weather report", player().getCurrentItem().title);
        assertTrue(player().isPlaying());

        // Group 19 deletes both the file and the cache's downloaded flag.
        choose(2, 19);
        services.run(() -> !cache().getItem(REMOTE).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void downloadStaysWhenTheScreenComesBack() throws Exception {
        start(new Intent());
        // Group 12 downloads without playing.
        choose(2, 12);
        services.run(() -> cache().getItem(REMOTE).downloaded);

        // Back on screen the cache connects again and its state task checks every track.
        controller.pause().stop().restart().resume();
        // The field is read by reflection. The test waits until the task exists, then blocks up to
        // 10 seconds for it to finish before checking the flag.
        services.run(() -> ReflectionHelpers.getField(screen, "cacheSyncTask") != null);
        ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "cacheSyncTask")).get(10, TimeUnit.SECONDS);
        assertTrue(cache().getItem(REMOTE).downloaded);
    }

    @Test
    public void autoPlayTrackOfTheLaunchPlaysThatTrack() throws Exception {
        // AutoPlayTrack gives the index of the track to play; index 1 is "Good morning".
        start(new Intent().putExtra("AutoPlayTrack", 1));
        idle(100);
        assertTrue(player().isPlaying());
        assertEquals("Good morning", text(R.id.track_title));
    }

    @Test
    public void leavingBeforeTheServicesAnswerUnbindsThemAndComingBackBindsAgain() {
        // services.run is never called, so neither connection has been answered before stop, yet
        // both are unbound and then bound again on restart.
        controller = Robolectric.buildActivity(Audio571637.class, new Intent(app, Audio571637.class)).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().resume();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }
}
