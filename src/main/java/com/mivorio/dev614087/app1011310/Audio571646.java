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
import android.support.v4.view.MenuItemCompat;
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

public class Audio571646 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached, passing "material" as it stands.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Index handed to AppInfo.getName when share text would otherwise be empty; -1 means not chosen
   * yet, so onCreate fills it from AppInfo.getNameIndex once per instance.
   */
  int shareSourceIndex = -1;
  private int toolbarColor;
  private String statusText;
  private LocalBroadcastManager broadcastManager;
  private CacheStateSyncTask cacheSyncTask;
  /**
   * Context menu group (1 ringtone, 2 notification, 3 alarm) and, below it, the track index kept
   * while a permission request or the system settings page is outstanding; -1 in either means
   * nothing is pending, and the decline, cancel and completion paths reset both.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for play, pause, prev, next, title and time labels until applyThemeColors resolves one
   * from the toolbar theme or a swatch; secondaryIconColor is the tint for shuffle and repeat
   * while they are off.
   */
  private int primaryIconColor = -536870913;
  private int secondaryIconColor = -536870913;
  /**
   * serviceBound is set only by the connection callback, bindRequested as soon as bindService is
   * called; onStart binds only when both are false so a pending connection is not requested twice,
   * and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Holds the boolean result of bindService for the cache service and is set true again on
   * connection; onStop unbinds only while it is true.
   */
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private CacheManager cacheBinding;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * True when the track list is loaded, expanded and saved through Audio571646_PlaylistManager
   * instead of being built directly from resource arrays; it is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both the playlist and the service are present; onCreate
   * clears it and each use clears it again.
   */
  private boolean resumePlaybackPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records a refresh-spinner start that arrived before the options menu existed;
   * onCreateOptionsMenu consumes it once refreshItem is found, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh menu item in the options menu; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Phase of the paused-time blink; the blinker runnable flips it on each tick.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Handler on the thread that creates the activity (the main thread); track-info callbacks post
   * their dialog work through it.
   */
  final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate from the default display; -1 until then or when no display
   * is returned.
   */
  private int displayRotation = -1;
  /**
   * True while the track-info dialog (id 2) is meant to be shown; it is saved so onPrepareDialog
   * refills the dialog after recreation, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Text for the sections of the track-info dialog; onPrepareDialog hides any section whose value
   * is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
   * under GettingTrackInfo so a restored dialog can restart the fetch, and it is null when no
   * fetch is pending.
   */
  AudioItem selectedItem;
  InfoTask trackInfoTask;
  /**
   * URL of the last stream whose status fetch failed with code -3 or -1; a stream with this URL
   * skips the fetch and shows its title and description. It is saved across recreation under the
   * key LastBad7Html.
   */
  volatile String badUrl;
  /**
   * Vertical scroll of the track-info scroll view, captured in onSaveInstanceState while the
   * dialog shows and reapplied when the description is shown; reset to 0 for each newly opened
   * dialog.
   */
  int trackInfoScrollY;
  /**
   * Track index taken from the AutoPlayTrack intent extra, -1 when absent; whichever of the
   * service connection or refreshPlaylistAdapter first runs with both playlist and service present
   * consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService through the binder's serviceRef, marks it bound, redraws the player
   * bar, reconciles the playlist held by the service with this screen's list, and then handles any
   * pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      audioService = ((AudioService) ((ServiceBinder) paramIBinder).serviceRef.get());
      serviceBound = true;
      refreshPlayerUi();
      // A service already paused on this list starts the elapsed-time blink here, since no Paused
      // broadcast may follow the connection.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startProgressBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        // When the service already holds this same playlist, the activity adopts the service's
        // object, with its current index and state, and points the adapter at it; when the service
        // holds nothing or an empty list, it receives this one; a different non-empty playlist in
        // the service is left alone here.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setKeepPosition(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setKeepPosition(false);
        }
        // An explicit auto-play track takes priority over resumePlaybackPending, and both flags
        // end up cleared, so neither plays twice.
        if (autoPlayTrack >= 0)
        {
          playItem(autoPlayTrack);
          autoPlayTrack = -1;
          resumePlaybackPending = false;
        }
        else if (resumePlaybackPending)
        {
          playItem(0);
          resumePlaybackPending = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
      serviceBound = false;
    }
  };
  /**
   * On connection it makes audio_cache.dat the current cache, calls mergeAndDelete with
   * Audio571646_cache.dat, and then starts CacheStateSyncTask, which reads cacheService and so
   * needs it assigned first.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      cacheService = ((AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get());
      cacheBound = true;
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio571646_cache.dat");
      cacheSyncTask = new CacheStateSyncTask();
      // The task reads the activity's fields from its background thread, so the reference must be
      // set before execute.
      cacheSyncTask.activity = Audio571646.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheBound = false;
      cacheBinding = null;
    }
  };
  // Toggles the elapsed-time label on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // VISIBLE (0) when blinkVisible is set, otherwise INVISIBLE (4), which keeps the label's
      // space in the layout so the bar does not shift; the phase then flips for the next tick.
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Copies the service position into the seek bar and elapsed label, then reposts itself on the
   * seek bar after 1000 ms while the service is still playing, so the loop stops by itself on
   * pause or stop; refreshPlayerUi starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the label then shows "0:00" while the seek bar
        // still receives the raw -1.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio571646_activity_title);
  }

  @Override
  protected void setContentView()
  {
    // audio_main must provide the recycler id, which onCreate and playItem use without a null
    // check, plus the music_controls stub and contentAdLayout.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio571646_activity_title);
    // With -1 (View.NO_ID) as inflated id, the inflated root keeps the id set in its own layout;
    // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout to color it.
    ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
      }
    }
    // Play and pause references are cached in fields and looked up only when still null; every
    // control found here sends its clicks to onClick, which routes them by view id.
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton1 = (ImageButton) findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton) findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    // Fixed size lets RecyclerView skip a re-measure when rows change; the linear layout manager
    // is also what saveListState and restoreListScroll use for the scroll position.
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Filled only once per instance, since the field starts at -1.
    if (shareSourceIndex == -1) {
      shareSourceIndex = AppInfo.getNameIndex(this);
    }
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      badUrl = paramBundle.getString("LastBad7Html");
      selectedItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
      if (selectedItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      // A restored status text is written to the title view at once, so the bar shows it before
      // the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // -1 when the extra is absent, which leaves auto-play off.
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    resumePlaybackPending = false;
    // When the manager is not already loading, an expandable list requests a load (max age
    // 86400000 ms, which is 24 hours, on a plain start; 0 while track info is shown or being
    // restored) and waits for PLAYLIST_LOADED; a non-expandable list is built here from the four
    // resource arrays and bound to the RecyclerView. When a load is already running, only the
    // flags and the spinner are restored and the list arrives by broadcast.
    if (!Audio571646_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio571646_track_types, R.array.Audio571646_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        requestPlaylistLoad((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // The built list gets the saved shuffle and repeat modes and records this class name as
        // owner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571646/playlist_6";
        Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Audio571646_track_files, R.array.Audio571646_track_titles, R.array.Audio571646_track_descriptions, R.array.Audio571646_track_types);
        filledBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        filledBuilder.playMode = getShuffleMode();
        filledBuilder.repeatMode = getRepeatMode();
        filledBuilder.ownerClassName = getClass().getName();
        playlist = filledBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // On recreation the expandable flag was restored from the bundle, so it is recomputed only
      // on a fresh start.
      if (paramBundle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio571646_track_types, R.array.Audio571646_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio571646_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while this
    // screen is in front.
    setVolumeControlStream(3);
    AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // "window" is Context.WINDOW_SERVICE.
    Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }
    // -1 asks applyThemeColors to derive the icon color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * An argument of -1 derives the primary tint as the contrast color of the toolbar theme's color;
   * any other value is used as given. The secondary tint is then derived from the toolbar color
   * and the primary tint, or equals the primary when no toolbar style resolves. Each player view
   * is tinted only if present.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int toolbarTheme = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
      // A style of 0 means none resolved, and primaryIconColor keeps its previous value.
      if (toolbarTheme != 0) {
        primaryIconColor = ThemeAttributes.getContrastColor(ThemeAttributes.getToolbarColor(this, toolbarTheme));
      }
    }
    else
    {
      primaryIconColor = paramInt;
    }
    secondaryIconColor = primaryIconColor;
    int toolbarTheme = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryIconColor = ThemeAttributes.getSecondaryContrastColor(ThemeAttributes.getToolbarColor(this, toolbarTheme), primaryIconColor);
    }
    ImageView localImageView1 = (ImageView) findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView) findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView) findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(primaryIconColor);
    }
    TextView localTextView2 = (TextView) findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(primaryIconColor);
    }
    ImageView localImageView3 = (ImageView) findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView) findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat get the secondary tint here; updateShuffleIcon and updateRepeatIcon apply
    // the primary tint when a mode is active.
    ImageView localImageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView) findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView) findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(primaryIconColor);
    }
  }

  /**
   * A background of -1 leaves the controls' background untouched; the text color is passed on, so
   * -1 there again falls back to the theme-derived tint.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Gives "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the player and cache services, registers the three local receivers, and redraws the
   * player bar; onStop undoes each step.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The START action with PLAYER_TYPE 0 is bound with flag 1 (Context.BIND_AUTO_CREATE), so
      // the service is created if needed; the result arrives in playerConnection.
      Intent localIntent = new Intent("com.mivorio.dev614087.app1011310.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, 1);
    }
    if (!this.cacheBound) {
      // bindService returns false when the service cannot be bound, which leaves cacheBound false
      // so the next onStart tries again.
      this.cacheBound = bindService(new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // and nulls it, so at most one registration per receiver exists between onStart and onStop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev614087.app1011310.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev614087.app1011310.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev614087.app1011310.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev614087.app1011310.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev614087.app1011310.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.mivorio.dev614087.app1011310.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
      }
    }
    // Before the service connects this shows the idle state: disabled seek bar, "0:00" times and
    // the no_track title.
    refreshPlayerUi();
  }

  /**
   * Only for expandable lists: resets the ad banner, then acts on the manager's stored status;
   * EXPANDED starts another expand with the spinner, SAVED requests a load with a 24-hour max age,
   * and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdBannerManager.reset();
      PlaylistManagerStatus localPlaylistManagerStatus = Audio571646_PlaylistManager.readStatus(this);
      if (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistManagerStatus == PlaylistManagerStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Stores the list scroll position and the current track and player state in this activity's
   * preferences before the screen may stop.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    this.configChanging = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdBannerManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The isSaving check keeps a second save from starting while the manager is still writing.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio571646_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    // cancel(true) also interrupts the worker; its loops stop at their next isCancelled check, and
    // onPostExecute is skipped.
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Nulling the cached title and seek bar views makes the next refresh look them up again, and
    // refreshPlayerUi reads a null titleView as the cue to rewrite the title from the service.
    this.titleView = null;
    this.seekBar = null;
    // Collapses the refresh spinner and clears any deferred start.
    stopRefreshAnimation();
  }

  /**
   * Cancels a running track-info fetch and drops the references to the pending item and the
   * service before the activity goes away.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.selectedItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Marks a configuration change in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys mirror those read in onCreate; TrackInfoScrollY is written only while the info dialog
   * shows, so onCreate otherwise reads its default of 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.selectedItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.selectedItem);
    }
    paramBundle.putString("LastBad7Html", this.badUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view, because the field is updated
    // only here.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays, then shows the
   * spinner; the result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast with status
   * ERROR_EXPANDING.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio571646_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.path = "Audio571646/playlist_6";
    localPlaylistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    localPlaylistBuilder.playMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = getRepeatMode();
    localPlaylistBuilder.ownerClassName = getClass().getName();
    // The manager receives the empty list with its path, modes and owner through its static slot
    // rather than through the intent; the four resource ids name the arrays to expand, and
    // SAVE_AFTER_EXPANDING asks it to write Audio571646_playlist.json afterwards. The
    // PLAYLIST_EXPANDED handler does not call savePlaylist, unlike PLAYLIST_LOADED.
    Audio571646_PlaylistManager.setLoadedPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571646_track_files);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571646_track_titles);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571646_track_descriptions);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio571646_track_types);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571646_playlist.json");
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * Binds this.playlist to the list and then runs any pending auto-play; does nothing until the
   * RecyclerView exists.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created once, with this activity as context and both listeners; later calls
    // only swap its playlist, and the saved scroll position is restored after both.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio571646));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListScroll();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Auto-play starts only when the service is stopped, or paused on a different list, so a
      // track of this list that is already playing or paused is not restarted. For example,
      // AutoPlayTrack 2 with the service paused on this same list plays nothing, yet autoPlayTrack
      // still becomes -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playItem(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.resumePlaybackPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playItem(0);
        }
      }
      this.resumePlaybackPending = false;
    }
  }

  /**
   * Negative positions, such as -1, are ignored; any other position is played through playItem.
   */
  @Override
  public final void onTrackSelected(int paramInt)
  {
    if (paramInt < 0) {
      return;
    }
    playItem(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the list's current index, then, when the adapter has an item there and the service is
   * known, hands the list to the service and starts playback by intent. The index moves even when
   * nothing is sent.
   */
  private void playItem(int paramInt)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter rather than from the playlist, so a missing adapter means
    // nothing is played.
    AudioItem localAudioItem = localPlaylistAdapter != null ? (AudioItem) localPlaylistAdapter.getItem(paramInt) : null;
    if ((localAudioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setKeepPosition(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", paramInt);
      // startService keeps playback running after the activity unbinds; nulling titleView makes
      // refreshPlayerUi take the title from the service.
      startService(playIntent);
      this.titleView = null;
      // When not yet bound, it binds with the same play intent and returns; playerConnection then
      // redraws the bar.
      if (!serviceBound)
      {
        this.bindRequested = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  /**
   * App-wide named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list scroll state uses
   * getPreferences instead, which is private to this activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev614087.app1011310.AudioActivity", 0);
  }

  /**
   * Applies the repeat mode to the service and the list, redraws the icon, stores the enum name
   * under REPEAT_MODE, and shows the message as a toast when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        // commit writes synchronously, so the mode is on disk before any later reading of it by
        // getRepeatMode.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * Applies the play mode to this screen's list, shuffling it for SHUFFLE, and to the service's
   * list, then redraws the icon, stores the enum name under PLAYLIST_MODE and shows the message
   * when non-empty.
   */
  private void setShuffleMode(Playlist.PlayMode paramPlayMode, String paramString)
  {
    if (playlist != null)
    {
      playlist.playMode = paramPlayMode;
      if (paramPlayMode == Playlist.PlayMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playMode = paramPlayMode;
      // The service's list is shuffled only when its order differs from this list's; when both
      // fields refer to the same object, the first shuffle already made the orders equal, so it is
      // not shuffled twice.
      if ((paramPlayMode == Playlist.PlayMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramPlayMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlayMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * The stored preference wins; because its lookup defaults to OFF, the playlist, service and OFF
   * fallbacks run only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = loadSavedRepeatMode();
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        localRepeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        localRepeatMode = this.audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }

  /**
   * Same order as getRepeatMode: the stored PLAYLIST_MODE (default SEQUENTIAL) wins, and the list,
   * service and SEQUENTIAL fallbacks apply only without preferences.
   */
  private Playlist.PlayMode getShuffleMode()
  {
    Playlist.PlayMode localPlayMode = loadSavedShuffleMode();
    if (localPlayMode == null)
    {
      if (this.playlist != null) {
        localPlayMode = this.playlist.playMode;
      } else if (this.audioService != null) {
        localPlayMode = this.audioService.getPlayMode();
      } else {
        localPlayMode = Playlist.PlayMode.SEQUENTIAL;
      }
    }
    return localPlayMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    // Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
    return localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.PlayMode loadSavedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    return localSharedPreferences != null ? Playlist.PlayMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the listIndex stored by saveListState in this activity's private preferences (mode
   * 0 is MODE_PRIVATE), or to row 0 when nothing is stored.
   */
  private void restoreListScroll()
  {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int position = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row under listIndex, together with the list's player state name
   * and current track index.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      // For example, with row 3 partly hidden at the top and row 4 fully shown, 4 is stored; with
      // no fully visible row the result is -1, and 0 is stored.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * Inflates the list options menu, keeps or removes the share and refresh items by their flags,
   * and starts a spinner that was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // With sharing on, the share item is pinned to the toolbar with the share icon; otherwise it
    // is removed.
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = paramMenu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // refreshItem is kept only for expandable lists, so startRefreshAnimation and
    // stopRefreshAnimation find null otherwise and only set the deferred flag.
    if (this.needRefreshAction)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  /**
   * Checks the radio item that matches the current shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu2 = localMenuItem1.getSubMenu();
      if (localSubMenu2 != null)
      {
        MenuItem localMenuItem2 = localSubMenu2.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu1 = localMenuItem3.getSubMenu();
      if (localSubMenu1 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int j = R.id.repeat_mode_off;
        // For example, ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks repeat_mode_all;
        // any other mode leaves repeat_mode_off.
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          j = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          j = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem localMenuItem4 = localSubMenu1.findItem(j);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Items handled here return true; any item that yields false is passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    // Shows only a long toast (duration 1 is Toast.LENGTH_LONG) saying there is no current track.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore it when
    // the expanded list arrives.
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    // Repeat items act only when a list exists; otherwise false passes the item on to the
    // superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    // With a service track, the text is the now-playing text (unless empty or equal to no_track)
    // wrapped in listening_to, plus a space and the URL for a remote item; otherwise the current
    // list item is described by buildListeningToText.
    case R.id.share:
    {
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildListeningToText(this.playlist.getCurrentItem());
      }
      // When no text could be built, the shared line names the app through shareSourceIndex.
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, this.shareSourceIndex)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      bool = true;
      break;
    }
    // Shuffle items change the mode but yield false, so the result returned is the superclass's.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
      bool = false;
      break;
    // Stop is sent only when the service is known, yet the item counts as handled either way.
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      bool = true;
      break;
    default:
      bool = false;
      break;
    }
    return bool || super.onOptionsItemSelected(paramMenuItem);
  }

  /**
   * True only when the service is known and holds this same playlist; the player bar, receivers
   * and context menu use it to ignore playback of other lists.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Each entry carries the track index as item id and its action as group id, decoded in
   * onContextItemSelected; an invalid index gives an empty menu.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone radio, as reported by hasTelephony.
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
      // The cache entries apply to downloadable tracks that are not live streams.
      if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isStream()))
      {
        paramContextMenu.add(11, paramInt, 0, R.string.audio_context_menu_download_and_play);
        paramContextMenu.add(12, paramInt, 0, R.string.audio_context_menu_download);
        paramContextMenu.add(13, paramInt, 0, R.string.audio_context_menu_cancel_download);
        paramContextMenu.add(19, paramInt, 0, R.string.audio_context_menu_delete_download);
      }
      // Pause and stop act only on the service's current track of this list, which plays again
      // while it is not playing. Any other track can be played, and its saved position reset while
      // the cache service is bound.
      boolean isCurrent = (isPlayingCurrentPlaylist()) && (this.playlist.isCurrentIndex(paramInt));
      if (!isCurrent) {
        paramContextMenu.add(14, paramInt, 0, R.string.audio_context_menu_play);
      } else if (!this.audioService.isPlaying()) {
        paramContextMenu.add(15, paramInt, 0, R.string.audio_context_menu_play);
      } else {
        paramContextMenu.add(16, paramInt, 0, R.string.audio_context_menu_pause);
      }
      if ((isCurrent) && (!this.audioService.isStopped())) {
        paramContextMenu.add(17, paramInt, 0, R.string.audio_context_menu_stop);
      }
      if ((isCurrent) || (this.cacheService != null)) {
        paramContextMenu.add(18, paramInt, 0, R.string.audio_context_menu_reset_position);
      }
    }
  }

  /**
   * The item id is the track index and the group id selects the action; an id of -1 goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int trackIndex = paramMenuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    // Group 6 opens progress dialog 3, whose onPrepareDialog starts the info fetch for
    // selectedItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if (track != null)
        {
          this.selectedItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // With system-settings write access the storage permission step follows; without it the user
    // is first sent to the settings page. Both paths remember the group and track.
    case 1:
      if (this.ringtoneMenuEnabled)
      {
        if (canWriteSettings()) {
          applyRingtoneWithPermission(1, trackIndex);
        } else {
          applyWithSettingsPermission(1, trackIndex);
        }
      }
      break;
    case 2:
      if (this.notificationMenuEnabled)
      {
        if (canWriteSettings()) {
          applyRingtoneWithPermission(2, trackIndex);
        } else {
          applyWithSettingsPermission(2, trackIndex);
        }
      }
      break;
    case 3:
      if (this.alarmMenuEnabled)
      {
        if (canWriteSettings()) {
          applyRingtoneWithPermission(3, trackIndex);
        } else {
          applyWithSettingsPermission(3, trackIndex);
        }
      }
      break;
    // Shares a line built from the chosen track, or one naming the app when that line is empty;
    // missing list or item gives a long error toast.
    case 4:
      if (this.shareMenuEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(trackIndex);
          if (track != null)
          {
            String text = buildListeningToText(track);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, this.shareSourceIndex)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if ((track != null) && (track.isDownloadable()) && (!track.trackType.isStream()))
        {
          // Each PendingIntent gets a fresh request code from IdGenerator. Without FLAG_UPDATE_CURRENT,
          // PendingIntent.getService returns an existing match unchanged when the request code and
          // the intent (extras ignored) are equal. Reusing a code would therefore keep an older
          // track index and title.
          int requestCode = IdGenerator.nextId();
          Playlist localPlaylist = this.playlist;
          String title = track.title;
          Intent playIntent = new Intent("com.mivorio.dev614087.app1011310.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_MANAGER_PREFIX", Audio571646_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TITLE", title);
          }
          // The play intent also carries a PendingIntent that has the playlist manager load
          // Audio571646_playlist.json, under its own fresh request code.
          Intent loadIntent = Audio571646_PlaylistManager.createLoadIntent(this, "Audio571646_playlist.json");
          playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
          if (autoplayIntent != null)
          {
            // With a bound cache service the download is requested directly; otherwise the same
            // request goes to the cache service as a DOWNLOAD intent with AUTOPLAY true and the
            // PendingIntent.
            if (this.cacheService != null)
            {
              this.cacheService.requestDownload(track.url, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", track.url);
              downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    // Download without playback, either through the bound service or by a DOWNLOAD intent with
    // AUTOPLAY false.
    case 12:
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if ((track != null) && (track.isDownloadable()) && (!track.trackType.isStream()))
        {
          if (this.cacheService != null)
          {
            this.cacheService.downloadIfNeeded(track.url);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", track.url);
            downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; there is no intent fallback here.
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if (track != null) {
          this.cacheService.cancelDownload(track.url);
        }
      }
      break;
    // Groups 14 and 15 both play the track; 15 is offered for the current track while it is not
    // playing.
    case 14:
      playItem(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 15:
      playItem(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop check again that the track is still the service's current one in this list,
    // as playback may have moved on since the menu was built.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.resumePosition = 0;
        this.audioService.setKeepPosition(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.resumePosition = 0;
        this.audioService.setKeepPosition(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // For the service's current track this seeks to 0 and records size 0 for its URL in the cache
    // service; any other track only gets size 0, which needs the cache service. The list is
    // redrawn when either happened.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          audioService.resumePosition = 0;
          audioService.setKeepPosition(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setSize(playlist.getUrl(trackIndex), 0);
          }
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setSize(this.playlist.getUrl(trackIndex), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes through the bound cache service or, when it is not bound, by a DELETE intent.
    case 19:
      if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(trackIndex);
        if (track != null)
        {
          if (this.cacheService != null)
          {
            this.cacheService.deleteDownload(track.url);
          }
          else
          {
            Intent deleteIntent = new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", track.url);
            startService(deleteIntent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Stores the pending group and track, then needs WRITE_EXTERNAL_STORAGE; when missing, it shows
   * a rationale or requests the permission with the menu group as request code, and
   * onRequestPermissionsResult finishes. When granted, the ringtone is set at once.
   */
  private void applyRingtoneWithPermission(int menuGroup, int trackIndex)
  {
    this.pendingRingtoneType = menuGroup;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE; any other button, including -2 (negative),
            // drops the pending request.
            case -1:
              ActivityCompat.requestPermissions(Audio571646.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio571646.this.pendingRingtoneType);
              return;
            case -2:
            default:
              Audio571646.this.pendingRingtoneType = -1;
              Audio571646.this.pendingTrackIndex = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio571646.this.pendingRingtoneType = -1;
            Audio571646.this.pendingTrackIndex = -1;
          }
        };
        showPermissionRationale(message, clickListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, menuGroup);
      return;
    }
    // Menu groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
    // (2), 3 to TYPE_ALARM (4).
    switch (menuGroup)
    {
    case 1:
      setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by button id; back or outside-touch
   * dismissal goes to the cancel listener.
   */
  private void showPermissionRationale(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 are menu groups from applyRingtoneWithPermission. For example, group 3
   * gives request code 3, and a grant calls setRingtoneForItem with type 4 (TYPE_ALARM). Empty
   * grantResults, as on an interrupted request, sets nothing; the pending pair is cleared in every
   * case, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneForItem(this.pendingTrackIndex, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneForItem(this.pendingTrackIndex, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneForItem(this.pendingTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Explains why system-settings write access is needed; OK opens the platform's write-settings
   * page for this package, and onActivityResult continues with request code 50.
   */
  private void applyWithSettingsPermission(int menuGroup, int trackIndex)
  {
    this.pendingRingtoneType = menuGroup;
    this.pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          // MANAGE_WRITE_SETTINGS with a package: URI opens the settings page for this app alone.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev614087.app1011310"));
          Audio571646.this.startActivityForResult(localIntent, 50);
          return;
        case -2:
        default:
          Audio571646.this.pendingRingtoneType = -1;
          Audio571646.this.pendingTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio571646.this.pendingRingtoneType = -1;
        Audio571646.this.pendingTrackIndex = -1;
      }
    };
    showPermissionRationale(message, clickListener, cancelListener);
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); earlier versions return true here and skip
   * the settings step.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Clears the fetch state at once, then posts the dialog work to the handler: removes progress
   * dialog 3, fills the info fields, resets the scroll, and shows dialog 2.
   */
  private void showShoutcastInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    this.trackInfoTask = null;
    this.selectedItem = null;
    if (this.handler != null) {
      // removeDialog rather than dismiss discards dialog 3, so the next info request builds it
      // anew and onPrepareDialog runs again.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio571646.this.removeDialog(3);
          applyTrackInfo(paramAudioItem, paramShoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio571646.this.showDialog(2);
          isNewUrl(paramAudioItem.url);
        }
      });
    }
  }

  /**
   * The track-info fetch has ended.
   */
  void clearTrackInfoTask()
  {
    this.trackInfoTask = null;
  }

  void resetTrackInfoScroll()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * The track-info request has ended, so a recreation does not fetch again.
   */
  void clearPendingTrack()
  {
    this.selectedItem = null;
  }

  /**
   * False for a null URL or one equal to badUrl; for example, a stream whose last fetch failed
   * with code -1 gives false, and its title and description are shown without a new fetch.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.badUrl));
  }

  /**
   * Dialog 2 shows the track info; its view is kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and OK or cancel clear showingTrackInfo. Dialog 3 is an indeterminate
   * progress dialog whose cancel stops the fetch.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
    {
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling acts only while a fetch task exists; it also clears selectedItem, so a
          // recreation does not restart the fetch.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            selectedItem = null;
            Audio571646.this.removeDialog(3);
          }
        }
      });
      break;
    }
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  /**
   * Runs on each showDialog: for dialog 2 it fills the sections from the trackInfo fields, and for
   * dialog 3 it starts the fetch for selectedItem, which is why that item is saved across
   * recreation.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each section (artist, album, year, status, description) has a heading, a divider line and
      // a text view; a null or empty value sets all three GONE (8), otherwise VISIBLE (0). The
      // title always shows, falling back to track_has_no_title.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            localTextView1.setText(this.trackInfoTitle);
          } else {
            localTextView1.setText(getString(R.string.track_has_no_title));
          }
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(0);
          }
          if (localView4 != null) {
            localView4.setVisibility(0);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(8);
          }
          if (localView4 != null) {
            localView4.setVisibility(8);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(0);
          }
          if (localView6 != null) {
            localView6.setVisibility(0);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(0);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(8);
          }
          if (localView6 != null) {
            localView6.setVisibility(8);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView6 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(0);
          }
          if (localView8 != null) {
            localView8.setVisibility(0);
          }
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoShoutcast);
            localTextView6.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(8);
          }
          if (localView8 != null) {
            localView8.setVisibility(8);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(8);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView7 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(0);
          }
          if (localView10 != null) {
            localView10.setVisibility(0);
          }
          if (localTextView7 != null)
          {
            localTextView7.setText(this.trackInfoDescription);
            localTextView7.setVisibility(0);
            final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // The scroll is posted so it runs after the new text is laid out.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio571646.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(8);
          }
          if (localView10 != null) {
            localView10.setVisibility(8);
          }
          if (localTextView7 != null) {
            localTextView7.setVisibility(8);
          }
        }
        return;
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem track = this.selectedItem;
      if (track != null)
      {
        // Streams fetch their status page; file tracks read their metadata from an asset or a URL.
        if (track.trackType.isStream())
        {
          // A stream whose URI equals badUrl gets the title and description at once instead
          // of another fetch.
          if (isNewUrl(track.url))
          {
            this.selectedItem = track;
            ShoutcastInfoTask localStreamInfoTask = new ShoutcastInfoTask(new TrackLoadCallback(this, track));
            this.trackInfoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { track.url });
            return;
          }
          this.handler.post(new TrackInfoFallback(this, track));
          return;
        }
        this.selectedItem = track;
        // Asset tracks open a descriptor from the app's assets under the list's folder; other
        // tracks pass their URL to UrlMetadataTask. Both report to the same listener.
        MetadataLoadedListener localFileListener = new MetadataLoadedListener(this, track);
        if (track.isAsset())
        {
          AssetMetadataTask localAssetInfoTask = new AssetMetadataTask(localFileListener);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String uri = track.url;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
            // folder, as when the playlist is still loading after a restore, uses the uri alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // openFd throws IOException when the asset is absent or stored compressed. The task is
            // dropped and the title and description are shown instead.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.selectedItem = null;
            if (this.handler != null) {
              this.handler.post(new TrackInfoFallback(this, track));
            }
            return;
          }
        }
        UrlMetadataTask localFileInfoTask = new UrlMetadataTask(localFileListener);
        this.trackInfoTask = localFileInfoTask;
        localFileInfoTask.execute(new String[] { track.url });
        return;
      }
      // With no pending item, the progress dialog is removed at once, for example when it is
      // restored after its fetch already ended.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio571646.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Request code 50 returns from the write-settings page: with access now granted and a pending
   * pair, the storage permission step runs; without access the pair is dropped. Every result also
   * goes to the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
          applyRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * getPhoneType 0 is PHONE_TYPE_NONE, which reports no phone radio; a missing TelephonyManager is
   * treated as having one.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  private void setRingtoneForItem(int trackIndex, int ringtoneType)
  {
    // ringtoneType must be a RingtoneManager type (1, 2 or 4), since getRingtoneTypeName throws
    // IllegalArgumentException for anything else. Checks run in this order: storage mounted,
    // playlist present, valid index, not a stream, phone radio for ringtones.
    if (!isStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem localAudioItem;
    if (this.playlist.isValidIndex(trackIndex)) {
      localAudioItem = this.playlist.getItem(trackIndex);
    } else {
      localAudioItem = null;
    }
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    if (localAudioItem.trackType.isStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    // The item, the list's folder and the type go to SetRingtoneService; its RINGTONE_SET or ERROR
    // broadcast reaches SetRingtoneReceiver.
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(localIntent);
  }

  /**
   * Display name for RingtoneManager types 1, 2 and 4, used in the error toasts of
   * setRingtoneForItem.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
  }

  /**
   * "mounted" is Environment.MEDIA_MOUNTED; read-only or absent storage reports another state and
   * gives false.
   */
  private static boolean isStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private String buildListeningToText(AudioItem paramAudioItem)
  {
    // For example, title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)",
    // and a remote item adds a space and its URI. Without a title, the URI alone is used. A null
    // item gives an empty string.
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String titleWithDetails = title + " (";
          if (hasArtist)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            titleWithDetails = titleWithDetails + album;
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (hasYear)
          {
            titleWithDetails = titleWithDetails + year;
          }
          title = titleWithDetails + ")";
        }
        text = paramAudioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + paramAudioItem.url : title;
      }
      else
      {
        String url = paramAudioItem.url;
        if ((url != null) && (url.length() > 0)) {
          text = paramAudioItem.url;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Routes player bar clicks by view id; play, pause and stop need the service to be known, while
   * prev and next also work on the local list.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int viewId = paramView.getId();
    if (viewId == R.id.play)
    {
      // Play sends the list's current index, or 0 without a list; unlike playItem it does not
      // bind, so before connection the button does nothing.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (viewId == R.id.prev)
    {
      // When the service plays this list, rewind goes to the service; otherwise only the local
      // current index moves back and the rows are redrawn.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
      if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
        setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
      // step.
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      switch (localRepeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Expands the refresh item's action view as a spinner; without the menu item yet, the request is
   * kept in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.startProgressWhenReady = false;
      return;
    }
    this.startProgressWhenReady = true;
  }

  /**
   * Collapses the spinner if the item exists and drops any deferred start.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again and, when the service plays this list, shows duration, position,
   * title and play state and wires seeking; otherwise shows the idle state. Without a seek bar in
   * the layout nothing changes.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when the view reference was reset or the text
          // is null or no_track, so text set by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener is set on each call; only user drags (fromUser) seek, and only while this
        // list is the service's, while the elapsed label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            if ((paramBoolean) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(paramInt);
              }
              setCurrentTime(TimeFormatter.format(paramInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle state: seek bar disabled and at 0, play button shown, "0:00" times, no_track title,
      // blink stopped and rows redrawn.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopProgressBlink();
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
   * expandPlaylist.
   */
  private void requestPlaylistLoad(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.action.LOAD", null, this, Audio571646_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571646_playlist.json");
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * The list is placed in the manager's static slot before the SAVE intent starts, so the service
   * has it to write.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.action.SAVE", null, this, Audio571646_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571646_playlist.json");
    Audio571646_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Exactly one of play and pause is made visible when both exist; pause shows only when playing
   * and this list is the service's. For example, true while the service plays another list still
   * shows play.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean showPause = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * SHUFFLE only re-tints the current drawable with the primary tint; SEQUENTIAL and any other
   * mode reset the drawable with the secondary tint.
   */
  private void updateShuffleIcon(Playlist.PlayMode paramPlayMode)
  {
    ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      switch (paramPlayMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        return;
      case SHUFFLE:
        localImageButton.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain one, told apart by
   * tint, and the last setColorFilter call in the ALL_TRACKS case is the one that applies.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        return;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        return;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        return;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * A single Toast is created once and retexted on each call, so rapid toggles update one message.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }

  /**
   * Besides the view, the text is kept in statusText, which is saved across recreation and
   * compared with no_track by the receivers and refreshPlayerUi.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null) {
      this.titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(paramString);
    }
  }

  /**
   * The blinker may have left the label INVISIBLE, so it is made VISIBLE again after stopping.
   */
  private void stopProgressBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  /**
   * True only with a bound cache service, a non-empty URL, and an existing file at the cache
   * service's path for it.
   */
  private boolean isCachedFilePresent(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }

  /**
   * Fills the info fields for a stream: with status data, the title gains a blank line and the
   * current song title, and the status section lists online or offline, current and unique, peak
   * and maximum listeners, and bitrate; without it, only the title is set.
   */
  private void applyTrackInfo(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    // ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as no
    // data.
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      if (paramShoutcastInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle = (paramAudioItem.title + lineSeparator + lineSeparator + paramShoutcastInfo.getSongTitle());
      } else {
        this.trackInfoTitle = paramAudioItem.title;
      }
      // A non-zero status selects the online text, zero the offline text; for example, a station
      // with status 1 and bitrate 128 shows the online line and a bitrate line built from 128.
      this.trackInfoShoutcast = new StringBuilder()
        .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramShoutcastInfo.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramShoutcastInfo.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramShoutcastInfo.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      this.trackInfoShoutcast = "";
    }
    // Stream info carries no artist, album or year, so those sections are hidden in the dialog.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Puts the seek bar and elapsed label back to zero, looking the seek bar up if the reference was
   * cleared.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void startProgressBlink()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  // Hands the given playlist to the service, carrying over the service's current track and state.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // When the service's list does not match this one, the current track is carried over only
        // if it is the same playlist; a different one ends the method without a handover.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when its item equals the service's current item;
          // otherwise that item is searched in the new list by item and then by URL. For example,
          // URL U at index 5 of the old list and index 3 of the new one gives 3; not found gives
          // -1 and the index stays.
          if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              trackIndex = paramPlaylist.indexOf(localAudioItem);
              if (trackIndex == -1) {
                trackIndex = paramPlaylist.indexOfUri(localAudioItem.url);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (paramPlaylist.isValidIndex(trackIndex)) {
            paramPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The service's playback state is copied, so the list's playerState matches what is
        // playing.
        paramPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service held no list, which then receives this one directly.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.resumePosition = 0;
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Listens for RINGTONE_SET and ERROR from SetRingtoneService; onReceive compares the action but
   * changes nothing.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev614087.app1011310.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results: a loaded or expanded list replaces this.playlist with the saved
   * modes and is synced to the service, a failed load starts an expand, and an expand error stops
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;
        // Decided against the old list before the swap: true only when the service is known and
        // holds no list or this same one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayMode playMode = getShuffleMode();
        Playlist loadedPlaylist = Audio571646_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          // The loaded list is saved back through the manager right away.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshPlayerUi();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startProgressBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When the load reports NOT_LOADED, the list is rebuilt from the resource arrays instead.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED without the save, since the expand request already asked
        // the manager to save; the spinner stops whether or not a list came back.
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayMode playMode = getShuffleMode();
        Playlist expandedPlaylist = Audio571646_PlaylistManager.getLoadedPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = playMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // The STATUS extra must be a PlaylistManagerStatus name or valueOf throws; only
      // ERROR_EXPANDING has an effect, stopping the spinner, while load and save errors and
      // PLAYLIST_SAVED are ignored.
      if ((!"com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev614087.app1011310.Audio571646.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
          switch (status)
          {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Updates the player bar from AudioService broadcasts about state, position, now-playing text
   * and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this list, so the bar never shows another
      // list's playback.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev614087.app1011310.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.STATE");
        intent.getIntExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState; Enum.valueOf throws IllegalArgumentException
        // for an unknown name and NullPointerException for null.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopProgressBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // Stopped clears the title to "" unless it already shows no_track.
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopProgressBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          stopProgressBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startProgressBlink();
          break;
        default:
          break;
        }
        // The rows are redrawn after every state change.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev614087.app1011310.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev614087.app1011310.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev614087.app1011310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // While the service is stopped, incoming text is replaced by "" unless the title shows
          // no_track; null or empty text becomes no_track. For example, "Song" arriving after a
          // stop with title "Song" gives "".
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // ERROR shows its message as the title; TRACK_CHANGED and any other action have no effect
      // here.
      if ((!"com.mivorio.dev614087.app1011310.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev614087.app1011310.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache service's per-track status in line with the playlist and the player.
  final class CacheStateSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Activity whose fields are read from the background thread; it must be set before execute.
     */
    Audio571646 activity;

    /**
     * The list is redrawn only when not cancelled and some cache state changed.
     */
    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      if ((!isCancelled()) && (paramBoolean.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Walks every track of the list: for each URL the cache service tracks, it reconciles download
     * flags with caching being enabled and the file on disk; with a player, it also queues
     * auto-downloads and sets the playing status of each track. Returns whether anything was
     * written.
     */
    @Override
    protected final Boolean doInBackground(Void[] paramArrayOfVoid)
    {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.cacheService != null))
      {
        boolean cachingEnabled = CachePreferences.isCachingEnabled();
        boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another list is playing, currentItem is AudioItem.empty(), and isCurrentTrack is
          // acted on only together with playingThisList.
          AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          for (int n = 0; (n < trackCount) && (!isCancelled()); n++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(n);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              boolean isCurrentTrack = localAudioItem.isSameTrack(currentItem);
              if (activity.cacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A downloaded item whose file is gone or with caching off is unpinned; a
                // non-downloaded item still marked DOWNLOADED is pinned when its file exists with
                // caching on, or reset to NONE. For example, caching off and downloaded true gives
                // setPinned(url, false).
                if (cacheItem.downloaded)
                {
                  if (!((cachingEnabled) && (activity.isCachedFilePresent(url))))
                  {
                    activity.cacheService.setPinned(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if ((cachingEnabled) && (activity.isCachedFilePresent(url))) {
                    activity.cacheService.setPinned(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // With auto-download on, a QUEUED downloadable non-stream track is downloaded if
                // needed.
                if ((autoDownloadEnabled) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isStream())) {
                    activity.cacheService.downloadIfNeeded(localAudioItem.url);
                  }
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!playingThisList) || (!isCurrentTrack)))
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if ((playingThisList) && (isCurrentTrack))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                  }
                }
                else
                {
                  // Neither playing nor paused skips to the next track without marking a change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player only the download flags are reconciled, by the same rules as above.
          int trackCount = activity.playlist.size();
          for (int k = 0; (k < trackCount) && (!isCancelled()); k++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(k);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              if (activity.cacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  if ((cachingEnabled) && (activity.isCachedFilePresent(url))) {
                    continue;
                  }
                  activity.cacheService.setPinned(url, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((cachingEnabled) && (activity.isCachedFilePresent(url))) {
                    activity.cacheService.setPinned(url, true);
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Receives the stream's status page values for one item. A failed fetch records the URL so it is
   * not fetched again, and tells the user.
   */
  static final class TrackLoadCallback implements Callbacks.TrackCallback
  {
    final Audio571646 activity;
    final AudioItem item;

    TrackLoadCallback(Audio571646 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
      // Only status codes -3 and -1 record the URL on the activity; other codes are ignored.
      if (code == -3 || code == -1) {
        activity.badUrl = url;
      }
      activity.clearTrackInfoTask();
      activity.clearPendingTrack();
      // The failure message is posted to the handler, after the fetch state has been cleared.
      activity.handler.post(new UnableToGetTrackInfoTask(activity));
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastInfo)
    {
      // showShoutcastInfo posts the dialog work to the handler.
      activity.showShoutcastInfo(item, shoutcastInfo);
    }
  }

  /**
   * Shows the info dialog with only the item's title and description after removing the progress
   * dialog; it is posted when a stream's URL is badUrl, when opening an asset fails, or when a
   * fetch is not possible.
   */
  static final class TrackInfoFallback implements Runnable
  {
    final Audio571646 activity;
    final AudioItem item;

    TrackInfoFallback(Audio571646 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      activity.clearTrackInfoTask();
      activity.clearPendingTrack();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }
}
