/*
 * Runs one ManagedMediaPlayer at a time. openTrack releases the previous player, builds a new one,
 * and picks its source: an asset, a downloaded file from the registered cache map, or the network
 * URL. It then prepares asynchronously, and onPrepared starts the player with the audio focus.
 * Commands come in through onStartCommand and end either in a playlist index move followed by
 * openTrack, or in pause or stop on the open player. Every state change goes through
 * setPlaybackState, which mirrors it into the playlist and broadcasts it. A play that names an
 * unloaded playlist waits in pendingPlaylistId until the static hooks post that playlist to every
 * running instance.
 */
package com.mivorio.dev614087.app1011310;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist. Screens bind to it (action audio.action.START) to hand it their
 * playlist with setPlaylist and to read its state, and drive it with startService intents whose
 * actions come from the action getters. Every change is sent as a local broadcast with category
 * DEFAULT: broadcast.STATE_CHANGED {extra.STATE, a PlaybackState name; extra.PLAYER_TYPE},
 * NOW_PLAYING_TEXT_CHANGED {NOW_PLAYING_TEXT}, POSITION_CHANGED {SEEK_POSITION, ms},
 * TRACK_CHANGED and ERROR {ERROR_MESSAGE}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { NO_FOCUS, FOCUSED }

    private static final String PREFIX = "com.mivorio.dev614087.app1011310.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The services running now, which the static playlist hooks reach; main thread only. */
    private static final List<AudioService> runningServices = new ArrayList<>();

    /**
     * Where the next track starts, in ms. With keep-position on, a pause, seek or stop keeps the
     * track's position here.
     */
    public int resumePosition = 0;

    /**
     * Changed only through setPlaybackState, so the playlist copy and the broadcast never fall
     * behind it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    ManagedMediaPlayer mediaPlayer;
    AudioFocusHelper audioFocusHelper;
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;

    /**
     * Off by default; when on, onProgressChanged copies pause, seek and stop positions into
     * resumePosition.
     */
    private boolean keepPosition = false;
    private Playlist playlist;
    private AudioItem currentItem;
    /** True when the open track is read from the network, false for an asset or a downloaded file. */
    private boolean streaming;
    /**
     * Taken from bind and play intents and echoed in every STATE_CHANGED broadcast; when an intent
     * lacks the extra, the old value is kept.
     */
    private int playerType = 0;
    /**
     * Kept so updateNotification can rebuild the notification with the latest text whenever it is
     * called.
     */
    private String notificationText = "";
    private AudioFocusRequest gainRequest;
    private LocalBroadcastManager broadcaster;
    /** The playlist a play waits for, with the track to play once a manager hands it over. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;

    public AudioService() {
    }

    /** A playlist manager loaded a playlist: a play that waits for it starts now. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * A playlist manager expanded a playlist and passes the expanded one. A play that waits for it
     * starts on it, as after a load. A track that plays goes on playing; the screen hands the
     * expanded playlist over with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /** The managers call from their worker thread; the services live on the main thread. */
    private static void deliver(final Playlist playlist) {
        // Posting moves the call onto the main thread, where runningServices and every service
        // field are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy, so a service that is added or removed while playlistArrived
                // runs does not break the loop.
                for (AudioService service : new ArrayList<>(runningServices)) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    private void playlistArrived(Playlist arrived) {
        // Ignores playlists with another id and arrivals when nothing waits; the id is cleared
        // before playing, so a second delivery of the same playlist does not restart the track.
        if (arrived != null && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
            pendingPlaylistId = null;
            playlist = arrived;
            // playTrack does nothing when the saved index is not valid in the arrived playlist.
            playTrack(pendingIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        // Registration is what makes the service reachable by onPlaylistLoaded and
        // onPlaylistExpanded.
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a posted delivery from reaching a service that is being torn
        // down.
        runningServices.remove(this);
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding can set the player type before any play intent arrives.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Moves to the next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Moves to the previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** Request codes of the notification's pause and stop intents. */
    int getPauseRequestCode() {
        return 3;
    }

    int getStopRequestCode() {
        return 4;
    }

    // Playback commands

    /**
     * Plays extra.TRACK_INDEX (default: the current track) of the playlist. The current track
     * goes on where it is when it is paused or playing. A play naming a playlist id the service
     * does not hold sends extra.PLAYLIST_LOAD_INTENT and waits for the manager to hand the
     * playlist to onPlaylistLoaded.
     */
    void startPlayback(Intent intent) {
        // A newer play replaces one that waits for a playlist.
        pendingPlaylistId = null;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Without TRACK_INDEX the current index is used; example: with current index 2 and no
        // extra, index 2 replays or resumes, and with no playlist it is 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Loading is needed only when an id is given and the service holds no playlist or one with
        // a different id.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the play is dropped at the return below and nothing starts.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    // The manager runs the load, and its result comes back later through
                    // onPlaylistLoaded on the main thread.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, so a later delivery of that playlist
                    // does not start playback.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Resumes only when the requested index is the current one, a player is open, and its item
        // still matches the playlist's item there; otherwise the track is opened anew.
        if (playlist != null && playlist.isValidIndex(index) && playlist.isCurrentIndex(index) && hasTrack()
                && currentItem.isSameTrack(playlist.getItem(index))) {
            // A track still preparing starts by itself.
            if (mediaPlayer.canPerform(ManagedMediaPlayer.Operation.START)) {
                startMediaPlayer();
                // State and notification change only when coming from Paused; a play on a track
                // that is already playing just calls start again.
                if (playbackState != PlaybackState.Playing) {
                    setPlaybackState(PlaybackState.Playing);
                    setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                }
            }
            return;
        }
        // Any other index, a replaced playlist, or no open track leads to a fresh open.
        playTrack(index);
    }

    private void playTrack(int index) {
        // Setting the current index before opening keeps playlist.getCurrentItem equal to the
        // opened item, which onTrackEnded relies on.
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            openTrack(playlist.getItem(index));
        }
    }

    /** Plays the intent's data URL (a web URL or a file path), titled extra.TITLE, outside the playlist. */
    void playUrl(Intent intent) {
        if (intent.getDataString() != null) {
            // Marked REMOTE, so openTrack looks for a downloaded copy by URL; since the item is
            // not the playlist's current one, onTrackEnded stops instead of advancing.
            openTrack(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE), null, AudioItem.TrackType.REMOTE));
        }
    }

    /**
     * Pauses a playing track. abandonFocus gives the audio focus back; a pause for a lost focus
     * passes false, the focus being gone already.
     */
    void pause(boolean abandonFocus) {
        // Only a Playing state with a player that allows PAUSE is paused; Preparing, Paused and
        // Stopped are left as they are.
        if (playbackState == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.canPerform(ManagedMediaPlayer.Operation.PAUSE)) {
            mediaPlayer.pause();
            // The position is read after the pause, so with keep-position on, the next start
            // resumes at the exact pause point.
            onProgressChanged(getTrackTitle(), getCurrentPosition());
            if (abandonFocus) {
                abandonAudioFocus();
            }
            // The state is set before onPlaybackPaused, so updateNotification builds the
            // notification as not ongoing.
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void stop() {
        if (hasTrack()) {
            // The position must be read before releasePlayer, because getCurrentPosition returns
            // -1 once no player exists.
            onProgressChanged(getTrackTitle(), getCurrentPosition());
        }
        releasePlayer();
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // onDestroy later repeats the release and the abandon; by then both find nothing left to
        // do.
        stopSelf();
    }

    /** The next track in the playlist's play order; at the end (repeat off) nothing changes. */
    void skip() {
        // next with MANUAL returns false at the end of the order, and then the open track is left
        // as it is.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            openTrack(playlist.getCurrentItem());
        }
    }

    /** The previous track; at the start (repeat off) nothing changes. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            openTrack(playlist.getCurrentItem());
        }
    }

    public void seekTo(int position) {
        // Without a player, or in a state that forbids seeking, the seek is ignored and nothing is
        // broadcast.
        if (mediaPlayer != null && mediaPlayer.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            onProgressChanged(getTrackTitle(), position);
            // Screens receive the target position in ms, not the position the player reaches after
            // the seek.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    // The player

    private void openTrack(AudioItem item) {
        // The old player is released before the new item is set, so no callback of the old player
        // follows the switch.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new ManagedMediaPlayer();
        // Preparing, the track change and the new text are broadcast before the source is set, so
        // screens show the track even if opening then fails.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(getTrackTitle());
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Attributes and listeners must be set before setDataSource and prepareAsync for the
        // player to use them.
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                onTrackEnded();
                // A hook that opened no next track and did not stop leaves the ended track open.
                if (mediaPlayer == player) {
                    stop();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Reset before the source choice, so an asset track reports false.
        streaming = false;
        try {
            if (item.isAsset()) {
                // An asset track is a file in the playlist's asset folder.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String file = getCachedFile(item.url);
                streaming = file == null;
                // Example: a REMOTE item with a downloaded copy plays from that file and streaming
                // stays false; with no copy, it plays from item.url and streaming becomes true.
                mediaPlayer.setDataSource(streaming ? item.url : file);
            }
            // Preparation runs in the background, and onPrepared on this service continues once it
            // completes.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The downloaded file of the URL in the cache the screens select, or null when it is not there. */
    private static String getCachedFile(String url) {
        // Reads the map AudioCacheService has registered under this name; with none registered,
        // every URL streams.
        AudioCacheMap cache = AudioCacheService.getRegisteredMap("audio_cache.dat");
        String path = cache != null && cache.isCached(url) ? cache.getFilePath(url) : "";
        // A path recorded in the map counts only if the file still exists on disk, so a deleted
        // download falls back to streaming.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    /** The track cannot be played: playback stops and ERROR names the track. */
    private void fail() {
        // Uses currentItem, which releasePlayer leaves set, so the error can name the failed
        // track.
        String title = getTrackTitle();
        releasePlayer();
        abandonAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, title)));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field is how hasTrack, canPerform guards and the completion check see
            // that no player is open.
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state turns to Playing before start, so the STATE_CHANGED broadcast and the ongoing
        // notification come first.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    /** Starts the player with the audio focus, at resumePosition when one is set. */
    void startMediaPlayer() {
        // The resume position is used once and then cleared; example: 30000 seeks to 30 s, and the
        // next track starts at 0.
        if (resumePosition > 0 && mediaPlayer.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        // start is called whether or not the focus is granted; audioFocus only records whether it
        // was.
        requestAudioFocus();
        mediaPlayer.start();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the playlist, so anything reading playlist.playerState sees the same
            // state the broadcasts report.
            playlist.playerState = state;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers register filters with that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // Hooks a subclass may replace

    /** A finished track moves on as the playlist's repeat mode says; at the end playback stops. */
    protected void onTrackEnded() {
        // Advances only if the ended track is still the playlist's current item; a track opened by
        // playUrl, or a playlist replaced in the meantime, leads to stop.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem()) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            openTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** The notification shows the new track while it prepares. */
    protected void onSourceChanged(String name) {
        setNotificationText(name);
    }

    protected void onPlaybackPaused() {
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    /** Takes the playing notification away. */
    protected void onPlaybackStopped() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /** With keep-position on, the position is kept as the next start. */
    protected void onProgressChanged(String name, long position) {
        if (keepPosition && position > 0) {
            // Positions of 0 or -1 (no player) are skipped, so an earlier saved position survives
            // them; example: a stop after release keeps the previous value.
            resumePosition = (int) position;
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
        updateNotification();
    }

    /** Shows the playing notification, with pause and stop, and keeps the service in the foreground. */
    protected void updateNotification() {
        // Creating a channel with an existing id changes nothing, so calling this on every update
        // is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Each action has its own request code, so the two PendingIntents stay separate.
        PendingIntent pauseIntent = PendingIntent.getService(this, getPauseRequestCode(),
                new Intent(getPauseAction(), null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, getStopRequestCode(),
                new Intent(getStopAction(), null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
        // startForeground with the same id replaces the shown notification and keeps the service
        // in the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), pauseIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), stopIntent)
                .build());
    }

    // Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** API 26 and up. Built once, so abandonAudioFocus passes the request that was granted. */
    AudioFocusRequest createFocusRequest() {
        if (gainRequest == null) {
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return gainRequest;
    }

    void requestAudioFocus() {
        // Requests are skipped while focus is held; API 26 and up reuse the single gainRequest,
        // and older versions ask on STREAM_MUSIC.
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(createFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // NO_FOCUS is recorded only when the abandon succeeds; otherwise the state stays FOCUSED.
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(createFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    // What the screens read and set

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With keep-position on, a pause, seek or stop keeps the track's position in resumePosition. */
    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    /** The position in ms, or -1 when the player cannot tell. */
    public int getCurrentPosition() {
        // Also -1 when no player exists, as after stop or fail.
        return mediaPlayer != null && mediaPlayer.canPerform(ManagedMediaPlayer.Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 while it is unknown. */
    public int getDuration() {
        return mediaPlayer != null && mediaPlayer.canPerform(ManagedMediaPlayer.Operation.GET_DURATION) ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the player reads the open track from the network. */
    public boolean isStreaming() {
        // streaming keeps its value after release, so it is combined with hasTrack.
        return hasTrack() && streaming;
    }

    /** True while a track is open in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        // releasePlayer leaves currentItem set, so both must be checked; getCurrentItem still
        // returns the last track after a stop.
        return mediaPlayer != null && currentItem != null;
    }

    /** The title of the open track, or "" when there is none. */
    public String getNowPlayingText() {
        return hasTrack() ? getTrackTitle() : "";
    }

    /** The track last opened, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its URL when it has none. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: a title of "" with url "a.mp3" gives "a.mp3"; a null title gives the URL as
        // well.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }
}
