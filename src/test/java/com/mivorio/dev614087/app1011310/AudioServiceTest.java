/*
 * Tests drive a real AudioService or SoundboardService through a Robolectric ServiceController.
 * bind() creates and binds one and installs the test's playlist, send() delivers action intents as
 * start commands, and the main looper is advanced by hand so that preparation and track ends
 * happen at chosen virtual times. Every local broadcast is recorded in events, and events() drains
 * that list so each assertion sees only what happened since the previous one. Each bound
 * controller is kept so tearDown can destroy it.
 */
package com.mivorio.dev614087.app1011310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService and SoundboardService as the screens drive them: bound for the playlist and the
 * state, started with the action intents, heard through the local broadcasts. The two sample
 * assets last 1000 ms and take 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of every action, extra and broadcast name the services use.
     */
    private static final String P = "com.mivorio.dev614087.app1011310.";
    private static final String SOUNDBOARD = P + "soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast action without its prefix, plus the value of a known extra if
     * one is present, e.g. "STATE_CHANGED Playing".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * send() always targets the last entry, so a test works with the service it bound most
     * recently.
     */
    private final List<ServiceController<? extends AudioService>> controllers = new ArrayList<>();
    private Playlist playlist;
    /**
     * Incremented on every send so each startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        AppServices.playable(1000, "Audio571582", "chime.ogg", "hello.ogg");
        // Built before any bind; a test that needs other tracks replaces it before calling bind().
        playlist = playlist("Audio571582/playlist_0", "chime.ogg", "hello.ogg");
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the service sends is ignored.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent that carries the default category matches only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value = "";
                // The last key present wins. An ERROR carrying ERROR_MESSAGE "Unable to play
                // Missing" is recorded as "ERROR Unable to play Missing", and a TRACK_CHANGED
                // carrying none of these keys stays bare.
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + key)) {
                        value = " " + intent.getExtras().get(P + "extra." + key);
                    }
                }
                events.add(intent.getAction().substring((P + "broadcast.").length()) + value);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Destroys every service a test created, not only the last one.
        for (ServiceController<? extends AudioService> controller : controllers) {
            controller.destroy();
        }
    }

    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Capitalises the file name up to its first dot, so "chime.ogg" becomes "Chime". Each
            // file name needs a dot, or indexOf returns -1 and substring throws.
            titles[i] = files[i].substring(0, 1).toUpperCase() + files[i].substring(1, files[i].indexOf('.'));
            types[i] = "asset";
        }
        // Every track is typed "asset", and the third array is left all null.
        return new Playlist.PlaylistBuilder(id, "Samples").addTracks(files, titles, new String[files.length], types).build();
    }

    /** Binds as a screen does, then hands the service the screen's playlist. */
    private <T extends AudioService> T bind(Class<T> type) {
        // The same intent serves both to create the service and to bind it.
        Intent start = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
        ServiceController<T> controller = Robolectric.buildService(type, start).create();
        controllers.add(controller);
        // The binder exposes the service through serviceRef; it is cast to the requested type so
        // SoundboardService tests get their subclass.
        T service = type.cast(((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get());
        service.setPlaylist(playlist);
        // Starts from resumePosition 0 with keepPosition off, so the positions asserted below
        // count from zero.
        service.resumePosition = 0;
        service.setKeepPosition(false);
        return service;
    }

    private void send(AudioService service, Intent intent) {
        // The service argument is not used here; the intent goes to the newest controller. idle(0)
        // then runs queued main-looper work, so broadcasts caused by the command are recorded
        // before send returns.
        controllers.get(controllers.size() - 1).withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void send(AudioService service, String action) {
        send(service, new Intent(action, null, app, service.getClass()));
    }

    private void play(AudioService service, String action, int index) {
        send(service, new Intent(action, null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private static void idle(long millis) {
        // Moves Robolectric's virtual clock forward and runs every main-looper task that becomes
        // due, such as the end of a 100 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The events since the last call. */
    private List<String> events() {
        // Copies before clearing so the caller keeps the list while recording goes on.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        AudioService service = bind(AudioService.class);
        // Preparing, the track change and the text are broadcast during the command itself;
        // Playing arrives only once the 100 ms preparation has elapsed.
        play(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime"), events());
        idle(100);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Chime (Playing)", NotificationCompat.getExtras(shadowOf(service).getLastForegroundNotification())
                .getCharSequence(NotificationCompat.EXTRA_TEXT).toString());

        // After 300 ms of playing the pause freezes the position at 300, and the following 300 ms
        // idle leaves it there.
        idle(300);
        send(service, service.getPauseAction());
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        idle(300);
        assertEquals(300, service.getCurrentPosition());
        // Play on the paused track goes on where it stopped; it does not prepare it again.
        play(service, service.getPlayAction(), 0);
        idle(100);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        // 300 from before the pause plus 100 ms of playing after the resume gives 400.
        assertEquals(400, service.getCurrentPosition());

        // Called on the service directly rather than by intent; idle(0) delivers the resulting
        // POSITION_CHANGED.
        service.seekTo(800);
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 800"), events());
        assertEquals(800, service.getCurrentPosition());

        send(service, service.getStopAction());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        // Stop releases the track: hasTrack is false, the duration reads -1 and the foreground
        // notification is gone.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void skipAndRewindFollowTheRepeatModeAndAFinishedTrackMovesOn() {
        AudioService service = bind(AudioService.class);
        play(service, service.getPlayAction(), 0);
        idle(100);
        // Repeat off: nothing before the first track or after the last.
        send(service, service.getRewindAction());
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getSkipAction());
        send(service, service.getSkipAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Hello", service.getNowPlayingText());
        // Drops the events of those moves so only the end of the last track is checked.
        events();
        // The last track ends: playback stops.
        idle(1100);
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "STATE_CHANGED Stopped"), events());

        // All tracks: skip and rewind wrap around.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, service.getPlayAction(), 0);
        // With ALL_TRACKS, rewind from index 0 wraps to 1 and a skip from 1 wraps back to 0.
        send(service, service.getRewindAction());
        assertEquals(1, playlist.getCurrentIndex());
        send(service, service.getSkipAction());
        assertEquals(0, playlist.getCurrentIndex());

        // One track: a finished track plays again, a skip still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // Lets track 0, selected by the last skip, finish preparing before its 1000 ms run is
        // timed.
        idle(100);
        events();
        idle(1000);
        // At the end of the track the same index is prepared again rather than the next one.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime"), events());
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getSkipAction());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() {
        playlist = playlist("Audio571582/playlist_0", "missing.ogg");
        AudioService service = bind(AudioService.class);
        play(service, service.getPlayAction(), 0);
        // The open fails during the command itself, so Stopped and the error follow the preparing
        // events without any idling.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Missing",
                "STATE_CHANGED Stopped", "ERROR Unable to play Missing"), events());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aPlayOfAnUnknownPlaylistLoadsItAndPlaysOnceTheManagerHandsItOver() throws InterruptedException {
        AudioService service = bind(AudioService.class);
        Intent load = Audio571582_PlaylistManager.createLoadIntent(app, "Audio571582_playlist.json");
        // The PLAY names a playlist the service does not hold and carries a PendingIntent to load
        // it.
        send(service, new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio571582/saved")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service fires the load intent instead of playing, and nothing is broadcast yet.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(events().isEmpty());

        // The manager hands over the loaded playlist from its worker thread.
        Playlist saved = playlist("Audio571582/saved", "chime.ogg", "hello.ogg");
        // onPlaylistLoaded is static and called off the main thread; join makes sure it has
        // returned before the looper is idled.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(saved));
        manager.start();
        manager.join();
        // The service reacts only once the main looper runs, and 100 ms also covers preparation of
        // the chosen track.
        idle(100);
        assertSame(saved, service.getPlaylist());
        // The TRACK_INDEX of 1 from the original PLAY is applied to the delivered playlist.
        assertEquals(1, saved.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Hello",
                "STATE_CHANGED Playing"), events());
    }

    @Test
    public void aLostAudioFocusPauses() {
        AudioService service = bind(AudioService.class);
        play(service, service.getPlayAction(), 0);
        idle(100);
        ShadowAudioManager.AudioFocusRequest request = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.audioFocusRequest.getFocusGain());
        // Calls the registered focus listener directly with a transient loss, which is enough to
        // pause.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
    }

    @Test
    public void aSoundboardSoundThatEndsStopsAndGivesTheFocusBack() {
        SoundboardService service = bind(SoundboardService.class);
        play(service, SOUNDBOARD + "PLAY", 0);
        idle(100);
        events();
        // Unlike AudioService, a finished sound moves to no next track and only reports Stopped.
        idle(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertFalse(service.hasTrack());
        // assertSame holds only if createFocusRequest returns the same request object each time it
        // is called.
        assertSame(service.createFocusRequest(), shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardActionsAndHeadphonesUnplugged() {
        SoundboardService service = bind(SoundboardService.class);
        play(service, SOUNDBOARD + "PLAY", 0);
        idle(400);
        assertTrue(service.isPlaying());
        // The focus asked for is lasting focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // Playing the sound that plays starts it again.
        play(service, SOUNDBOARD + "PLAY", 0);
        assertEquals(0, service.getCurrentPosition());

        send(service, SOUNDBOARD + "PAUSE");
        assertTrue(service.isPaused());
        // Sent while paused, PAUSE_IF_PLAYING changes nothing; PLAY_IF_PAUSED then resumes, and
        // the second PAUSE_IF_PLAYING pauses again.
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING");
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send(service, SOUNDBOARD + "SKIP");
        assertEquals("Hello", service.getNowPlayingText());
        send(service, SOUNDBOARD + "REWIND");
        assertEquals("Chime", service.getNowPlayingText());

        // A URL (here a cached file) plays outside the playlist.
        String file = app.getFilesDir() + "/cached.ogg";
        // Registers 2000 ms of duration and 100 ms of preparation for the file, so the URL can
        // play even though the file is never written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 100));
        send(service, new Intent(SOUNDBOARD + "URL", Uri.parse(file), app, SoundboardService.class)
                .putExtra(P + "extra.TITLE", "Cached"));
        idle(100);
        assertEquals("Cached", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlaying());

        // A global broadcast, not a local one; idle(0) delivers it to the service's receiver.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());

        send(service, SOUNDBOARD + "STOP");
        assertTrue(service.isStopped());
    }
}
