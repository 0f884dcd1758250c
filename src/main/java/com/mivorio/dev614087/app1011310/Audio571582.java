/*
 * Shows an audio playlist in a RecyclerView above a playback bar, and drives playback through a
 * bound AudioService and download state through a bound AudioCacheService. Each onStart binds both
 * services and registers three local broadcast receivers, and each onStop saves, unbinds and
 * unregisters them, so service fields are only reliable between those two calls. The list is
 * either built straight from resource arrays or, when expandable, loaded or expanded by
 * Audio571582_PlaylistManager, whose result broadcasts swap in a new Playlist, pass it to the
 * service and refresh the adapter. Track context actions carry the track index in the item id and
 * the action in the group id. Setting a track as a system sound passes pendingSoundType and
 * pendingItemIndex through a settings screen, permission dialogs and their results. Track details
 * are fetched while progress dialog 3 shows and then appear in dialog 2, whose text fields survive
 * recreation through the saved state.
 */
package com.mivorio.dev614087.app1011310;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own track click and track
 * menu listener, so the adapter built in refreshList gets this object for all three roles.
 */
public class Audio571582 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean activityDestroyed = true;
    /**
     * One helper is shared by every instance of this activity; isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Toolbar swatch background colour, set only when onToolbarSwatchReady receives something
     * other than -1.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, even when no title view was found. It is saved as
     * "StatusText", and updatePlaybackUi compares it with the no_track string to decide whether
     * the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. onStop unbinds
     * without clearing it, so most uses check it for null and many also check isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService, so a failed bind is tried again on the next onStart;
     * onServiceConnected sets it true once the connection arrives.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task starts on each cache service connection, and onStop cancels it and drops the
     * reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Root of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows, read back with
     * a default of 0, and set to 0 when new shoutcast info arrives.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings hold the text of dialog 2. fillTrackInfo sets them, every one
     * is saved in onSaveInstanceState, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null from the context menu choice until the
     * fetch ends or is cancelled. It is saved as "GettingTrackInfo", and a restored value makes
     * onCreate treat track info as showing.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch for pendingTrack. onDestroy cancels it, and so does cancelling dialog 3.
     */
    InfoTask pendingTask;
    /**
     * Stream URL for which no shoutcast query is made again. Being volatile, a write from a worker
     * thread is visible to the UI thread. It is saved under "LastBad7Html".
     */
    volatile String badUrl;
    /**
     * Set from Playlist.isExpandable on the track resource arrays. When true, the list comes from
     * Audio571582_PlaylistManager, is saved in onStop and may be reloaded in onRestart; when
     * false, onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the list and the service exist. onServiceConnected and
     * refreshList clear it after use, and onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction is true and the options menu exists.
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu item existed, so that
     * onCreateOptionsMenu can start the animation later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing. Both the OK button and cancelling the dialog clear
     * it, and it is saved so the dialog can be restored after recreation.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppInfo.getNameIndex. The index picks the app name used in share text
     * when no track text exists.
     */
    int shareAppIndex = -1;
    /**
     * This field and the next hold -1 when no sound request is pending. Otherwise they carry the
     * menu group (1 ringtone, 2 notification, 3 alarm) and the track index across the settings
     * screen, the rationale dialog and the permission result; every end of that flow resets both
     * to -1.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and then reused, so a new message replaces the text of the
     * one already showing.
     */
    private Toast toast = null;
    /**
     * Both tint colours are overwritten by applyColors from onCreate and from
     * onToolbarSwatchReady. The shuffle and repeat icons use primaryColor for "on" and
     * secondaryColor for "off".
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBinding marks a bindService call that
     * has not connected yet, so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These five switches are only assigned here, so every context menu entry and the share button
     * are offered, subject to the other checks.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Toggled on each blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread. Fetch callbacks post dialog work through it, so
     * that work runs on this thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is played once, either
     * when the service connects or when refreshList runs with a service present, and is then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Keeps the activity and the service on one Playlist instance, and starts any pending
     * auto-play once the service is available.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the ServiceBinder handed out by AudioService in this process,
            // because the cast and serviceRef only work there.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The control bar is redrawn before the lists are synced; if the service plays another
            // list, the bar shows "no track".
            updatePlaybackUi();
            // A service paused on this list makes the current time blink, matching what the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, the activity and
                // adapter adopt the service's instance, keeping its current index and state. If
                // the service has no list or an empty one, it gets this list. A different
                // non-empty list in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                }
                // Auto-play runs only after the service holds a list. An explicit track index from
                // the intent wins over autoPlayFirst, and both are cleared so the play happens
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and code that calls it
            // still checks isPlayingPlaylist or null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache binder must be a ServiceBinder from AudioCacheService in this process.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file name is set first, and then the per-activity file name
            // "Audio571582_cache.dat" is passed to mergeAndDelete.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio571582_cache.dat");
            // Each connection starts a fresh CacheStateTask to match download state with files on
            // disk. The task reads the activity through its field, which must be set before
            // execute.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio571582.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheService itself keeps its last value; cacheBound is what onStop checks before
            // unbinding.
            cacheManager = null;
        }
    };

    /**
     * Each tick flips the current-time label between View.VISIBLE (0) and View.INVISIBLE (4).
     * INVISIBLE keeps its layout space, so the bar does not shift while blinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label once per second. It schedules itself again through
     * seekBar.postDelayed only while the service reports isPlaying, so pausing or stopping ends
     * the chain on its own. A position of -1 gives progress -1 and the label "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the key "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio571582_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * broadcastManager is set first because onStart, which runs after onCreate, registers all
     * three receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio571582_activity_title);
        // The stub is inflated with the music_controls layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout, and the stub is set to View.GONE
        // (8) if nothing comes back.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat all go to onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in later methods, so the layout
        // must contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.shareAppIndex == -1) {
            this.shareAppIndex = AppInfo.getNameIndex(this);
        }

        // True when the saved state had dialog 2 showing or a fetch pending. It is read below to
        // choose the load age.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showingTrackInfo;
            // A restored pendingTrack forces showingTrackInfo on; onPrepareDialog for dialog 3
            // then restarts the fetch for it.
            this.badUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service has connected.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; onServiceConnected or refreshList consumes the value.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list. Flags are then recomputed only on a fresh start, since
        // otherwise the saved state already held them, and the refresh animation resumes while an
        // expansion runs.
        if (!Audio571582_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571582_track_types, R.array.Audio571582_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours, when no track info is showing
                // or pending, and 0 otherwise. The result arrives later through
                // PlaylistManagerReceiver.
                loadPlaylist(!this.trackInfoShowing && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays.
                // Shuffle and repeat come from the saved settings, and the list is shown at once
                // through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio571582/playlist_0";
                Playlist.PlaylistBuilder a = builder.addTracks(this, R.array.Audio571582_track_files, R.array.Audio571582_track_titles, R.array.Audio571582_track_descriptions, R.array.Audio571582_track_types);
                a.loadMode = Playlist.LoadMode.AUTOMATIC;
                a.playMode = getShuffleMode();
                a.repeatMode = getRepeatMode();
                a.ownerClassName = getClass().getName();
                this.playlist = a.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571582_track_types, R.array.Audio571582_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio571582_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
        // is in front.
        setVolumeControlStream(3);
        AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyColors derive the control colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    private void applyColors(int toolbarBgColor) {
        // -1 selects the theme-derived colour. As an ARGB int, -1 is opaque white, so white can
        // never be passed as an explicit colour. If the toolbar theme attribute resolves to style
        // 0, primaryColor keeps its previous value.
        if (toolbarBgColor == -1) {
            int style = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.primaryColor = ThemeAttributes.getContrastColor(ThemeAttributes.getToolbarColor(this, style));
            }
        } else {
            this.primaryColor = toolbarBgColor;
        }
        // secondaryColor starts equal to primaryColor and is only replaced when the toolbar style
        // resolves. It is computed from the toolbar colour and primaryColor.
        this.secondaryColor = this.primaryColor;
        int style = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
        if (style != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryContrastColor(ThemeAttributes.getToolbarColor(this, style), this.primaryColor);
        }
        // Play, pause, prev and next, the title and both time labels take primaryColor. Shuffle
        // and repeat start with secondaryColor until updateModeIcons recolours them for their
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * bgColor is the controls' background, -1 for none. textColor goes to applyColors under the
     * same -1 rule.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A real swatch colour is stored and painted behind the controls. The text colour goes to
        // applyColors in either case, so -1 there falls back to the theme.
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(textColor);
    }

    private static String getEventName() {
        // The result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, so a change made elsewhere is picked up
        // when the user returns.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still pending. BIND_AUTO_CREATE
        // creates AudioService if it is not running; the START intent carries PLAYER_TYPE 0.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1011310.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so every start registers exactly once.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1011310.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011310.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011310.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011310.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1011310.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev614087.app1011310.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // The service is usually not connected yet at this point, so the bar shows "no track"
        // until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBannerManager.reset();
            PlaylistManagerStatus status = Audio571582_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored here and restored by refreshList the next time the
        // list is shown.
        saveListScroll();
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is handed to the manager for saving unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio571582_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) also lets the task's loop stop early, since it checks isCancelled on every
        // track.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // The connection is unbound even when it is still pending (serviceBinding), so a bind that
        // completes later does not go to a stopped activity.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // Broadcasts sent while the activity is stopped are missed; the updatePlaybackUi call in
        // the next onStart redraws from the service state instead.
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached title view and seek bar makes updatePlaybackUi and setTrackTitle
        // look them up again. A null title view also lets the service's now-playing text replace
        // the current title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled before super.onDestroy, so its callbacks do not show dialogs on a
        // finished activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Every key written here is read back in onCreate. pendingTrack is stored only when set,
        // so a missing key restores as null.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.badUrl);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is written only while dialog 2 shows. Otherwise no key is stored and
        // onCreate falls back to 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The manager gets an empty list with the same path, modes and owner as the list built in
     * onCreate, and the intent names the four resource arrays to fill it from. setCurrentPlaylist
     * runs before startService. SAVE_AFTER_EXPANDING asks the manager to save the result, and the
     * list comes back through the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571582_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571582/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio571582_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571582_track_files);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571582_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571582_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571582_track_types);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571582_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // menu listener; later calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                this.playlist,
                R.layout.audio_list_row_audio571582));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position stored by saveListScroll is applied on every refresh.
        restoreListScroll();
        // Auto-play runs only when the service is stopped, or paused on a different list, so a
        // track already playing this list is not restarted. Both auto-play flags are cleared once
        // a service exists, whether or not a track was started. Without a service they stay set
        // for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The index is set on this list first, so even without a service the list shows the chosen
     * track as current. Playback needs both an adapter item and a service. The service receives
     * this list with resume data cleared, then a PLAY intent with TRACK_INDEX.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem b = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (b != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setKeepPosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", i);
            startService(intent);
            // A null title view makes updatePlaybackUi replace the title with the service's
            // now-playing text for the new track.
            this.trackTitleView = null;
            // If the connection has dropped, the PLAY intent is also used to bind again;
            // onServiceConnected then redraws the bar.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. Shuffle and repeat live in this file, shared by every
        // instance of the activity.
        return getSharedPreferences("com.mivorio.dev614087.app1011310.AudioActivity", 0);
    }

    /**
     * The service, this list and the icon are updated, then the mode name is stored under
     * "REPEAT_MODE". commit writes synchronously, so the next getRepeatMode reads the new value. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Turning shuffle on reshuffles this list. A service list whose order already matches this one
     * is not shuffled again, so the two stay in the same order. The mode name is stored under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String str) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(playMode);
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * loadRepeatMode returns OFF, not null, whenever the preferences exist, so the playlist and
     * service fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode == null) {
            if (this.playlist != null) {
                loadRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                loadRepeatMode = this.audioService.getRepeatMode();
            } else {
                loadRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadRepeatMode;
    }

    /**
     * As with getRepeatMode, the stored value or its SEQUENTIAL default wins whenever the
     * preferences exist.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode loadShuffleMode = loadShuffleMode();
        if (loadShuffleMode == null) {
            if (this.playlist != null) {
                loadShuffleMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                loadShuffleMode = this.audioService.getPlayMode();
            } else {
                loadShuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return loadShuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
        // constant.
        return settingsPrefs != null ? Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlayMode loadShuffleMode() {
        SharedPreferences settingsPrefs = getSettingsPrefs();
        return settingsPrefs != null ? Playlist.PlayMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // getPreferences(0) is this activity's own private file, separate from getSettingsPrefs.
        // Row 0 is the default.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListScroll() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // row 0.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    // The list's player state name and current index are stored too, under
                    // "playerState" and "currentTrack".
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather than the
        // overflow menu.
        if (this.shareButtonEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed (startProgressWhenReady) starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entry is taken from the stored modes each time the menu opens. For
        // example, a stored ONE_TRACK checks repeat_mode_single, and anything other than
        // SEQUENTIAL checks shuffle on.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem2 = subMenu.findItem(i);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // z marks the item as handled. The two shuffle cases leave it false, so those items also
        // go to super after the mode changes.
        boolean z = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                z = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.share:
                String nowPlayingText;
                // Share text order: the service's now-playing text wrapped in listening_to, plus a
                // space and the URL for a remote item; then the label of this list's current item;
                // then listening_to with the app name. For example, now-playing "Song" on a remote
                // item gives listening_to("Song"), a space and the item URL.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = getNowPlayingLabel(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    nowPlayingText = AppInfo.getName(this, this.shareAppIndex);
                    shareText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                z = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only once a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    z = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    z = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    z = true;
                }
                break;
            default:
                break;
        }
        return z || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's list is the same playlist as this one. Progress, broadcasts and
     * transport actions are all gated on it, so a service playing another screen's list leaves
     * this bar at "no track".
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The item id carries the track index and the group id the action: 1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info, 11-19 the download and playback entries. onContextItemSelected
     * reads the same pair.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        // No entries are added for an invalid index. Track info needs a real item; the sound and
        // share entries do not.
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem b = this.playlist.getItem(i);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            if (b != null && b.isDownloadable() && !b.trackType.isStream()) {
                contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
            }
            // Pause and stop act only on the current track of the list the service plays.
            boolean current = isPlayingPlaylist() && this.playlist.isCurrentIndex(i) && !this.audioService.isStopped();
            // The play entry uses group 15 for the live current track and 14 otherwise, and both
            // play it. Pause and stop exist only in the current case.
            contextMenu.add(current ? 15 : 14, i, 0, R.string.audio_context_menu_play);
            if (current) {
                contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
            }
            // Resetting the position is offered on the current track, or on any track while the
            // cache service is bound, because it clears the cached size.
            if (current || this.cacheService != null) {
                contextMenu.add(18, i, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        switch (itemId) {
            // An item id of -1 goes straight to super without the group dispatch.
            case -1:
                return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each sound group first needs WRITE_SETTINGS, then storage permission. For example,
            // group 3 (alarm) for track 5 leads through requestStorageThenSet(3, 5) to
            // setAsSound(5, 4), the alarm type.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        // A non-empty label from getNowPlayingLabel is already wrapped in
                        // listening_to. Only an empty one falls back to the app name.
                        AudioItem b = this.playlist.getItem(itemId);
                        if (b != null) {
                            String nowPlayingLabel = getNowPlayingLabel(b);
                            if (nowPlayingLabel.length() == 0) {
                                nowPlayingLabel = AppInfo.getName(this, this.shareAppIndex);
                                nowPlayingLabel = getString(R.string.listening_to, new Object[]{nowPlayingLabel});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        this.pendingTrack = b;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play. Two request codes from IdGenerator.nextId keep the play and load
            // PendingIntents apart. Without a bound cache service, the same request is sent to
            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set. Live streams and tracks
            // that cannot be downloaded are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null && b.isDownloadable() && !b.trackType.isStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = b.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1011310.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio571582_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TITLE", title);
                        }
                        // The playlist load intent is wrapped in its own immutable PendingIntent
                        // with a second fresh request code, so it does not replace the play
                        // PendingIntent.
                        Intent loadIntent = Audio571582_PlaylistManager.createLoadIntent(this, "Audio571582_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // PendingIntent.getService can return null; in that case nothing is
                        // downloaded and a toast reports it.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(b.url, false, true, service);
                            } else {
                                intent = new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", b.url);
                                intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only, with the same checks as case 11. Without a bound cache service it
                // sends the DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null && b.isDownloadable() && !b.trackType.isStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadIfNeeded(b.url);
                        } else {
                            intent = new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", b.url);
                            intent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null) {
                        this.cacheService.cancelDownload(b.url);
                    }
                }
                break;
            case 14:
                // Cases 14 and 15 do the same thing; playTrack also restarts the current track.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop are sent only if the chosen row is still the current track of the
                // list the service plays, because the menu may have been built before the track
                // changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // The current track seeks to 0 and its cached size goes to 0. Another track
                    // only has its cached size cleared, which needs the cache service. Rows are
                    // redrawn whenever something changed.
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setSize(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null) {
                        // Without a bound cache service, the deletion is sent as a DELETE intent
                        // to AudioCacheService.
                        if (this.cacheService != null) {
                            this.cacheService.deleteDownload(b.url);
                        } else {
                            intent = new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", b.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its feature switch is off and nothing ran.
        return true;
    }

    /**
     * itemIndex is the track index; soundType is 1 ringtone, 2 notification or 4 alarm. The checks
     * run in order: storage mounted, playlist present, valid item, not a live stream, telephony
     * for a ringtone. Each failure shows a toast. On success, the item, the playlist folder and
     * the type go to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The AudioItem travels as a Parcelable extra, which onCreate's getParcelable
                    // also relies on.
                    intent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE. With no TelephonyManager, the device counts as
        // having telephony. A device whose phone type is PHONE_TYPE_NONE (0), such as a Wi-Fi-only
        // tablet, gets false: the ringtone entry is hidden and setAsSound refuses type 1.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isStorageMounted() {
        // Only Environment.MEDIA_MOUNTED ("mounted") passes; read-only or missing storage gives
        // false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes at
        // once.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsThenSet(int soundType, int itemIndex) {
        // The request is stored before the dialog because the result arrives later in
        // onActivityResult. OK (-1, BUTTON_POSITIVE) opens this package's system settings page
        // with request code 50. Cancel (-2) and dismissing the dialog both clear the request.
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1011310"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void requestStorageThenSet(int soundType, int itemIndex) {
        // The request is stored first, so a permission result can finish it. The request code is
        // the menu group (1 to 3), which tells onRequestPermissionsResult which sound to set. When
        // permission is already granted, the sound is set at once; group 3 maps to type 4, the
        // alarm, and the request is cleared.
        this.pendingSoundType = soundType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and its OK button sends the permission request with the stored group as code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio571582.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                return;
                            case -2:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // without a button goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the menu groups from requestStorageThenSet; code 3 maps to type 4, the
        // alarm. An empty grantResults, as when the request is interrupted, counts as denied. The
        // pending request is cleared in every branch, including codes handled by super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    void showShoutcastInfo(final AudioItem track, final ShoutcastInfo info) {
        // The fetch counts as over from here. The dialog work goes through handler, so it runs on
        // the activity's thread whatever thread calls this. Dialog 3 is removed, the fields are
        // filled, and dialog 2 opens at the top.
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    shouldFetchShoutcastInfo(track.url);
                }
            });
        }
    }

    /**
     * The track-info fetch has ended.
     */
    void clearTrackInfoTask() {
        this.pendingTask = null;
    }

    /**
     * The info dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The track-info request has ended.
     */
    void clearPendingTrack() {
        this.pendingTrack = null;
    }

    /**
     * A null URL never qualifies, and a URL equal to badUrl is not fetched again.
     */
    private boolean shouldFetchShoutcastInfo(String url) {
        return url != null && !url.equals(this.badUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 is created once and then reused by showDialog. Its view is kept in
                // trackInfoView so onPrepareDialog can fill it on every show.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear trackInfoShowing, so the dialog is not shown
                        // again after a recreation.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog discards the
                // managed dialog, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show of dialog 2. A missing title shows track_has_no_title. Artist, album,
        // year, shoutcast and description sections, each a heading, a line and a text, are set to
        // View.GONE (8) when their value is null or empty, and to View.VISIBLE (0) otherwise.
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling earlier has no content height to move through. Only a visible
                        // description leads to this step.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Starts the fetch for pendingTrack. Live streams query shoutcast info only when their
            // URL differs from badUrl. Other tracks read metadata from an app asset or from the
            // URL.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.trackType.isStream()) {
                    if (shouldFetchShoutcastInfo(track.url)) {
                        this.pendingTrack = track;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio571582TrackCallback(this, track));
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.url});
                        return;
                    }
                    // A stream whose URL matches badUrl gets no network query; its basic info is
                    // posted for display instead.
                    this.handler.post(new Audio571582ShowTrackInfoRunnable(this, track));
                    return;
                }
                this.pendingTrack = track;
                MetadataCallback metadataListener = new Audio571582MetadataCallback(this, track);
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.pendingTask = assetTask;
                    try {
                        String url = track.url;
                        // A playlist still loading after a restore gives no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder is put in front of the URL: folder "music" and URL
                        // "song.mp3" open the asset "music/song.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException for a missing asset or one that cannot be
                        // opened as a descriptor. The catch below then shows the basic info
                        // instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio571582ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                this.pendingTask = urlTask;
                urlTask.execute(new String[]{track.url});
                return;
            }
            // Without a pending track there is nothing to fetch, so dialog 3 is removed again. The
            // removal is posted so it runs after the current show finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the grant is checked directly with canWriteSettings. A
        // granted request continues to the storage check, and a refused one is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingItemIndex != -1) {
                    requestStorageThenSet(this.pendingSoundType, this.pendingItemIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getSoundTypeName(int i) {
        // Accepts the RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm). The menu
        // group 3 must be mapped to 4 before this is called, or it throws.
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
     * Remote items get a space and the url appended. With no title the url alone is used, and a
     * null item gives an empty string. A non-empty result is wrapped in the listening_to text.
     */
    private String getNowPlayingLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // title is non-empty here, so a remote item becomes the title, a space and its
                // URL, for example "Song (Band, 1999)" followed by the URL.
                label = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                label = audioItem.url;
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, new Object[]{label}) : label;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play sends the current index of this list, or 0 without a list, with PLAYER_TYPE
                // 0, after giving the service this list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service as rewind and
                // skip actions. Otherwise only the list's own index moves (a MANUAL advance for
                // next), and the rows are redrawn to show the new current track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is only remembered; onCreateOptionsMenu starts it once
        // the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service playing this list, the bar is reset: seek bar disabled, both times
            // "0:00", title no_track, no blinking, and the rows are redrawn.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when the view was not cached, no
                // status exists, or the status is the no_track text. An error message set from the
                // ERROR broadcast therefore stays until one of these holds.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                } else if (this.statusText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                } else if (this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 from the service means no position or no duration, and the label falls back
                // to "0:00".
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                } else {
                    setTotalTime("0:00");
                }
                // The once-a-second progress updates start only while the service plays.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the time
                    // label follows the thumb in any case.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver expand the list instead. maxAgeMillis goes unchanged into
        // MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.LOAD",
            null,
            this,
            Audio571582_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571582_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.action.SAVE", null, this, Audio571582_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571582_playlist.json");
        // The list is handed to the manager before the service starts. The manager reports back
        // with PLAYLIST_SAVED or ERROR.
        Audio571582_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * playing tells whether the service plays. Pause shows only when it also plays this list, and
     * exactly one of play or pause is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        // The button fields are looked up lazily, because the controls come from a ViewStub
        // inflated in onCreate.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only takes primaryColor. SEQUENTIAL and any
            // other mode set the shuffle drawable again with secondaryColor.
            switch (playMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS uses the plain repeat
            // drawable in primaryColor; OFF and any other mode use it in secondaryColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                // 0 is Toast.LENGTH_SHORT. The empty text is replaced before each show.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String str) {
        // The view is looked up lazily and cached. If it is missing, the call does nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        // statusText is stored before the view lookup, so the text survives in saved state even
        // when no title view exists.
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    private void stopBlinking() {
        // The label is forced visible so blinking cannot stop while it is hidden. Nothing happens
        // before the label has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * False without a cache service or with a null or empty track URL.
     */
    private boolean isCachedFileOnDisk(String url) {
        // getFilePath maps the URL to the cache service's local path, and the check is whether
        // that file exists now.
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by reference. With real info, a song title is added
        // under the track title after two line separators, for example "Radio", a blank line, then
        // "Tune". Five lines of station data follow: online when status is not 0, then listeners,
        // peak, maximum and bitrate.
        if (info != null && info != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = track.title + property + property + info.getSongTitle();
            } else {
                this.trackInfoTitle = track.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = track.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so values from an earlier track do not appear in
        // this dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    private void resetProgress() {
        // The seek bar is looked up again if onStop cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track position when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is neither this.playlist nor the same playlist as the new one, the
        // index work is skipped. Otherwise the service's own index is reused when its item is the
        // one the service is playing. Failing that, the playing item is searched in the new list,
        // first as an item and then by URL, and -1 leaves the new list's index unchanged. In every
        // case with a service list, the new list takes over the service's player state, and the
        // service gets the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons are redrawn from the stored modes, which take precedence over the list's own
        // fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1011310.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this.playlist, takes the
     * stored modes, is synced to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided against the previous this.playlist, before it is
                // replaced. The service gets the new list only if it had no list or was already
                // playing this screen's list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                Playlist loadedPlaylist = Audio571582_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // After a load, the list with its stored modes is handed back to the manager
                    // for saving.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                Playlist expandedPlaylist = Audio571582_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1011310.Audio571582.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistManagerStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING stops the refresh animation; save and load errors change nothing
                // on screen.
                String status = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this list, so another screen's
            // playback does not move this bar.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app1011310.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws on any other value,
                // null included. Preparing shows pause at once with a zeroed bar. Stopped resets
                // progress and blanks a real title. Playing redraws everything. Paused shows play
                // and starts blinking. Every state ends with a row redraw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev614087.app1011310.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1011310.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev614087.app1011310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, new text clears the title to empty instead.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                setTrackTitle(stringExtra2);
                return;
            }
            if (!"com.mivorio.dev614087.app1011310.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev614087.app1011310.broadcast.ERROR".equals(action)) {
                // The error message becomes the title and stays there, because updatePlaybackUi
                // only replaces a null or no_track status.
                String stringExtra3 = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /**
     * Matches the cache service's entries for this list with the files on disk and the player
     * state, in the background. It returns whether anything changed, and onPostExecute then
     * redraws the rows. The activity field must be set before execute, and the loop reads the
     * activity's fields from the worker thread.
     */
    final class CacheStateTask extends AsyncTask {
        Audio571582 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled task redraws nothing; onStop cancels it before unbinding.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean z = false;
            // With no list or no cache service the result is false, and nothing is redrawn.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item.
                    AudioItem currentTrack = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    z = false;
                    // isCancelled is checked on every track, so cancel(true) from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameTrack(currentTrack);
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // An entry marked downloaded is unpinned when caching is off
                                    // or its file is gone. An entry with status DOWNLOADED but no
                                    // downloaded mark is pinned if the file exists with caching
                                    // on, and otherwise reset to NONE.
                                    if (!(cacheEnabled && this.activity.isCachedFileOnDisk(url))) {
                                        this.activity.cacheService.setPinned(url, false);
                                        z = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileOnDisk(url)) {
                                        this.activity.cacheService.setPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    z = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto-download on, QUEUED entries are requested again for
                                // downloadable non-stream tracks. A PLAYING or STREAMING entry
                                // that is not the current track of the list being played is set to
                                // STOPPED. For example, track A still marked STREAMING while the
                                // service plays track B becomes STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isStream()) {
                                        this.activity.cacheService.downloadIfNeeded(track.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    z = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state the entry is
                            // left as it is.
                            if (playingThis && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                }
                                z = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the disk checks run: a downloaded mark is
                    // removed when the file or caching is gone, and a DOWNLOADED status is pinned
                    // or reset to NONE.
                    int count = this.activity.playlist.size();
                    z = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileOnDisk(url)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileOnDisk(url)) {
                                        this.activity.cacheService.setPinned(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                z = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return z;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
