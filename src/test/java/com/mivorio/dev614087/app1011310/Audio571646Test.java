/*
 * Robolectric tests that launch Audio571646 and drive it as a user would, through taps, long-press
 * menus, option menu items and permission results. They then check the views, toasts and dialogs
 * together with the state of the bound AudioService and AudioCacheService. setUp starts a local
 * server that answers from bodies and logs request paths, and start builds the screen and runs the
 * services until its list is filled. After each action, run hands queued service work on and
 * advances the main looper long enough for a track to prepare. tearDown destroys the screen before
 * the services and clears the loaded playlist, because that playlist is static and would otherwise
 * carry over into the next test.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio571646 as its user drives it, with its real services (AppServices): AudioService and
 * AudioCacheService answer its binds, and each service it starts is handed on to the real one. Its
 * sample hosts (*.example.invalid) reach a server on 127.0.0.1 through a proxy selector. The two
 * asset tracks last 1000 ms and take 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571646Test {
    /**
     * Requests for this host reach the local server, so its path /audio/lecture.mp3 is the key a
     * test puts into bodies.
     */
    private static final String LECTURE = "http://files.example.invalid/audio/lecture.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its response body; a path with no entry gets a 404 with an empty
     * body. It is concurrent because the server thread reads it while the test writes to it.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Server threads append to this list, so it is synchronized; the stream-info test counts the
     * entries here to prove that a page was not fetched again.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private LocalServer server;
    private AppServices services;
    private ActivityController<Audio571646> controller;
    private Audio571646 screen;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path is logged before the lookup, so a request that got a 404 is still counted.
            requests.add(path);
            byte[] body = bodies.get(path);
            LocalServer.reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        }).proxy();
        // Registers the two asset tracks as playable for 1000 ms, which is why the total time
        // reads "0:01".
        AppServices.playable(1000, "Audio571646", "chime.ogg", "hello.ogg");
        services = new AppServices();
    }

    @After
    public void tearDown() {
        // controller stays null in a test that never launched the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.destroy();
        server.close();
        // The loaded playlist is static, so it is cleared here; otherwise the next test would see
        // this test's playlist.
        Audio571646_PlaylistManager.setLoadedPlaylist(null);
    }

    private AssetFileDescriptor asset(String name) throws IOException {
        return app.getAssets().openFd("Audio571646/" + name);
    }

    /**
     * Hands on the started services first, so the playback they begin is already queued when the
     * looper idles.
     */
    private void run() throws Exception {
        services.run();
        // Tracks prepare in 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** Launches the screen and waits for its list. */
    private void start(Intent launch) throws Exception {
        controller = Robolectric.buildActivity(Audio571646.class, launch).setup();
        screen = controller.get();
        // Waits for at least four rows (the tracks of the default playlist) and for no started
        // service to be left unhandled, so every start the screen made at launch has reached its
        // service.
        services.run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() >= 4 && shadowOf(app).peekNextStartedService() == null);
    }

    private void start() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * The list is given an exact 400x1200 size and laid out first; without a layout it has no view
     * holders, and findViewHolderForAdapterPosition returns null.
     */
    private View row(int index) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 1200);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private static String text(View view) {
        // A view that is not VISIBLE reads as "(hidden)", so one string checks both visibility and
        // text; the cast assumes the view is a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    private String text(int id) {
        return text(screen.findViewById(id));
    }

    /** The fields of the track info dialog, closed then, or the toast when it did not open. */
    private String info() {
        // If the latest dialog has closed or has no title field, the info dialog never opened, so
        // the latest toast is reported instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return "toast " + ShadowToast.getTextOfLatestToast();
        }
        String fields = "";
        // The fields are read in this fixed order, each followed by "|", and the expected strings
        // in the tests follow the same order.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.genre_heading, R.id.shoutcast_text, R.id.description_text}) {
            fields += text(dialog.findViewById(id)) + "|";
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        return fields;
    }

    /** The labels of the row's context menu; the menu stays open. */
    private List<String> labels(int index) {
        row(index).performLongClick();
        // The context menu appears as an AlertDialog with a list, so its labels are read from the
        // list adapter.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        return labels;
    }

    /** Long-presses the row and picks the entry with the label from its context menu. */
    private void pick(int index, int label) throws Exception {
        // The label is resolved from its resource, so the tests pick by string id rather than by
        // index; the assertion message names any label that is missing.
        int position = labels(index).indexOf(screen.getString(label));
        assertTrue(screen.getString(label), position >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        run();
    }

    @Test
    public void tapPlaysTheTrackAndTheTransportControlsIt() throws Exception {
        start();
        // Row 0 is the chime asset, so "Chime" becomes the current track.
        row(0).performClick();
        run();
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Hello", audio().getCurrentItem().title);
        // prev after next returns to Chime, so at this point the two tracks are the first and
        // second in the playlist.
        click(R.id.prev);
        assertEquals("Chime", audio().getCurrentItem().title);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 500 of the 1000 ms track; the idle lets the seek reach the
        // service before the position is read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, audio().getCurrentPosition());
    }

    @Test
    public void trackMenuPlaysPausesAndStopsByTheTrackState() throws Exception {
        start();
        // A track that is not playing offers no Pause entry.
        assertFalse(labels(0).contains("Pause"));
        pick(0, R.string.audio_context_menu_play);
        assertTrue(audio().isPlaying());
        // Entries 5 to 7 hold the transport items: the playing track offers Pause and Stop, while
        // row 1, which is not current, only offers Play and Play from the start.
        assertEquals(Arrays.asList("Pause", "Stop", "Play from the start"), labels(0).subList(5, 8));
        assertEquals(Arrays.asList("Play", "Play from the start"), labels(1).subList(5, 7));
        pick(0, R.string.audio_context_menu_pause);
        assertTrue(audio().isPaused());
        assertEquals(Arrays.asList("Play", "Stop", "Play from the start"), labels(0).subList(5, 8));
        pick(0, R.string.audio_context_menu_stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatChangeIconToastServiceAndStayChosen() throws Exception {
        start();
        // The modes are stored under this file name as enum names in PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev614087.app1011310.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SHUFFLE, audio().getPlaylist().playMode);
        // From the starting mode, one tap on the repeat indicator selects ONE_TRACK; later, a tap
        // from ALL_TRACKS turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);

        // The screen is destroyed and launched again, so the repeat-one icon can only come from
        // the saved preference.
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuSharesStopsAndRefreshes() throws Exception {
        start();
        row(1).performClick();
        run();
        // Row 1 is playing, so the share text names "Hello".
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Hello", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // The feed answers now, and its episode joins the list.
        bodies.put("/talks.xml", ("<rss><channel><title>Talks</title><item><title>First talk</title>"
                + "<enclosure url=\"http://files.example.invalid/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes("UTF-8"));
        // The item is clicked without run, so the expanded action view can be seen while the
        // refresh is still in progress.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        // Five rows: the four tracks of the default playlist plus the one episode from the feed,
        // which is the row at index 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("First talk", text(row(4).findViewById(R.id.row_title)));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndAFailedPageIsNotFetchedAgain() throws Exception {
        // The status page is a comma-separated line; the assertion below expects listeners 12,
        // peak 40, maximum 100, unique 9, bitrate 128 and the song title Night Song from it.
        bodies.put("/7.html", "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8"));
        start();
        // Row 3 is the Night radio stream.
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals("Night radio\n\nNight Song|(hidden)|(hidden)|(hidden)|(hidden)|The stream is online.\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbit/s|A live radio stream|", info());

        // The page now answers 404, so the second lookup fails and only a toast appears.
        bodies.remove("/7.html");
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals("toast Unable to get the track info.", info());
        // The third lookup makes no request and shows only the playlist's own fields.
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals("Night radio|(hidden)|(hidden)|(hidden)|(hidden)|(hidden)|A live radio stream|", info());
        // Two fetches: the one that succeeded and the one that failed; the third lookup never
        // reached the server.
        assertEquals(2, Collections.frequency(requests, "/7.html"));
    }

    @Test
    public void fileInfoShowsTagsFallsBackForAMissingAssetAndTellsWhenUnreadable() throws Exception {
        // Saves a four-track playlist in which gone.ogg has no asset behind it; the screen loads
        // this file instead of its default.
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(app);
        saved.path = "Audio571646/playlist_6";
        new Playlist.PlaylistLoader(saved.addTracks(new String[] {"chime.ogg", "hello.ogg", "gone.ogg", LECTURE},
                new String[] {"Chime", "Hello", "Gone", "Lecture"}, new String[] {"A chime", "A greeting", "Not here", "A lecture"},
                new String[] {"asset", "asset", "asset", "remote"}).build()).save(app, "Audio571646_playlist.json");
        try (AssetFileDescriptor chime = asset("chime.ogg"); AssetFileDescriptor hello = asset("hello.ogg")) {
            // ShadowMediaMetadataRetriever matches on a DataSource, so the key is built from the
            // asset's own descriptor, offset and length.
            DataSource tagged = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
            // Reading hello.ogg throws, and the dialog still opens with the playlist's title and
            // description rather than a toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(hello.getFileDescriptor(), hello.getStartOffset(), hello.getLength()),
                    new IllegalArgumentException("not audio"));
        }
        start();
        pick(0, R.string.audio_context_menu_track_info);
        // The artist, album and year come from the tags, and the genre and stream fields stay
        // hidden.
        assertEquals("Chime|The Bells|Chimes|2014|(hidden)|(hidden)|A chime|", info());
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals("Gone|(hidden)|(hidden)|(hidden)|(hidden)|(hidden)|Not here|", info());
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals("Hello|(hidden)|(hidden)|(hidden)|(hidden)|(hidden)|A greeting|", info());
    }

    @Test
    public void notificationSoundIsSetThroughSetRingtoneService() throws Exception {
        start();
        pick(0, R.string.audio_context_menu_notification_sound);
        // Picking the entry first asks for storage permission; Robolectric does not answer the
        // request, so the test grants it and delivers the result itself.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The new notification sound must hold exactly the bytes of the chime asset.
        assertArrayEquals(read(app.getAssets().open("Audio571646/chime.ogg")), read(app.getContentResolver().openInputStream(sound)));
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream source = in) {
            return source.readAllBytes();
        }
    }

    @Test
    public void downloadAndDeleteGoThroughTheCacheService() throws Exception {
        // The lecture is served as 3000 zero bytes.
        bodies.put("/audio/lecture.mp3", new byte[3000]);
        start();
        List<String> cacheEntries = Arrays.asList("Download and play", "Download", "Cancel download", "Delete download");
        // Only row 2, the remote lecture, carries the cache entries; the asset in row 0 and the
        // stream in row 3 do not.
        assertTrue(labels(2).containsAll(cacheEntries));
        assertFalse(labels(0).contains("Download"));
        assertFalse(labels(3).contains("Download"));
        pick(2, R.string.audio_context_menu_download);
        services.run(() -> cache().getItem(LECTURE).downloaded);
        File file = new File(cache().getFilePath(LECTURE));
        // The saved file holds exactly the 3000 bytes served.
        assertEquals(3000, file.length());

        // Coming back, the screen checks the cache against the files: a download stands while its
        // file is there.
        controller.pause().stop().restart().resume();
        run();
        assertTrue(cache().getItem(LECTURE).downloaded);
        pick(2, R.string.audio_context_menu_delete_download);
        // Deletion is asynchronous, so the test waits for the file to disappear before checking
        // the flag.
        services.run(() -> !file.exists());
        assertFalse(cache().getItem(LECTURE).downloaded);

        pick(2, R.string.audio_context_menu_download);
        services.run(() -> cache().getItem(LECTURE).downloaded);
        // The file is removed behind the cache's back, so after the screen comes back the download
        // no longer stands.
        assertTrue(file.delete());
        controller.pause().stop().restart().resume();
        run();
        assertFalse(cache().getItem(LECTURE).downloaded);
    }

    @Test
    public void autoPlayTrackLaunchPlaysThatTrack() throws Exception {
        // AutoPlayTrack 1 selects the second track, Hello.
        start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        run();
        assertTrue(audio().isPlaying());
        assertEquals("Hello", text(R.id.track_title));
    }

    @Test
    public void leavingBeforeTheServicesAnswerUnbindsThemAndComingBackBindsAgain() {
        // The services are never run here, so neither bind is answered before stop unbinds both
        // connections, one for AudioService and one for AudioCacheService.
        controller = Robolectric.buildActivity(Audio571646.class, new Intent(app, Audio571646.class)).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().resume();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARestoreWhileThePlaylistLoads() throws Exception {
        Bundle state = new Bundle();
        // Restores the screen as if it had been closed while fetching the info of the chime asset.
        state.putParcelable("GettingTrackInfo", new AudioItem("chime.ogg", "Chime", "A chime", AudioItem.TrackType.ASSET));
        controller = Robolectric.buildActivity(Audio571646.class, new Intent(Intent.ACTION_MAIN)).setup(state);
        screen = controller.get();
        // Android shows the saved progress dialog again before the playlist is back.
        screen.showDialog(3);
        run();
        // Once the playlist is loaded, the pending info request is answered from the saved item.
        assertEquals("Chime|(hidden)|(hidden)|(hidden)|(hidden)|(hidden)|A chime|", info());
    }
}
