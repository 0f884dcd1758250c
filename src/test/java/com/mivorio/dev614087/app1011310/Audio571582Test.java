/*
 * Each test starts the screen through start, which builds the activity and runs its services
 * through AppServices. The test then acts through small helpers for rows, clicks, menu entries and
 * dialogs, and checks the views, the player service, the stored preferences and the local server's
 * request counts. setUp registers the asset tracks with the media player shadow and starts a
 * server whose answers come from pages. tearDown stops the screen before destroying the services
 * and closing the server, and it clears the static current playlist so the next test loads afresh.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio571582 screen with its real services (AppServices): playback, the options menu, the
 * track context menu with track info, sound setting and the download cache. Its tracks name hosts
 * under example.invalid; a proxy selector sends them to a server on 127.0.0.1. The two asset
 * tracks last a minute and take 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571582Test {
    private static final String P = "com.mivorio.dev614087.app1011310.";
    private static final String INTERVIEW = "http://files.example.invalid/audio/interview.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the server answers per path: a status, then the body; counted per request. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Requests per path; a path never asked for has no entry, so get on it gives null.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private LocalServer server;
    private AppServices services;
    private ActivityController<Audio571582> controller;
    private Audio571582 screen;

    @Before
    public void setUp() throws IOException {
        // Shared storage counts as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 60000 ms is what the screen shows as 1:00 for a track's total time.
        AppServices.playable(60000, "Audio571582", "chime.ogg", "hello.ogg");
        server = new LocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            // Paths with no page answer 404 with an empty body.
            String page = pages.getOrDefault(path, "404 ");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // A page is a three-digit status, one space and then the body: 200 ID3 interview audio
            // gives status 200 and the body ID3 interview audio.
            LocalServer.reply(exchange, Integer.parseInt(page.substring(0, 3)), page.substring(4).getBytes("UTF-8"));
        }).proxy();
    }

    @After
    public void tearDown() {
        // The screen goes first, so the work its stop posts runs while the services are still
        // there.
        stopScreen();
        services.destroy();
        server.close();
        // The current playlist is static and would otherwise carry over into the next test.
        Audio571582_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen as the launcher does, its services running, and lets its list load. */
    private void start(Intent intent) {
        // There is one AppServices per test, so a screen started again finds the same running
        // service instances with their state.
        if (services == null) {
            services = new AppServices();
        }
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Audio571582.class, intent.setClass(app, Audio571582.class)).setup();
        screen = controller.get();
        // Lets the binds connect and the playlist load before the test acts.
        services.run();
    }

    private void stopScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            // Runs the work posted while the screen went down.
            services.run();
        }
    }

    /** The user leaves the screen and comes back to it. */
    private void comeBack() {
        controller.pause().stop();
        // The work started by the stop finishes before the screen returns, as when the user stays
        // away a while.
        services.run();
        controller.restart().resume();
        services.run();
    }

    private void idle(long millis) {
        services.run();
        // Advances the main clock so that messages delayed by up to millis run; the runs around it
        // drain the work those messages start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.run();
    }

    private AudioService player() {
        return services.get(AudioService.class);
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and then idling lets layout create the holder; without that,
        // findViewHolderForAdapterPosition could give null for an offscreen row.
        list.scrollToPosition(index);
        idle(20);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // 200 ms covers the 100 ms prepare time of an asset track.
        idle(200);
    }

    /** The entry of the row's long-press menu with the label, or null. */
    private MenuItem entry(int index, int label) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu as a long press would, through the adapter's context-menu listener.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, which is how entry can report a missing
            // entry as null.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(label))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int index, int label) {
        // Calls the screen's handler with the entry, as choosing it from the menu does.
        screen.onContextItemSelected(entry(index, label));
        services.run();
    }

    /** The track info dialog (dialog 2) on show. */
    private static Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed or never-shown dialog fails here rather than in a later text check.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as an empty string, so one assertion can check texts and absent
        // sections together.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private SharedPreferences modes() {
        // The preferences where the screen stores PLAYLIST_MODE and REPEAT_MODE.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    private static int icon(ImageView view) {
        // The drawable resource id the image was created from, so icons are compared by resource.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream after reading it whole.
        try (InputStream source = in) {
            return source.readAllBytes();
        }
    }

    @Test
    public void tappingARowPlaysIt() {
        start(new Intent());
        assertEquals("No track", text(R.id.track_title));
        // Row 1 is the Hello track; the 200 ms idle lets its 100 ms prepare finish.
        row(1).performClick();
        idle(200);
        assertTrue(player().isPlaying());
        assertEquals("Hello", player().getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Hello", text(R.id.track_title));
        // The 60000 ms duration from setUp, as formatted by the screen.
        assertEquals("1:00", text(R.id.time_total));
        // One more second of playback shows as 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void transportBarPausesSkipsAndSeeks() {
        start(new Intent());
        row(0).performClick();
        idle(200);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // next moves from Chime to Hello and plays it, even though playback was paused.
        click(R.id.next);
        assertTrue(player().isPlaying());
        assertEquals("Hello", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The seek bar's listener is called as a user drag would call it, with fromUser true, at
        // 30000 ms, which shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(0);
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeTheIconToastAndPersist() {
        start(new Intent());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Only the colour filter shows the shuffle state, so the off filter is kept to compare
        // against.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap moves the repeat mode one step through ONE_TRACK, ALL_TRACKS and OFF and then
        // wraps round, so four taps end on ONE_TRACK again.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_one_black_24dp};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(repeat));
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
        }
        // The next start shows the stored mode.
        stopScreen();
        start(new Intent());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen.findViewById(R.id.indicator_repeat)));
        // The player service, kept across the restart, is in that mode too.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    }

    @Test
    public void menuSetsShuffleAndRepeatAndStops() {
        start(new Intent());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen.findViewById(R.id.indicator_repeat)));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so that the check marks reflect the modes chosen above.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // A track is playing before the stop entry is used.
        row(0).performClick();
        idle(200);
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(0);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void refreshExpandsThroughTheManagerWithTheSpinner() {
        start(new Intent());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Four tracks before the refresh: the two assets, the remote interview and the live
        // stream.
        assertEquals(4, list.getAdapter().getItemCount());
        // The feed holds one item, so expanding it adds exactly one row.
        pages.put("/podcast.xml", "200 <rss><channel><title>Talks</title><item><title>Episode one</title>"
                + "<enclosure url=\"http://files.example.invalid/1.mp3\"/></item></channel></rss>");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its spinner action view while the expansion is in flight, and
        // services.run lets the expansion end.
        assertTrue(refresh.isActionViewExpanded());
        services.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, list.getAdapter().getItemCount());
        // The new item is appended after the four existing rows.
        assertEquals("Episode one", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        start(new Intent());
        row(1).performClick();
        idle(200);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text names the current track, Hello.
        assertEquals("Listening to Hello", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamsShoutcastValues() {
        // The seven values land in ShoutcastInfo.parse's order: 12 current, 1 status, 40 peak, 100
        // max, 9 unique, 128 kbit/s, then the song title.
        pages.put("/7.html", "200 <html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        start(new Intent());
        // Row 3 is the live stream, whose track info fetches the status page.
        choose(3, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        // For a stream, the title line carries the current song below the track title.
        assertEquals("Live radio\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsAnAssetTracksArtistAlbumAndYear() throws IOException {
        // The tags are registered under the same asset@offset key that playable set up, so the
        // retriever finds them for the chime asset.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio571582/chime.ogg")) {
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        }
        start(new Intent());
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("The Bells / Chimes / 2014 / ", text(info, R.id.artist_text) + " / " + text(info, R.id.album_text) + " / "
                + text(info, R.id.year_text) + " / " + text(info, R.id.shoutcast_text));
        assertEquals("A one-second chime", text(info, R.id.description_text));
        // No genre tag was added, so the genre heading is hidden and reads as empty.
        assertEquals("", text(info, R.id.genre_heading));
    }

    @Test
    public void statusPageThatFailsGivesTheErrorToastAndIsNotFetchedAgain() {
        // No /7.html page is set, so the server answers 404 and the task reports a fetch error.
        start(new Intent());
        choose(3, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(1, requests.get("/7.html").get());
        // The request has ended: the screen, recreated, is not getting track info.
        controller.recreate();
        // A null pendingTrack after the recreate shows that the finished request left nothing to
        // resume.
        screen = controller.get();
        services.run();
        assertNull(screen.pendingTrack);

        choose(3, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        // The count is still 1: asking again after the failure made no second request.
        assertEquals(1, requests.get("/7.html").get());
    }

    @Test
    public void notificationSoundIsSetThroughThePermissionFlow() throws IOException {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Write-settings access starts refused, so choosing a sound asks the user first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(new Intent());
        choose(0, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To set the sound, allow this app to change system settings.", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button opens the system settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it, then the storage permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access now allowed leads on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs SetRingtoneService, which copies the asset and makes it the notification default.
        services.run();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The new default sound's bytes equal the chime asset's bytes.
        assertArrayEquals(read(app.getAssets().open("Audio571582/chime.ogg")), read(app.getContentResolver().openInputStream(sound)));

        // A live stream cannot be set.
        choose(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // No alarm default was ever set, so it stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadAndDeleteOfARemoteTrackReachTheCache() throws IOException {
        pages.put("/audio/interview.mp3", "200 ID3 interview audio");
        start(new Intent());
        // The asset row 0 and the stream row 3 offer no download entry.
        assertNull(entry(0, R.string.audio_context_menu_download));
        assertNull(entry(3, R.string.audio_context_menu_download));
        AudioCacheService cache = services.get(AudioCacheService.class);
        choose(2, R.string.audio_context_menu_download);
        // choose runs the services, so the download has finished by this point.
        assertTrue(cache.isCached(INTERVIEW));
        File file = new File(cache.getFilePath(INTERVIEW));
        // The cached file holds the server's body byte for byte.
        assertEquals("ID3 interview audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // Back on the screen, its check of the cache against the disk keeps the download...
        comeBack();
        assertTrue(cache.isCached(INTERVIEW));

        choose(2, R.string.audio_context_menu_delete_download);
        assertFalse(cache.isCached(INTERVIEW));
        // Deleting removes both the mark and the file.
        assertFalse(file.exists());

        // ...and unmarks one whose file is gone.
        cache.setPinned(INTERVIEW, true);
        // setPinned just before marks the track while its file stays deleted, so this check must
        // unmark it.
        comeBack();
        assertFalse(cache.isCached(INTERVIEW));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra names the row index to play on start, and 1 is Hello.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        idle(200);
        assertTrue(player().isPlaying());
        assertEquals("Hello", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void leavingBeforeTheServicesAnswerUnbindsThemAndComingBackBindsAgain() {
        services = new AppServices();
        // The services are never run, so neither bind is answered before stop unbinds both.
        controller = Robolectric.buildActivity(Audio571582.class, new Intent(app, Audio571582.class)).create().start().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().resume();
        // restart binds both services again.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARestoreWhileThePlaylistLoads() {
        services = new AppServices();
        Bundle state = new Bundle();
        // The saved state says an asset's track info was being fetched when the screen went away.
        state.putParcelable("GettingTrackInfo", new AudioItem("chime.ogg", "Chime", "A one-second chime", AudioItem.TrackType.ASSET));
        // setup(state) passes the bundle to create and to restoreInstanceState.
        controller = Robolectric.buildActivity(Audio571582.class, new Intent(app, Audio571582.class)).setup(state);
        screen = controller.get();
        // Android shows the saved progress dialog again before the playlist is back.
        screen.showDialog(3);
        services.run();
        Dialog info = trackInfo();
        // Once the services run, the dialog shows the restored item's title and description.
        assertEquals("Chime / A one-second chime", text(info, R.id.title_text) + " / " + text(info, R.id.description_text));
    }
}
