/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService bound beside it for downloads and cached copies. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the Audio571637_PlaylistManager service. That service takes and
 * hands back playlists through its static current playlist and reports results with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters, so these steps pair up across each visible period. Shuffle and repeat modes are
 * kept in shared preferences and pushed into both the activity's playlist and the service's
 * playlist, while the track context menu carries the action in each item's group id and the track
 * position in its item id.
 */
package com.mivorio.dev614087.app1011310;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Serves as its own click listener for the transport buttons and as both PlaylistAdapter
 * callbacks; refreshPlaylistView passes this instance three times to the adapter constructor.
 */
public class Audio571637 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ActivityHelper shared by every instance of this class, passing
        // the fixed key "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the activity_000_classes string array as the resources give it.
        String[] res = this.getResources().getStringArray(R.array.activity_000_classes);
        return(res);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(this.getString(R.string.Audio571637_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The fixed type "Audio" is also the base that getAudioEventName lowercases.
        return("Audio");
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; onCreate then uses the music_controls stub, the recycler and
        // contentAdLayout from it, and the recycler must be present because later calls use it
        // without checking.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all three receivers with this manager and onStop
        // unregisters them; it delivers broadcasts only inside this app's process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = null;
        ViewStub stubControls = null;
        boolean showingTrackInfo = false;

        //
        // Initialize UI.
        //
        this.setToolbarTitle(R.string.Audio571637_activity_title);

        // Inflates the transport controls into the stub; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout, and if inflation yields nothing the stub
        // is just hidden.
        stubControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            stubControls.setInflatedId(View.NO_ID);
            View controlsLayout = stubControls.inflate();
            if (controlsLayout == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        // The two toggle buttons are cached in fields and looked up only while null, the same lazy
        // lookup updatePlayPauseVisibility uses, so both places work on one reference for each
        // button.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat are not cached; onClick tells them apart by view id,
        // so one missing from the layout simply gets no listener.
        ImageButton btn = null;
        btn = (ImageButton)this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // which matters because notifyDataSetChanged is called from many places here.
        this.recyclerView.setHasFixedSize(true);

        //use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an unset accent value; the index from AppInfo.getNameIndex is later passed to
        // AppInfo.getName to name the app in share text when no track text is available.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getNameIndex(this);
        }

        // Keys must match the names onSaveInstanceState writes. The local flag also turns true
        // when a track-info request was pending at save time, even if the dialog was not showing,
        // and that flag is one of the two that lower the playlist max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.badUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes to the title view at once, so the title shows before the
            // audio service reconnects and refreshControls runs.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            // These three flags shape the refresh menu item: whether its spinner must start once
            // the menu exists, whether the item exists at all, and whether the playlist comes from
            // the playlist manager.
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Play automatically or from broadcasts?
        //
        intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is played by
            // refreshPlaylistView or by the player connection once both a playlist and the service
            // exist, and either resets it to -1 after its attempt.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean isNotificationAction = intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        //
        // Initialize playlist.
        //
        boolean isExpanding = Audio571637_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is already loading or expanding, no new request is sent; its coming
        // broadcast delivers the playlist, and only the flags behind the refresh item are set up
        // here.
        if (!isExpanding) {
            // Expandability is decided from the track types and files arrays; an expandable
            // playlist is not built here but requested from the manager, and PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED arrives later at PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571637_track_types, R.array.Audio571637_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 1*24*60*60*1000 is 86,400,000 milliseconds, well inside int range, so the int
                // product widens to long without overflow.
                long maxAgeMillis = 1*24*60*60*1000;            // one day
                // When the track-info dialog was showing or a fetch was pending, a max age of 0 is
                // sent instead of one day; onRestart always sends the one-day value.
                if (this.showingTrackInfo || showingTrackInfo) maxAgeMillis = 0;
                this.loadPlaylist(maxAgeMillis);        // Populates "playlist" when it comes back
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays; its
                // modes come from preferences, since both the playlist field and the audio service
                // are still null at this point and cannot supply them.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio571637/playlist_4";
                builder = builder.addTracks(this, R.array.Audio571637_track_files, R.array.Audio571637_track_titles, R.array.Audio571637_track_descriptions, R.array.Audio571637_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                // The adapter is created now; with no service bound yet, the autoplay part of
                // refreshPlaylistView does nothing and any autoPlayTrack waits for the player
                // connection.
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed so the
            // refresh item appears; after a restore the saved flags are kept instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio571637_track_types, R.array.Audio571637_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // The spinner starts only for an expansion, not for a plain load; when the menu is not
            // built yet, startRefreshAnimation only records that a start is pending.
            boolean expanding = Audio571637_PlaylistManager.isExpanding(this);
            if (expanding) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front,
        // whether or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Put static ads in the ad layout
        //
        AdBannerManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme derive the tint from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's text color.
        this.applyColorTheme(-1);       // Applied again when the toolbar swatch is ready

    }

    /**
     * The field is static, so one helper instance serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF keeps white and lowers alpha to 0xDF,
     * 223 of 255, about 87 percent opacity; both tints keep this value until applyColorTheme
     * replaces them.
     */
    private int primaryTint = Color.WHITE & 0xDFFFFFFF;
    private int secondaryTint = Color.WHITE & 0xDFFFFFFF;

    /**
     * Sets primaryTint from the swatch, or from a contrast color for the toolbar theme when the
     * argument is -1, and then derives secondaryTint against the toolbar color. Color.WHITE is
     * also -1 as an int, so an opaque white swatch takes the theme path too. Transport buttons,
     * title and times get the primary tint and the shuffle and repeat indicators the secondary
     * one, though updateShuffleButton and updateRepeatButton retint those two per mode.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeAttr = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
            // When no toolbar theme resolves, primaryTint keeps its previous value, at first the
            // translucent white set at construction.
            if (themeAttr != 0) {
                this.primaryTint = ThemeAttributes.getContrastColor(ThemeAttributes.getToolbarColor(this, themeAttr));
            }
        } else {
            this.primaryTint = swatchColor;
        }
        // secondaryTint starts equal to primaryTint, so without a resolvable theme both indicators
        // match the other controls.
        this.secondaryTint = this.primaryTint;
        int themeAttr = ThemeAttributes.resolveStyle(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.secondaryTint = ThemeAttributes.getSecondaryContrastColor(ThemeAttributes.getToolbarColor(this, themeAttr), this.primaryTint);
        }
        ImageView img = null;
        img = (ImageView)this.findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)this.findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = null;
        text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryTint);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryTint);
        }
        img = (ImageView)this.findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)this.findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryTint);
        }
    }

    /**
     * -1 means not yet set; onCreate fills it once per instance.
     */
    int accentColor = -1;
    /**
     * Holds the last swatch background so the controls bar matches the toolbar.
     */
    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 is skipped and the controls keep their color, while the text tints
        // are reapplied in every case.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            // The controls container is looked up by the music_controls id and cast to
            // LinearLayout; when no view carries that id, only the tints change.
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    /**
     * Lowercasing "Audio" and appending the suffix always yields "audio_event".
     */
    private static String getAudioEventName() {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * The empty body does not call super, so whatever the superclass does on this callback is not
     * run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made elsewhere
        // applies when the activity returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        //
        // Bind to the playback service.
        //
        Context context = this;
        // bindRequested is set before bindService so that onStop unbinds even when the connection
        // callback has not arrived yet; with serviceBound it keeps repeated starts from binding
        // twice. PODCAST_PLAYER, 0, is sent as the player type extra.
        if (!this.serviceBound && !this.bindRequested) {
            Intent intent = null;
            this.bindRequested = true;
            intent = new Intent("com.mivorio.dev614087.app1011310.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", PODCAST_PLAYER);
            context.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheConnected holds the bindService result, true when the binding was started, and
        // onStop unbinds the cache service only when it is true.
        if (!this.cacheConnected) {
            this.cacheConnected = context.bindService(new Intent("com.mivorio.dev614087.app1011310.AudioCache.action.START", null,
                    this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so a start followed by a stop registers and removes each one
        // once. The default category is added to every filter next to the actions.
        if (this.audioServiceReceiver == null) {
            String action = null;
            IntentFilter filter = new IntentFilter();
            action = "com.mivorio.dev614087.app1011310.broadcast.STATE_CHANGED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.broadcast.ERROR";
            filter.addAction(action);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver, filter);
            }
        }

        // Hears the two results that SetRingtoneService broadcasts after setAsSound starts it.
        if (this.ringtoneReceiver == null) {
            String action = null;
            IntentFilter filter = new IntentFilter();
            action = "com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_SET";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.SetRingtoneService.ERROR";
            filter.addAction(action);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.ringtoneReceiver, filter);
            }
        }

        // Results of loadPlaylist and expandPlaylist reach the activity only through this
        // registration; a local broadcast sent while it is absent is not delivered here.
        if (this.playlistReceiver == null) {
            String action = null;
            IntentFilter filter = new IntentFilter();
            action = "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistReceiver, filter);
            }
        }

        // When audioService is still null at this point, refreshControls takes its disabled path
        // and shows no_track until onServiceConnected refreshes again.
        this.refreshControls();
    }

    /**
     * Only an expandable playlist is reconsidered after a restart. The manager's saved status
     * decides: EXPANDED starts a fresh expansion, SAVED reloads with a one-day max age, and any
     * other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdBannerManager.reset();

            PlaylistManagerStatus status = Audio571637_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long maxAgeMillis = 1*24*60*60*1000;
                this.loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored on every pause so restoreListPosition can scroll
        // back to it after the next playlist refresh.
        this.saveListPosition();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into contentAdLayout again, the same call onCreate makes.
        AdBannerManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        //
        // Save the playlist unless the playlist manager is already saving or expanding it.
        //
        if (this.playlistExpandable) {
            boolean isSavingOrExpanding = Audio571637_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                this.savePlaylist();
            }
        }

        // The cache sync task reads activity fields from a worker thread; after this cancel its
        // loops stop at the next isCancelled check between tracks and onPostExecute skips the
        // redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding covers a bind that was only requested as well as a completed one; both flags
        // are cleared so the next onStart binds again, while audioService itself is kept until
        // onDestroy.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheConnected) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
        }

        // Receivers are unregistered and their fields cleared so onStart creates and registers new
        // ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // titleView and seekBar are dropped so setTitleText and refreshControls look them up
        // again; the two time views stay cached.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the spinner if it is showing and clears the pending-start flag.
        this.stopRefreshAnimation();

    }

    @Override
    public void onDestroy() {

        // The track-info fetch is cancelled and the pending item and service reference are cleared
        // before super runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object retainedInstance = null;

        retainedInstance = super.onRetainCustomNonConfigurationInstance();

        // Marks that the instance is being retained across a configuration change; the
        // superclass's retained object is returned as it comes.
        this.retainingInstance = true;

        return(retainedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // A pending track item is written only when present, so the restore reads null otherwise
        // and treats no fetch as pending.
        if (this.pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outBundle.putString("LastBad7Html",this.badUrl);

        outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The info dialog's scroll offset is read from its ScrollView only while the dialog is
        // showing and its view exists; otherwise the key is absent and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View v = null;
                ScrollView sv = null;
                v = this.trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    sv = (ScrollView)v;
                    this.trackInfoScrollY = sv.getScrollY();
                    outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        // All track info strings are saved, even when empty or null, so a recreated info dialog
        // shows the same fields.
        outBundle.putString("TrackInfoTitle", this.trackTitle);
        outBundle.putString("TrackInfoAlbum", this.trackAlbum);
        outBundle.putString("TrackInfoArtist", this.trackArtist);
        outBundle.putString("TrackInfoYear", this.trackYear);
        outBundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        outBundle.putString("TrackInfoDescription", this.trackDescription);

        // These flags mirror what onCreate reads back, keeping the refresh item and its spinner
        // consistent after recreation.
        outBundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outBundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // statusText holds the last title passed to setTitleText.
        outBundle.putString("StatusText", this.statusText);
    }

    /**
     * All restoring happens in onCreate; this override only calls super.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //
    // Expand the entire playlist in the playlist manager service.
    //
    private void expandPlaylist() {
        // An empty playlist with the same path, modes and owner is handed to the manager through
        // its static setter first. The EXPAND request then carries the resource ids of the four
        // arrays, the playlist file name and the flag to save afterwards. The result arrives as
        // PLAYLIST_EXPANDED, whose handler stops the spinner started at the end.
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio571637_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = null;

        builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio571637/playlist_4";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist emptyPlaylist = builder.build();

        Audio571637_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio571637_track_files);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio571637_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio571637_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio571637_track_types);
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571637_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. With both a playlist and a service, a requested track is played when the
     * service is stopped, or paused on a different playlist. For example, a service paused on this
     * same playlist keeps its track, but autoPlayTrack is still reset to -1 so the request is not
     * tried again.
     */
    private void refreshPlaylistView() {
        boolean isThisPlaylist = true;
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio571637));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // First restore where it was
        this.restoreListPosition();

        // Without a playlist or a service nothing below runs and autoPlayTrack survives, so the
        // player connection can play it once the service binds.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isThisPlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isThisPlaylist)) {
                    this.playTrackAt(0);
                }
            } else {
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions name no row and are ignored.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);

        String eventName = getAudioEventName();
        String activityName = this.getActivityTitleForAnalytics();

    }

    /**
     * The local playlist's current index moves first, even when no service is bound. The item
     * comes from the adapter, and the play request is sent only when both the item and the service
     * exist; resumePosition 0 with keepPosition off makes the track start from its beginning.
     */
    private void playTrackAt(int position) {
        AudioItem audioItem = null;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setKeepPosition(false);

            // The play action name and the service class are taken from the bound service itself,
            // and TRACK_INDEX carries the position.
            final Intent finalIntent = new Intent(
                    audioService.getPlayAction(), null, this, this.audioService.getClass());
            finalIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", position);
            this.startService(finalIntent);

            // Clearing titleView lets the next refreshControls write the service's now-playing
            // text, since it replaces the title whenever no title view is cached.
            this.titleView = null;
            // When the service is not bound, the same play intent is used to bind it and the
            // connection callback refreshes the controls; otherwise they refresh now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(finalIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshControls();
            }
        }
    }

    /**
     * Mode preferences live in a named file any component can open by that name, unlike
     * getPreferences, used for the list position, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614087.app1011310.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores the
     * enum name under REPEAT_MODE and shows msg when it is non-empty; commit writes before
     * returning, so getRepeatMode reads the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatButton(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * The local playlist takes the mode and is reshuffled whenever SHUFFLE is chosen, including
     * when it was already shuffling.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String msg) {
        Playlist audioServicePlaylist;
        if (this.playlist != null) {
            this.playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        // The service's playlist takes the same mode but is shuffled only when hasSameOrder
        // reports that its order differs from the local one, so a service playlist already in the
        // local order is left as it is.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playMode = mode;
            boolean isSharedPlaylist = false;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (this.playlist != null) {
                    isSharedPlaylist = audioServicePlaylist.hasSameOrder(this.playlist);
                }
                if (!isSharedPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleButton(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; loadShuffleModePref parses it back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * The stored preference wins. loadRepeatModePref returns OFF when nothing is stored, so the
     * playlist, the service and the OFF default are consulted only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatModePref();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return (mode);
    }

    /**
     * Same order as getRepeatMode: preference first, defaulting to SEQUENTIAL when unset, so the
     * fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = this.loadShuffleModePref();

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getPlayMode();
                } else {
                    mode = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }

        return (mode);
    }

    /**
     * An absent key yields OFF; a stored string that names no RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return (mode);
    }

    /**
     * An absent key yields SEQUENTIAL; a stored string that names no PlayMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.PlayMode loadShuffleModePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.PlayMode mode = null;

        if (prefs != null) {
            mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }

        return (mode);
    }

    /**
     * The row index saved by saveListPosition is read from this activity's private preferences,
     * defaulting to row 0, and scrolled to directly.
     */
    private void restoreListPosition() {
        int pos = 0;

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION, -1, when no row is fully visible,
     * for instance with an empty list, and 0 is stored instead. The player state and current track
     * index are written to the same file whenever a playlist exists.
     */
    private void saveListPosition() {
        int pos = 0;

        if (this.layoutManager != null) {
            pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates the notification-sound entry in the track context menu and its handler.
     */
    private boolean notificationAllowed = true;

    /**
     * The share item is pinned to the action bar with its icon while shareVisible is true and
     * removed otherwise. The refresh item exists only when refreshNeeded; its reference is kept
     * for the spinner, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res;

        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem shareMenuItem = null;
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        res = super.onCreateOptionsMenu(inflater, menu, false);

        return(res);
    }

    /**
     * Before each showing, the checked entries follow the stored modes: any mode other than
     * SEQUENTIAL checks shuffle on, and repeat falls back to the off entry for any mode other than
     * ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem onItem = null;
                int id = 0;
                Playlist.PlayMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                onItem = shuffleSubMenu.findItem(id);
                if (onItem != null) {
                    onItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode;
                int id = R.id.repeat_mode_off;
                repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currItem = repeatSubMenu.findItem(id);
                if (currItem != null) {
                    currItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledIt = false;

        switch (item.getItemId()) {
            // With a service track, the share text comes from the service's now-playing text:
            // empty text or the no_track string counts as nothing, other text is wrapped in
            // listening_to, and a remote current item adds a space and its URL. Otherwise the
            // playlist's current item is formatted by buildNowPlayingText. If all of this yields
            // nothing, the app name from AppInfo is shared instead.
            case R.id.share: {
                String trackName = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackName = this.audioService.getNowPlayingText();
                    String url = null;

                    if (trackName == null || trackName.length() == 0 || trackName.equals(this.getString(R.string.no_track))) {
                        trackName = "";
                    } else {
                        trackName = this.getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = null;
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        url = currentItem.url;
                        trackName = trackName + url;
                    }
                } else {
                    if (this.playlist != null) {
                        if (this.playlist.getCurrentIndex() != -1) {
                            trackName = this.buildNowPlayingText(this.playlist.getCurrentItem());
                        }
                    }
                }
                if (trackName.length() == 0) {
                    trackName = this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                this.startActivity(sharingIntent);

                handledIt = true;
                break;
            }
            // Stop is sent as an intent carrying the stop action name the service provides;
            // handledIt is set even without a service.
            case R.id.stop:
                if (this.audioService != null) {
                    final Intent finalIntent = new Intent(
                            audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(finalIntent);
                }
                handledIt = true;
                break;
            // The shuffle entries leave handledIt false, so super.onOptionsItemSelected also
            // receives them after the mode changes.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            // Repeat entries act only with a playlist loaded; without one handledIt stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                }
                break;
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledIt = true;
                break;
            case R.id.refresh: {
                // The visible row is saved first so refreshPlaylistView can scroll back to it when
                // the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                String eventName = getAudioEventName();
                String activityName = this.getActivityTitleForAnalytics();

                handledIt = true;
                break;
            }
            default:
                break;
        }

        if (!handledIt) {
            handledIt = super.onOptionsItemSelected(item);
        }

        return (handledIt);
    }

    /**
     * True only when a service and a playlist exist and the service's playlist is the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean res = this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return(res);
    }

    // Builds the context menu for a track; each item's id is the track position.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;

        // For an invalid position the menu gets no entries at all. With an item, its title heads
        // the menu and the track info entry, group 6, is added.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both ringtoneAllowed and a voice-capable device as
        // hasVoiceService reports it.
        if (this.ringtoneAllowed) {
            if (this.hasVoiceService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Download entries, groups 11, 12, 13 and 19, appear only for downloadable items that are
        // not live streams.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Pause and stop act only on the current track of the list the service plays.
        boolean isCurrentTrack = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped();
        // Groups 14 and 15 both call playTrackAt in onContextItemSelected; the group only records
        // whether the row was the current track.
        menu.add(isCurrentTrack ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        if (isCurrentTrack) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // The reset entry appears for the playing track, or for any track while the cache service
        // is bound, because the handler can then reset the cached size.
        if (isCurrentTrack || this.cacheService != null) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledIt = false;
        int index = -1;

        int itemId = item.getItemId();
        // An item id of -1 goes straight to the superclass.
        if (itemId == -1) {
            return (super.onContextItemSelected(item));
        }
        index = itemId;

        // Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // Groups 11 to 19 act on the cache and the player. Every branch sets handledIt, even when
        // it does nothing, so the superclass only sees unknown groups.
        switch (item.getGroupId()) {
            // Stores the item as pending and shows the progress dialog; onPrepareDialog for that
            // dialog takes the pending item and starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = null;
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(AUDIO_TRACK_PROGRESS_DIALOG);
                    }
                }
                handledIt = true;
                break;
            }
            case 1:
                // Set as ringtone
                if (this.ringtoneAllowed) {
                    // With write-settings access the flow goes straight to the storage-permission
                    // step; without it the settings screen is offered first, and onActivityResult
                    // resumes with the storage step once access is granted.
                    if (canWriteSettings()) {
                        this.requestStorageAndApply(RINGTONE_ACTION, index);
                    } else {
                        this.requestWriteSettingsAndApply(RINGTONE_ACTION, index);
                    }
                }

                handledIt = true;
                break;
            case 2:
                // Select this as notification sound
                if (this.notificationAllowed) {
                    // Same two-step permission flow as the ringtone entry, ending in setAsSound
                    // with the notification type.
                    if (canWriteSettings()) {
                        this.requestStorageAndApply(NOTIFICATION_ACTION, index);
                    } else {
                        this.requestWriteSettingsAndApply(NOTIFICATION_ACTION, index);
                    }
                }

                handledIt = true;
                break;
            case 3:
                // Select this as alarm sound
                if (this.alarmAllowed) {
                    // Same two-step permission flow as the ringtone entry, ending in setAsSound
                    // with the alarm type.
                    if (canWriteSettings()) {
                        this.requestStorageAndApply(ALARM_ACTION, index);
                    } else {
                        this.requestWriteSettingsAndApply(ALARM_ACTION, index);
                    }
                }

                handledIt = true;
                break;
            case 4: {
                if (this.shareAllowed) {
                    AudioItem selectedItem = null;
                    Intent sharingIntent = null;
                    String itemTitle = null;

                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            // buildNowPlayingText returns an empty string rather than null when
                            // the item has neither title nor URL, and the app name is shared in
                            // that case.
                            itemTitle = this.buildNowPlayingText(selectedItem);
                            if (itemTitle.length() == 0) {
                                itemTitle = this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        this.startActivity(sharingIntent);
                    }
                }
                handledIt = true;
                break;
            }
            case 11: {
                // Download the track and play it when it is ready.

                AudioItem audioItem = null, queuedItem = null;
                String itemTitle = null;
                Intent actualIntent = null, retrievalIntent = null;
                PendingIntent playbackIntent = null;
                int intentId = -1;

                if (this.playlist == null) {
                    handledIt = true;
                    break;
                }

                audioItem = this.playlist.getItem(itemId);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                    queuedItem = audioItem;
                    // The PLAY intent for AudioService carries the track index, player type,
                    // playlist id, the manager's action prefix and a non-empty title, plus a
                    // PendingIntent that reloads the saved playlist file. Both PendingIntents take
                    // fresh request codes from IdGenerator.nextId, so neither matches an earlier
                    // one with equal intent fields. The cache is then handed playbackIntent,
                    // through the bound service or through a DOWNLOAD intent with AUTOPLAY set.
                    intentId = IdGenerator.nextId();
                    Playlist currentPlaylist = this.playlist;
                    itemTitle = queuedItem.title;
                    actualIntent = new Intent(
                            "com.mivorio.dev614087.app1011310.audio.action.PLAY", null,
                            this, AudioService.class);
                    actualIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX", itemId);
                    actualIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", PODCAST_PLAYER);
                    if (currentPlaylist != null) {
                        actualIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    actualIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio571637_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        actualIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TITLE", itemTitle);
                    }
                    // The load intent names the same playlist file that loadPlaylist and
                    // savePlaylist use.
                    retrievalIntent = Audio571637_PlaylistManager.createLoadIntent(this, "Audio571637_playlist.json");
                    actualIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), retrievalIntent, PendingIntent.FLAG_IMMUTABLE));
                    playbackIntent = PendingIntent.getService(this, intentId, actualIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (playbackIntent != null) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(queuedItem.url, false, true, playbackIntent);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI",
                                    queuedItem.url);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY_INTENT", playbackIntent);
                            this.startService(downloadIntent);
                        }

                        String eventName = getAudioEventName();
                        String activityName = this.getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                handledIt = true;
                break;
            }
            case 12: {
                // Cache it.
                AudioItem audioItem = null;
                String mediaUri = null;

                if (this.playlist == null) {
                    handledIt = true;
                    break;
                }
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                    mediaUri = audioItem.url;
                    // The bound cache service is asked to download only if needed; without a
                    // binding the same request goes out as a DOWNLOAD intent with AUTOPLAY false
                    // and no playback intent.
                    if (this.cacheService != null) {
                        this.cacheService.downloadIfNeeded(mediaUri);
                    } else {
                        final Intent cacheIntent;
                        cacheIntent = new Intent(
                                "com.mivorio.dev614087.app1011310.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI",
                                mediaUri);
                        cacheIntent.putExtra("com.mivorio.dev614087.app1011310.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                handledIt = true;
                break;
            }
            case 13: {
                AudioItem audioItem = null;
                String mediaUri = null;

                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (this.playlist == null || this.cacheService == null) {
                    handledIt = true;
                    break;
                }
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    mediaUri = audioItem.url;
                    this.cacheService.cancelDownload(mediaUri);
                }
                handledIt = true;
                break;
            }
            case 14: {
                playTrackAt(itemId);
                String eventName = getAudioEventName();
                String activityName = this.getActivityTitleForAnalytics();

                handledIt = true;
                break;
            }
            case 15: {
                playTrackAt(itemId);
                String eventName = getAudioEventName();
                String activityName = this.getActivityTitleForAnalytics();

                handledIt = true;
                break;
            }
            case 16: {
                // Pause the media player if media player is on this track.
                if (this.audioService == null || this.playlist == null) {
                    handledIt = true;
                    break;
                }
                // The check is made again because the menu was built earlier and the service may
                // have moved to another track since; the saved position is dropped before the
                // pause action is sent.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setKeepPosition(false);
                    final Intent finalIntent = new Intent(
                            this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(finalIntent);
                }
                handledIt = true;
                break;
            }
            case 17: {
                // Stop the media player if media player is on this track.
                if (this.audioService == null || this.playlist == null) {
                    handledIt = true;
                    break;
                }
                // Same check as for pause; the saved position is dropped and the stop action is
                // sent only for the service's current track of this playlist.
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setKeepPosition(false);
                    final Intent finalIntent = new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(finalIntent);
                }
                handledIt = true;
                break;
            }
            case 18: {
                // Rewind the track to the start, in the player and in the cache.
                if (this.audioService == null || this.playlist == null) {
                    handledIt = true;
                    break;
                }
                // Is this the current track in the current playlist?
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    // seekTo(0) rewinds the player directly and setSize with 0 resets the cache
                    // entry's size; a track that is not current gets only the cache reset.
                    this.audioService.resumePosition = 0;
                    this.audioService.setKeepPosition(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setSize(this.playlist.getUrl(itemId), 0);
                    }
                } else if (this.cacheService != null) {
                    this.cacheService.setSize(this.playlist.getUrl(itemId), 0);
                } else {
                    handledIt = true;
                    break;
                }

                // The list is redrawn so the rows show the reset.
                RecyclerView.Adapter a = this.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

                handledIt = true;
                break;
            }
            case 19: {
                // Delete it from cache
                AudioItem audioItem = null;
                String mediaUri = null;

                if (this.playlist == null) {
                    handledIt = true;
                    break;
                }
                audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    mediaUri = audioItem.url;
                    // Deletion goes through the bound cache service or, without a binding, through
                    // a DELETE intent carrying the track URL.
                    if (this.cacheService != null) {
                        this.cacheService.deleteDownload(mediaUri);
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev614087.app1011310.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev614087.app1011310.extra.FROM_URI", mediaUri);
                        this.startService(deleteIntent);
                    }
                }
                handledIt = true;
                break;
            }
            // Any other group reaches the superclass.
            default:
                handledIt = super.onContextItemSelected(item);
        }

        return(handledIt);
    }

    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * The three action codes double as permission request codes, so onRequestPermissionsResult
     * tells the sound type from requestCode alone; SETTINGS_REQUEST, 50, marks the return from the
     * write-settings screen.
     */
    private static final int RINGTONE_ACTION = 1;
    private static final int NOTIFICATION_ACTION = 2;
    private static final int ALARM_ACTION = 3;

    private static final int SETTINGS_REQUEST = 50;

    /**
     * Carry a sound request across dialogs, permission prompts and the settings screen; -1 in
     * either means none, and the handlers reset both once the request ends.
     */
    private int pendingAction = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then applies it at once when WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it asks for the permission, first through a confirmation dialog when the platform
     * says a rationale should be shown, passing the action as the request code; the answer arrives
     * in onRequestPermissionsResult.
     */
    private void requestStorageAndApply(int action, int trackIndex) {
        this.pendingAction = action;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message;
                message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio571637.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the rationale forgets the
                                        // request, and no permission prompt is shown.
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Audio571637.this.pendingAction = -1;
                                        Audio571637.this.pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio571637.this.pendingAction = -1;
                                Audio571637.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Apply the selected action for the track.
            switch (action) {
                case RINGTONE_ACTION:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ACTION:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ACTION:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is cleared after it has been applied.
            this.pendingAction = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * the dialog being cancelled rather than answered.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        alertDialogBuilder.create().show();
    }

    /**
     * requestCode is the action sent with the request, and the stored track index, not anything in
     * the result, chooses the track. Both pending fields are cleared after every result, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ACTION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_ACTION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_ACTION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingAction = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the request and asks before opening the system screen where the user grants
     * write-settings access to this package; that screen is started for result with
     * SETTINGS_REQUEST so onActivityResult can continue.
     */
    private void requestWriteSettingsAndApply(int action, int trackIndex) {
        this.pendingAction = action;
        this.pendingTrackIndex = trackIndex;

        final String message;
        message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1011310"));
                                Audio571637.this.startActivityForResult(intent, SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio571637.this.pendingAction = -1;
                                Audio571637.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio571637.this.pendingAction = -1;
                                Audio571637.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio571637.this.pendingAction = -1;
                        Audio571637.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists from Android 6.0, API 23; earlier versions have no such
     * runtime check, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return(canWriteSettings);
    }

    /**
     * Takes a stream's status data, clears the running task and the pending item at once, and
     * posts the UI work to the handler so it runs on the thread that created it. The progress
     * dialog is removed and the info fields filled before showingTrackInfo is set and the info
     * dialog shown, because onPrepareDialog fills the dialog only while that flag is true.
     */
    void showShoutcastInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio571637.this.removeDialog(AUDIO_TRACK_PROGRESS_DIALOG);

                    String lineSeparator = System.getProperty("line.separator");
                    StringBuilder builder = null;

                    // metadata is compared by reference with the object ShoutcastInfo.empty()
                    // returns, so only that object counts as empty here.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        // With a song title, the station title, two line separators and the song
                        // title are joined; the item title "Radio" with the song "Tune" gives
                        // "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            builder = new StringBuilder();
                            builder.append(audioItem.title);
                            builder.append(lineSeparator);
                            builder.append(lineSeparator);
                            builder.append(metadata.getSongTitle());
                            Audio571637.this.trackTitle = builder.toString();
                        } else {
                            Audio571637.this.trackTitle = audioItem.title;
                        }

                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // from a string resource.
                        builder = new StringBuilder();
                        int resId;
                        // A non-zero status shows as online.
                        if (metadata.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        builder.append(Audio571637.this.getString(resId));

                        builder.append(lineSeparator);
                        builder.append(Audio571637.this.getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(Audio571637.this.getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(Audio571637.this.getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(Audio571637.this.getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        Audio571637.this.trackShoutcast = builder.toString();
                    } else {
                        Audio571637.this.trackTitle = audioItem.title;

                        Audio571637.this.trackShoutcast = "";
                    }
                    // Artist, album and year are empty for streams, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item.
                    Audio571637.this.trackArtist = "";

                    Audio571637.this.trackAlbum = "";

                    Audio571637.this.trackYear = "";

                    Audio571637.this.trackDescription = audioItem.description;

                    // The scroll offset is reset so the new dialog opens at its top.
                    Audio571637.this.trackInfoScrollY = 0;
                    Audio571637.this.showingTrackInfo = true;
                    Audio571637.this.showDialog(AUDIO_TRACK_INFO_DIALOG);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to badUrl, which onCreate restores from the saved state;
     * onPrepareDialog starts a status fetch only for URLs this accepts.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(this.badUrl));
    }

    /**
     * Ends the track-info fetch: a late cancel finds no task.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * Opens the next info dialog at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Ends the track-info request: no track is pending any more.
     */
    void clearPendingTrack() {
        this.pendingTrackItem = null;
    }

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog hands any other id to the
     * superclass.
     */
    protected static final int AUDIO_TRACK_INFO_DIALOG = 2;
    protected static final int AUDIO_TRACK_PROGRESS_DIALOG = 3;
    /**
     * The info dialog's view is kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Carry the fetched info from the fetch callbacks to onPrepareDialog and through the saved
     * instance state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear;
    String trackShoutcast, trackDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Called once per id until removeDialog discards the instance. The info dialog clears
     * showingTrackInfo on OK or cancel, so the flag saved in onSaveInstanceState is false again.
     * The progress dialog is indeterminate, and cancelling it cancels a running fetch, forgets the
     * pending item and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == AUDIO_TRACK_INFO_DIALOG) {
            this.trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Audio571637.this.showingTrackInfo = false;
                                }
                            }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Audio571637.this.showingTrackInfo = false;
                                }
                            }).create();
        } else if (id == AUDIO_TRACK_PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio571637.this.trackInfoTask != null) {
                        Audio571637.this.trackInfoTask.cancel(true);
                        Audio571637.this.trackInfoTask = null;
                        Audio571637.this.pendingTrackItem = null;
                        Audio571637.this.removeDialog(AUDIO_TRACK_PROGRESS_DIALOG);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == AUDIO_TRACK_INFO_DIALOG) {
            // Nothing is filled unless showingTrackInfo is set and the info view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView textView = null;
            textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string instead.
                if (this.trackTitle != null && this.trackTitle.length() > 0) {
                    textView.setText(this.trackTitle);
                } else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            // Each optional section, artist, album, year, status and description, shows its
            // heading, line view and text only when its string is non-empty, and is set to GONE
            // otherwise so an empty section takes no space.
            View heading = null;
            View label = null;
            textView = null;
            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            label = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = null;
            label = null;
            textView = null;
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            label = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = null;
            label = null;
            textView = null;
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            label = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = null;
            label = null;
            textView = null;
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            label = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = null;
            label = null;
            textView = null;
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            label = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is posted to the ScrollView instead of applied
                    // directly, and only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio571637.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_TRACK_PROGRESS_DIALOG) {
            // Starts the fetch for the pending item. Non-stream items read metadata from an asset
            // or from their URL through a MetadataShowCallback, and each started task is stored in
            // trackInfoTask so cancelling the dialog or destroying the activity can stop it.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.trackType.isStream()) {
                    // Live streams get their info from the server's status page.
                    if (this.isNewUrl(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        ShoutcastInfoTask statusTask = new ShoutcastInfoTask(new TrackLoadCallback(this, audioItem));
                        this.trackInfoTask = statusTask;
                        statusTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // A stream whose URL is null or equals badUrl gets no status fetch;
                    // BasicTrackInfoTask is posted to the handler with the item instead.
                    this.handler.post(new BasicTrackInfoTask(this, audioItem));
                    return;
                }
                this.pendingTrackItem = audioItem;
                MetadataShowCallback listener = new MetadataShowCallback(this, audioItem);
                // Assets are opened by path through the AssetManager; an IOException, such as a
                // missing file, is printed and the basic info is shown instead.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.url;
                        // A playlist still loading after a restore gives no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "audio" and file "a.mp3" the path is "audio/a.mp3"; a null
                        // or empty folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.handler.post(new BasicTrackInfoTask(this, audioItem));
                        return;
                    }
                }
                // Any other item is fetched by its URL.
                UrlMetadataTask remoteTask = new UrlMetadataTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, as after the progress dialog was cancelled, the dialog is
            // removed by a posted task rather than while it is still being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio571637.this.removeDialog(AUDIO_TRACK_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    InfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * volatile, so a value written on another thread is seen by isNewUrl.
     */
    volatile String badUrl;

    /**
     * Only SETTINGS_REQUEST is handled: when access is now granted and a request is still pending,
     * the storage step runs; when access is still missing the request is dropped. super receives
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case SETTINGS_REQUEST:
                if (this.canWriteSettings()) {
                    if (this.pendingAction != -1 && this.pendingTrackIndex != -1) {
                        this.requestStorageAndApply(this.pendingAction, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingAction = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Also true when no TelephonyManager is returned. A device reporting PHONE_TYPE_NONE, such as
     * a tablet without a phone radio, gets false, which hides the ringtone entry and stops
     * setAsSound for ringtones.
     */
    private boolean hasVoiceService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order, and each failure shows a toast and returns: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and for
     * ringtones a voice-capable device. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int type) {
        final int fileType = type;

        if (!this.isExternalStorageMounted()) {
            Toast.makeText(this,
                            this.getString(R.string.unable_to_set_no_external_storage,
                                    getTypeLabel(fileType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        audioItem = null;
        if (this.playlist.isValidIndex(itemIndex)) {
            audioItem = this.playlist.getItem(itemIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isStream()) {
            // A live stream cannot be used as a sound
            Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        if (!this.hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
            return;
        }

        final Intent finalIntent = new Intent(
                this, SetRingtoneService.class);
        finalIntent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.AUDIO_ITEM", audioItem);
        finalIntent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        finalIntent.putExtra("com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_TYPE", type);
        startService(finalIntent);
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeLabel(int type) {
        String label = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return (label);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only storage, reported as
     * "mounted_ro", fails the check.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = "mounted".equals(Environment.getExternalStorageState());

        return (isMounted);
    }

    /**
     * For example, title "Intro", album empty, artist "Band" and year "1999" give "Intro
     * (Band, 1999)". If sharing the URI is allowed, " " and the media URI follow. With no title,
     * the URI alone is used. A non-empty name is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName;
        trackName = "";
        if (item != null) {
            String name = item.title;
            boolean hasName = name != null && name.length() > 0;
            if (hasName) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    // Album comes first, then artist, then year, each joined by ", ", so title
                    // "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)".
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items always get their URL after a space, since name is non-empty in this
                // branch.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
                trackName = name;
            } else {
                // An item with neither a title nor a URI gives an empty name.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackName = item.url;
                }
            }
        }
        // listening_to wraps the result once, at the end, for both branches; an empty result stays
        // empty so callers can replace it.
        return (trackName.length() > 0 ? this.getString(R.string.listening_to, trackName) : trackName);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // The service receives the local playlist first, and the play request names the
            // playlist's current index, or 0 without a playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;

                    final Intent finalIntent = new Intent(
                            audioService.getPlayAction(), null, this, this.audioService.getClass());
                    finalIntent.putExtra("com.mivorio.dev614087.app1011310.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    finalIntent.putExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", PODCAST_PLAYER);
                    this.startService(finalIntent);

                    String eventName = getAudioEventName();
                    String activityName = this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent finalIntent = new Intent(
                            this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(finalIntent);
                }

            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent finalIntent = new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(finalIntent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to it as rewind and
                // skip actions; otherwise only the local current index moves and the list is
                // redrawn, with no playback started.
                if (this.isPlayingThisPlaylist()) {
                    final Intent finalIntent = new Intent(
                            this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    startService(finalIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    final Intent finalIntent = new Intent(
                            this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    startService(finalIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and confirms the new
                // state with a toast.
                if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // 3-state toggle: Off/One/All
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // The current mode is read from preferences on each tap, so a change made through
                // the options menu is where the next step starts.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only while the refresh item is kept and null otherwise, which
     * makes startRefreshAnimation defer its start.
     */
    private MenuItem refreshMenuItem;

    private boolean retainingInstance;

    /**
     * Reconciles the cache service's record for each playlist track with the files on disk, the
     * caching preferences and the player state, and redraws the list afterwards when anything
     * changed. It is started each time the cache service connects and cancelled in onStop, and
     * doInBackground reads the activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        // Brings the cache entries of the playlist's tracks in line with the files on disk
        // and with the state of the audio service.
        @Override
        protected Boolean doInBackground(Object... data) {
            Audio571637 activity = Audio571637.this;
            AudioService service = activity.audioService;
            AudioCacheService cache = activity.cacheService;
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && cache != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled(), autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another playlist, the item from AudioItem.empty() is
                    // compared against instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int where = 0; where < count && !this.isCancelled(); where++) {
                        AudioItem item = activity.playlist.getItem(where);
                        if (item != null) {
                            String trackUri = item.url;
                            boolean playingTrack = item.isSameTrack(currentItem);
                            if (cache.isTracked(trackUri)) {
                                CacheItem cacheItem = cache.getItem(trackUri);
                                // A pinned entry, with its downloaded flag set, is unpinned when
                                // caching is off or its file is gone. An unpinned entry marked
                                // DOWNLOADED is pinned when caching is on and its file exists, and
                                // reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // Pinned
                                    if (!(cachingEnabled && activity.hasCachedFile(trackUri))) {
                                        cache.setPinned(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasCachedFile(trackUri)) {
                                        cache.setPinned(trackUri, true);
                                    } else {
                                        cache.setStatus(trackUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheStatus is read from the cacheItem fetched above. Queued
                                // entries are downloaded when auto-download is on and the item is
                                // downloadable and not a stream; PLAYING or STREAMING goes back to
                                // STOPPED on any track that is not the service's current track of
                                // this playlist.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (autoDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        cache.downloadIfNeeded(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !playingTrack)) {
                                    cache.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while the service
                            // is stopped.
                            if (isCurrentPlaylist && playingTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setStatus(trackUri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cache.setStatus(trackUri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    cache.setStatus(trackUri,
                                            CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin reconciliation runs and play statuses
                    // are left untouched.
                    int count = activity.playlist.size();
                    for (int where = 0; where < count && !this.isCancelled(); where++) {
                        AudioItem item = activity.playlist.getItem(where);
                        if (item != null) {
                            String trackUri = item.url;
                            if (cache.isTracked(trackUri)) {
                                CacheItem cacheItem = cache.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    // Pinned
                                    if (cachingEnabled && activity.hasCachedFile(trackUri)) {
                                        continue;
                                    }
                                    // Unpin it
                                    cache.setPinned(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.hasCachedFile(trackUri)) {
                                        // Pin it
                                        cache.setPinned(trackUri, true);
                                    } else {
                                        cache.setStatus(trackUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                cache = activity.cacheService;
            }
            return (changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when a change was made and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed) {
                if (Audio571637.this.recyclerView != null) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * onStop cancels this task and clears the field; the cache connection stores a new one on each
     * connect.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;

    private CacheManager trackLoader;

    /**
     * True only with a bound cache service, a non-empty track URL and its downloaded file.
     */
    private boolean hasCachedFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getFilePath(url)).exists();
    }

    // Hands the playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist serviceLoadedPlaylist = this.audioService.getPlaylist();
            if (serviceLoadedPlaylist != null) {
                Playlist.checkState();
                // When the service's playlist already matches the activity's, its index is left
                // alone. A playlist with another identity makes the method return without handing
                // anything over. For the same playlist, the service's current item is found in the
                // new copy by item and then by URI; for example, if index 3 no longer holds the
                // playing item and that item sits at index 5 of the new copy, index 5 becomes
                // current.
                if (!serviceLoadedPlaylist.matches(this.playlist)) {
                    if (!serviceLoadedPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int serviceIndex = serviceLoadedPlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceLoadedPlaylist.getItem(serviceIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            serviceIndex = playlist.indexOf(playingItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(playingItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied into the playlist whenever the service had one; the
                // playlist is then handed to the service with its resume position reset.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * For LOADED and EXPANDED, whether the service plays this playlist is decided before the field
     * is replaced: yes when the service has no playlist yet, no when there is no service. The new
     * playlist then takes the stored modes, is synced into the service and shown, and is handed to
     * the service once more when it counted as current.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

            action = intent.getAction();
            if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                Playlist loadedPlaylist = null;
                boolean isCurrentPlaylist = true;

                if (Audio571637.this.audioService == null
                        || (Audio571637.this.audioService.getPlaylist() != null
                        && !Audio571637.this.audioService.getPlaylist().isSamePlaylist(Audio571637.this.playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio571637.this.getRepeatMode();
                Playlist.PlayMode shuffleMode = Audio571637.this.getShuffleMode();

                loadedPlaylist = Audio571637_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio571637.this.playlist = loadedPlaylist;
                    Audio571637.this.playlist.repeatMode = repeatMode;
                    Audio571637.this.playlist.playMode = shuffleMode;
                    Audio571637.this.syncServicePlaylist(Audio571637.this.playlist);
                    Audio571637.this.refreshPlaylistView();
                    Audio571637.this.updateShuffleButton(Audio571637.this.getShuffleMode());
                    Audio571637.this.updateRepeatButton(Audio571637.this.getRepeatMode());

                    // A loaded playlist is saved back at once, now with the current modes and any
                    // index taken over from the service.
                    Audio571637.this.savePlaylist();

                    if (isCurrentPlaylist) {
                        Audio571637.this.audioService.setPlaylist(Audio571637.this.playlist);
                        Audio571637.this.audioService.resumePosition = 0;
                    }

                    Audio571637.this.refreshControls();
                    // When the service is paused on this playlist, the elapsed time starts
                    // blinking.
                    if (Audio571637.this.audioService != null && Audio571637.this.isPlayingThisPlaylist()) {
                        AudioService.PlaybackState trackState;
                        trackState = Audio571637.this.audioService.getState();
                        if (trackState == AudioService.PlaybackState.Paused) {
                            if (Audio571637.this.blinkTimer != null) {
                                Audio571637.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // When the manager reports no loadable playlist, a full expansion is started
                // instead.
                Audio571637.this.expandPlaylist();
            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Unlike a load, no save is sent here, since expandPlaylist asked the manager to
                // save after expanding; the spinner stops even when no playlist came back.
                Playlist loadedPlaylist = null;
                boolean isCurrentPlaylist = true;

                if (Audio571637.this.audioService == null
                        || (Audio571637.this.audioService.getPlaylist() != null
                        && !Audio571637.this.audioService.getPlaylist().isSamePlaylist(Audio571637.this.playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio571637.this.getRepeatMode();
                Playlist.PlayMode shuffleMode = Audio571637.this.getShuffleMode();

                loadedPlaylist = Audio571637_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio571637.this.playlist = loadedPlaylist;
                    Audio571637.this.playlist.repeatMode = repeatMode;
                    Audio571637.this.playlist.playMode = shuffleMode;
                    Audio571637.this.syncServicePlaylist(Audio571637.this.playlist);

                    Audio571637.this.refreshPlaylistView();
                    Audio571637.this.updateShuffleButton(Audio571637.this.getShuffleMode());
                    Audio571637.this.updateRepeatButton(Audio571637.this.getRepeatMode());

                    if (isCurrentPlaylist) {
                        Audio571637.this.audioService.setPlaylist(Audio571637.this.playlist);
                        Audio571637.this.audioService.resumePosition = 0;
                    }

                }
                Audio571637.this.stopRefreshAnimation();

            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {

            } else if ("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The STATUS extra is parsed with valueOf, so it must name a PlaylistManagerStatus
                // constant; only ERROR_EXPANDING changes anything, stopping the spinner.
                PlaylistManagerStatus status;
                String message = null;

                message = intent.getStringExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.STATUS");
                if (message != null) {
                    status = PlaylistManagerStatus.valueOf(message);
                    switch (status) {
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

                            break;
                        case ERROR_EXPANDING:
                            Audio571637.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received while the activity is started, and neither branch changes
     * any state or shows anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

            action = intent.getAction();
            if ("com.mivorio.dev614087.app1011310.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
                // The ringtone was set
            } else if ("com.mivorio.dev614087.app1011310.SetRingtoneService.ERROR".
                    equals(action)) {
                // Setting the ringtone failed

            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private boolean playlistExpandable;
    private boolean pendingAutoPlay;


    /**
     * The player type sent in the bind and play intents.
     */
    private static final int PODCAST_PLAYER = 0;
    /**
     * Overwritten from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    /**
     * -1 means no autoplay request is waiting.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    /**
     * The single toast that showToast reuses.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bind call
     * whose connection may still be pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean shareVisible = true;

    /**
     * On connect the service object is taken from the binder's reference, the controls are
     * refreshed and a paused track of this playlist starts blinking. A non-empty service playlist
     * with the same identity replaces the activity's own, and the adapter switches to it, so both
     * then use one object. A service with an empty or null playlist receives the activity's
     * instead, and a different non-empty playlist is left alone. Waiting autoplay requests run
     * last, before the mode indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Audio571637.this.refreshControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state;
                state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceLoadedPlaylist = null;
                serviceLoadedPlaylist = audioService.getPlaylist();
                if (serviceLoadedPlaylist != null && serviceLoadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(serviceLoadedPlaylist)) {
                        // Take over the service's copy of this playlist
                        playlist = serviceLoadedPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceLoadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                }
                if (Audio571637.this.autoPlayTrack >= 0) {
                    Audio571637.this.playTrackAt(Audio571637.this.autoPlayTrack);
                    Audio571637.this.autoPlayTrack = -1;
                    Audio571637.this.pendingAutoPlay = false;
                } else if (Audio571637.this.pendingAutoPlay) {
                    Audio571637.this.playTrackAt(0);
                    Audio571637.this.pendingAutoPlay = false;
                }
            }
            Audio571637.this.updateShuffleButton(Audio571637.this.getShuffleMode());
            Audio571637.this.updateRepeatButton(Audio571637.this.getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache at the shared file audio_cache.dat and calls mergeAndDelete with the
     * activity's own cache file, before a new sync task reconciles the playlist with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheConnected = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio571637_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        // Clears cacheConnected, so onStop will not unbind and the next onStart binds again;
        // cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            trackLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view's visibility; blinkPhase starts false, so the first
     * tick hides it, and stopBlinking stops the timer and shows the view again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkPhase) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkPhase = !blinkPhase;
            }
        }
    });

    private boolean blinkPhase = false;
    /**
     * Created together with the activity on its thread, so runnables posted to it run on that
     * thread.
     */
    final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Copies the service's position into the seek bar and the elapsed time, then reposts itself on
     * the seek bar after 1000 ms while the service is playing. It stops rescheduling once playback
     * stops, the seek bar is cleared in onStop or the service is null, and a position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int progressMillis = -1;
            if (Audio571637.this.audioService != null) {
                if (Audio571637.this.seekBar != null) {
                    progressMillis = Audio571637.this.audioService.getCurrentPosition();
                    if (progressMillis != -1) {
                        Audio571637.this.seekBar.setProgress(progressMillis);
                        Audio571637.this.setCurrentTimeText(TimeFormatter.format(progressMillis));
                    } else {
                        Audio571637.this.seekBar.setProgress(progressMillis);
                        Audio571637.this.setCurrentTimeText("0:00");
                    }
                    if (Audio571637.this.audioService.isPlaying()) {
                        Audio571637.this.seekBar.postDelayed(Audio571637.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private boolean progressStartPending;

    /**
     * With the refresh item present its action view is expanded at once; without it the start is
     * remembered in progressStartPending, which onCreateOptionsMenu checks when it builds the
     * item.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    private boolean refreshNeeded;

    /**
     * The pending flag is cleared in both cases, so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Looks the seek bar up again on every call. Only when the service plays this playlist is the
     * bar enabled and filled: its maximum is the duration in milliseconds, its progress the
     * current position, with -1 shown as 0:00, and the updater is posted while playing. Otherwise
     * everything resets to zero and no_track, blinking stops, the list is redrawn, and the method
     * returns before the seek listener is installed.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int duration = 0, progress = 0;
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no status text
                    // exists or the status is the no_track string, so a title set from a broadcast
                    // is not overwritten on each refresh; after playTrackAt clears titleView, the
                    // next call writes the service's now-playing text.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    progress = this.audioService.getCurrentPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        String s = TimeFormatter.format(progress);
                        this.setCurrentTimeText(s);
                    } else {
                        progress = 0;
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText("0:00");
                    }
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String s = TimeFormatter.format(duration);
                        this.setTotalTimeText(s);
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    progress = 0;
                    this.seekBar.setProgress(progress);
                }
            } else {
                this.seekBar.setEnabled(false);
                progress = 0;
                this.seekBar.setProgress(progress);

                this.updatePlayPauseVisibility(false);

                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

                return;
            }

            // The listener seeks only for user drags and only while the service still plays this
            // playlist, in milliseconds since the maximum is the duration; the elapsed time
            // follows the thumb even when no seek is sent.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar s, int progressValue, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progressValue);  // progress in ms
                        }
                        String hhmmss = TimeFormatter.format(progressValue);
                        Audio571637.this.setCurrentTimeText(hhmmss);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar s) {
                }
            });
            // audioService is non-null here, because the other branch returned.
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Sends a LOAD request for the playlist file with the given max age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = null;

        intent = new Intent("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.LOAD", null,
                this, Audio571637_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571637_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is set in the manager's static slot before the SAVE request starts, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1011310.Audio571637.PlaylistManager.action.SAVE", null,
                this, Audio571637_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev614087.app1011310.PlaylistManager.extra.FILENAME", "Audio571637_playlist.json");

        Audio571637_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when isPlaying is
     * true and the service plays this playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = false;
        showPause = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and takes the primary tint; every other mode restores the
     * shuffle icon with the secondary tint.
     */
    private void updateShuffleButton(Playlist.PlayMode mode) {
        ImageView img = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * ending with the primary tint, while OFF and any other mode use the plain icon with the
     * secondary tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single toast is created on first use and reused, so quick taps replace its text instead of
     * queueing several toasts; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looked up once and kept across onStop, unlike titleView and seekBar.
     */
    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches the
     * saved state.
     */
    private void setTitleText(String s) {
        this.statusText = s;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(s);
        }
    }

    /**
     * Needs both the timer and the elapsed-time view, and leaves the view visible after the timer
     * stops.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED parses its
     * STATE extra with valueOf, so the extra must name a PlaybackState, and the list is redrawn
     * after any state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

            action = intent.getAction();

            // Only react when the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app1011310.broadcast.STATE_CHANGED".
                    equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev614087.app1011310.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the service's now-playing title and the pause button, stops
                    // blinking and zeroes the progress and time.
                    case Preparing:
                        if (audioService != null) {
                            String title = Audio571637.this.audioService.getNowPlayingText();
                            Audio571637.this.setTitleText(title);
                        }
                        Audio571637.this.updatePlayPauseVisibility(true);
                        Audio571637.this.stopBlinking();
                        if (Audio571637.this.seekBar != null) {
                            Audio571637.this.seekBar.setProgress(0);
                        }

                        Audio571637.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and elapsed time, shows play, and clears the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (Audio571637.this.seekBar == null) {
                            Audio571637.this.seekBar = (SeekBar)Audio571637.this.findViewById(R.id.seekbar);
                        }
                        if (Audio571637.this.seekBar != null) {
                            Audio571637.this.seekBar.setProgress(0);
                        }
                        Audio571637.this.setCurrentTimeText("0:00");
                        Audio571637.this.updatePlayPauseVisibility(false);
                        Audio571637.this.stopBlinking();
                        if (Audio571637.this.statusText != null &&
                                !Audio571637.this.statusText.equals(Audio571637.this.getString(R.string.no_track))) {

                            Audio571637.this.setTitleText("");
                        }
                        break;
                    // Playing runs refreshControls, which reposts the progress updater while the
                    // service plays.
                    case Playing:
                        Audio571637.this.refreshControls();
                        Audio571637.this.updatePlayPauseVisibility(true);
                        Audio571637.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the elapsed time blinking.
                    case Paused:
                        Audio571637.this.updatePlayPauseVisibility(false);
                        if (Audio571637.this.blinkTimer != null) {
                            Audio571637.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter a = Audio571637.this.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1011310.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPosition;

                if (Audio571637.this.seekBar != null) {
                    // The position extra defaults to 0 and is in milliseconds, like the seek bar's
                    // range.
                    currentPosition = intent.getIntExtra("com.mivorio.dev614087.app1011310.extra.SEEK_POSITION", 0);
                    Audio571637.this.seekBar.setProgress(currentPosition);
                    Audio571637.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev614087.app1011310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.NOW_PLAYING_TEXT");
                String text = null;
                // Empty or missing text becomes no_track. While the service is stopped, a
                // non-empty text gives an empty title unless the current title is no_track; a
                // stopped service announcing "Song" over the title "Song" gives "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;
                    if (Audio571637.this.audioService != null) {
                        if (Audio571637.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (Audio571637.this.statusText != null &&
                                    !Audio571637.this.statusText.equals(Audio571637.this.getString(R.string.no_track))) {

                                text = "";
                            }
                        }
                    }
                } else {
                    text = Audio571637.this.getString(R.string.no_track);
                }
                Audio571637.this.setTitleText(text);

            } else if ("com.mivorio.dev614087.app1011310.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app1011310.broadcast.ERROR".equals(action)) {
                String errorMessage = null;

                // An error message, when present, replaces the title; without one the title stays.
                errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1011310.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio571637.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
