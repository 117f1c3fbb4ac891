/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService and the Audio553075_PlaylistManager service alongside it. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, cancels
 * work, unbinds and unregisters in turn. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by the manager; the manager's broadcasts install it,
 * hand it to the service through syncServicePlaylist and refresh the adapter. Playback broadcasts
 * drive the seek bar, time texts, title, play/pause buttons and the paused blinker, while a
 * PlaylistCacheTask reconciles cache entries in the background. Context-menu actions go through
 * write-settings and storage permission steps before SetRingtoneService is started, and managed
 * dialogs 3 and 2 first fetch and then show track metadata.
 */
package com.mivorio.dev872461.app995822;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistAdapter passes this instance for all of these roles. The
 * fields below are shared by the lifecycle callbacks, the service connections, the receivers and
 * the background tasks.
 */
public class Audio553075 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of the screen; isParentReachable asks it
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Index given to ColorUtils.getLabel for the fallback share text; -1 means not yet resolved,
     * and onCreate resolves it once.
     */
    int launcherIndex = -1;
    /**
     * Context-menu group of a set-sound action that is waiting on a permission (1 ringtone, 2
     * notification, 3 alarm), which doubles as the permission request code; -1 when nothing is
     * pending. It is set and cleared together with pendingTrackIndex.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index that the pending set-sound action targets; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarColor;
    /**
     * activeColor tints the enabled controls and inactiveColor tints the mode indicators while
     * their mode is off; applyThemeColors replaces both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested marks
     * a bindService call that has not been undone, so onStart does not bind twice and onStop still
     * unbinds when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds the return value of bindService from onStart and is set again on connect; onStop
     * unbinds the cache service only while it is true.
     */
    private boolean cacheBound;
    /**
     * Phase of the current-time blink: each blinker tick shows the view when this is true and
     * hides it when false, then flips the value.
     */
    private boolean blinkVisible = false;

    private final Handler uiHandler = new Handler();
    private Playlist playlist;
    /**
     * Track index requested by the launch intent, to be played once both the service and the
     * playlist exist; -1 means no request. Whichever of onServiceConnected or
     * refreshPlaylistAdapter first sees both consumes it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Compared by hasNewMetadata with a track URI and saved under "LastBad7Html"; volatile, so a
     * write on one thread is seen by reads on another.
     */
    volatile String lastMetadataHtml;
    /**
     * The running metadata or Shoutcast task behind dialog 3; it is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Track whose info dialog 3 is fetching. It is saved as a parcelable so that a recreated
     * screen can restart the fetch, and the playlist receivers reopen dialog 3 when this is set
     * and no task is running.
     */
    AudioItem pendingTrackItem;
    private SeekBar seekBar;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheTask cacheTask;

    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is there. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * True while the track info dialog is meant to be open. Its OK button and cancel clear it, it
     * is saved across recreation, and onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after the description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the track resource arrays need expansion by the playlist manager; it selects
     * whether the playlist is loaded, expanded and saved through that service.
     */
    private boolean playlistExpandable;
    /**
     * General request to play from track 0 once the service and playlist are both ready. onCreate
     * sets it to false, and it is cleared whenever any deferred play runs.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheCallbacks playlistTask;
    /**
     * Connection to the audio service. On connect it takes the service object from the binder's
     * reference, refreshes the controls, then reconciles playlists: a non-empty service playlist
     * that isSamePlaylist with ours replaces ours in the activity and the adapter, while an empty
     * or absent one is replaced by ours. Deferred auto play runs after that, so playTrack works on
     * the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference yields null, audioService stays null and the playlist block below
            // is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // When the service is paused on this playlist, the blinker is started here, just as
            // the Paused branch of AudioServiceReceiver does. A rebind then looks the same as a
            // live state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both sides must exist; if the playlist has not arrived yet, reconciliation and auto
            // play wait for refreshPlaylistAdapter, which the playlist broadcasts call.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance lets the list show the current index and
                    // player state that the service works on.
                    if (Audio553075.this.playlist.isSamePlaylist(playlist)) {
                        Audio553075.this.playlist = playlist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio553075.this.playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific index wins over the general request. Example: an AutoPlayTrack extra
                // of 4 plays track 4 and clears both requests.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false; // ignore any pending non-specific auto play
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redraws the mode indicators after the service reference is set, because
            // getShuffleMode and getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache files, asks for a load and
     * starts a cache sync pass; the pass needs the playlist as well, and if the playlist is
     * missing it waits for refreshPlaylistAdapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // changeCache is called before requestLoad, and both run before the sync pass that
            // reads the cache entries.
            cacheService.changeCache("audio_cache.dat");
            cacheService.requestLoad("Audio553075_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache pass reference is dropped along with the bound flag.
            playlistTask = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553075_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does not call super, so any handling that a superclass attaches to this callback does not
     * run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen: inflates the control panel, wires the buttons and the list, restores
     * saved state, and then obtains a playlist, either by asking the playlist manager (expandable
     * lists) or by building it at once from resource arrays. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553075_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking one from the stub.
        ViewStub panel = (ViewStub) findViewById(R.id.music_controls);
        if (panel != null) {
            panel.setLayoutResource(R.layout.music_controls);
            panel.setInflatedId(View.NO_ID);
            View built = panel.inflate();
            if (built == null) {
                panel.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that setPlayPauseVisibility also fills
        // and reuses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a later onCreate on the same object keeps the earlier index.
        if (launcherIndex == -1) {
            launcherIndex = ColorUtils.resolveIndex(this);
        }

        // Records that a track-info fetch was in progress when the screen was saved; it forces a
        // playlist load with max age 0 below.
        boolean needFreshInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needFreshInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once so that the panel does not fall back to empty text
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen keeps the launch intent but has played its track already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, the playlist source is chosen now;
        // otherwise an operation is already running and its broadcast will deliver the playlist.
        if (!Audio553075_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553075_track_types, R.array.Audio553075_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Passes a day's max age normally, and 0 when the info dialog was open or a fetch
                // was pending. Example: a restore with GettingTrackInfo set calls loadPlaylist(0).
                loadPlaylist(!showingTrackInfo && !needFreshInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the current modes and handed to the adapter right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553075/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio553075_track_files, R.array.Audio553075_track_titles,
                        R.array.Audio553075_track_descriptions, R.array.Audio553075_track_types);
                tracksBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start expandability is computed here; a recreated screen keeps the flags
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553075_track_types, R.array.Audio553075_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Audio553075_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeColor from the given swatch or, for -1, from the toolbar theme's primary color,
     * derives inactiveColor from the theme's secondary color against it, then tints every player
     * control. Buttons, title and times take the active color, and the shuffle and repeat
     * indicators take the inactive one. An opaque white swatch is also the int -1 and so takes the
     * theme path.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }
        // Starts inactive equal to active, so both have a value when the theme attribute is
        // missing. Example: no toolbar theme and swatch 0xff202020 gives 0xff202020 for both.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * A toolbar background of -1 leaves the panel color unchanged; the text color is passed to
     * applyThemeColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int textColor) {
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private static String getAudioEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless it is bound or a bind is in flight, binds the cache service,
     * registers each of the three local receivers once, and refreshes the controls from whatever
     * service state is known. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Asks for player type 0, the same value the activity writes to
            // audioService.playerType whenever it hands over the playlist.
            Intent intent = new Intent("com.mivorio.dev872461.app995822.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection selects the cache files.
        if (!cacheBound) {
            // Stores whether bindService accepted the request; when it returns false, the next
            // onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev872461.app995822.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start and stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            // Listens on the local broadcast manager only, for playback state, now-playing text,
            // position, track and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app995822.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev872461.app995822.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * For expandable playlists, resets the ad loader and re-reads the manager's status when the
     * screen returns from the background: EXPANDED starts a new expansion and SAVED reloads with a
     * day's max age, while any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio553075_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Stores the list position and player state before the screen is covered, so that
     * restoreListPosition can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Saves the playlist through the manager unless it is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops views that are looked
     * up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio553075_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind counts as well, so a connection that never arrived is still released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With these cleared, setTrackTitle looks up the title view again and updatePlayerUi looks
        // up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running metadata fetch and drops the pending track and the service reference
     * before the base class finishes destruction.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending fetch, info-dialog state, track-info texts, title and refresh flags under
     * the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown and its view exists;
        // otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores a playlist built with the same id, save mode, modes and owner as the synchronous
     * build in onCreate on the manager, then starts the EXPAND action with the four resource array
     * ids, the target file and save-after-expanding. The result returns as PLAYLIST_EXPANDED or as
     * an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553075_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553075/playlist_3";
        builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553075_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553075_track_files);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553075_track_titles);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553075_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553075_track_types);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", "Audio553075_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the saved position, starts a new cache pass and runs any deferred auto play. It
     * does nothing before recyclerView exists.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // Example: an AutoPlayTrack extra of 2 with the service stopped calls playTrack(2) and
            // clears both requests.
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // A deferred auto play starts only when the service is stopped, or when it is
                // paused on a different playlist. A service paused on this same playlist stays
                // paused. Either way, the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative indices are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the playlist. If the adapter has an item there and the service
     * object exists, it hands the playlist to the service and sends a play intent carrying the
     * index, then binds again when the bound flag is down or refreshes the controls otherwise.
     * With no service object, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // A null title view makes updatePlayerUi take the service's now-playing text as the
            // new title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev872461.app995822.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity playlist and the indicator, stores it with a
     * synchronous commit, and shows the toast when the message is non-empty; menu callers pass
     * null, so they get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service's playlist. On SHUFFLE the
     * activity playlist is shuffled, and the service playlist is shuffled only when its order
     * differs from ours or we have none; when both are the same instance, the first shuffle
     * already leaves the orders equal and no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stored preference first. getSavedRepeatMode falls back to OFF when the key is absent and
     * returns null only when getPrefs gives null, so the playlist and service fallbacks are
     * reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL; the stored value defaults to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPref = getPrefs();
        // Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return sharedPref != null ? Playlist.RepeatMode.valueOf(
                sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPref = getPrefs();
        return sharedPref != null ? Playlist.ShuffleMode.valueOf(
                sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index stored under "listIndex" in the activity's own preferences, or to row 0
     * when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (no row fully visible) stored as 0,
     * plus the playlist's player state name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pins the share item with its icon when sharing is enabled and removes it otherwise. The
     * refresh item is kept and remembered only while needRefresh is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks "on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu = menuItem != null ? menuItem.getSubMenu() : null;
        if (submenu != null) {
            int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = submenu.findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true); // select the corresponding radio button
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        submenu = menuItem != null ? menuItem.getSubMenu() : null;
        if (submenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF and any unlisted mode check the "off" item.
            int id = R.id.repeat_mode_off;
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
            menuItem = submenu.findItem(id);
            if (menuItem != null) {
                menuItem.setChecked(true); // select the corresponding radio button
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the mode, current-track, refresh, share and stop items, returning true for handled
     * ones. The repeat items act only with a playlist present, and the shuffle items leave ret
     * false, so super sees them after they are applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so that the refreshed list can
                // scroll back to it.
                saveListState();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                ret = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text comes from the service's now-playing text and link URI while it has a
                // track, otherwise from the playlist's current item, and otherwise from the
                // launcher label.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0 ?
                        getString(R.string.listening_to, ColorUtils.getLabel(this, launcherIndex)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ret = true;
                break;
        }

        if (ret) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the service object and playlist exist and the service's playlist isSamePlaylist
     * with ours; the receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected reads both back. Invalid indices get no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that hasTelephony accepts.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in buildContextMenu. An id of -1 goes straight to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The write-settings permission is checked first, and the storage step
                            // then performs the action once storage writes are granted.
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the chosen item's text, or shows a toast when the item or the
                        // playlist is missing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                String shareText = nowPlaying.length() == 0 ?
                                        getString(R.string.listening_to, ColorUtils.getLabel(this, launcherIndex)) : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Builds a PLAY intent for the service with the track index, player type, playlist
                // id, manager prefix and title, plus a pending intent that reloads the playlist
                // file, and registers it as the after-download action with the cache service.
                // Without a bound cache service, a DOWNLOAD intent carries it instead. Only
                // cacheable, non-live items qualify.
                case 11: // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(), because PendingIntents with equal intents
                            // and the same code share one token, and flags 0 would keep the
                            // earlier extras.
                            int requestCode = NotificationIds.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev872461.app995822.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553075_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev872461.app995822.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio553075_PlaylistManager.createLoadIntent(this,
                                    "Audio553075_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    NotificationIds.next(), loadIntent, 0);
                            autoplayIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            // run the intent after the file is downloaded
                            PendingIntent afterDownloadIntent = PendingIntent.getService(this,
                                    requestCode, autoplayIntent, 0);
                            if (afterDownloadIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, afterDownloadIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT",
                                            afterDownloadIntent);
                                    startService(intent);
                                }

                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Starts a download without autoplay, through the bound cache service or through a
                // DOWNLOAD intent when it is not bound.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev872461.app995822.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Acts only while the cache service is bound; there is no intent fallback here.
                case 13: // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and Stop reach the service only when it is on this playlist and the
                    // chosen index is the current one.
                    if (audioService != null && playlist != null) {
                        boolean isPlayerTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isPlayerTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayerTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isPlayerTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current track, seeks to 0 and zeroes the cached size; for any
                // other track only the cached size is zeroed, and only with the cache service
                // bound. Either change redraws the list.
                case 18: // Start Over
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlayerTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isPlayerTrack) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete Saved Copy
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev872461.app995822.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev872461.app995822.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the item and shows dialog 3, whose onPrepareDialog starts the metadata
                // fetch.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action. If storage writes are not granted, it either shows a rationale
     * dialog whose OK requests the permission or requests it directly, using the action id as
     * request code so onRequestPermissionsResult can run it. If they are granted, the action runs
     * at once and the pending state is cleared.
     */
    private void ensureStoragePermission(final int actionId, final int index) {
        pendingPermissionType = actionId;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads the field, not the parameter, so the request code
                                        // is whatever action is pending when OK is tapped.
                                        ActivityCompat.requestPermissions(Audio553075.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
        } else {
            switch (actionId) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument; the
     * back key or an outside tap reaches the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 match the context-menu groups. The sound is set for pendingTrackIndex
     * when the first result is a grant. The pending state is cleared after every result, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and asks the user; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from there. Negative, other
     * buttons and cancel drop the pending action.
     */
    private void requestWriteSettingsPermission(final int actionId, final int index) {
        pendingPermissionType = actionId;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app995822"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called from the fetch callbacks, which may run off the main thread, so the UI work is posted
     * to uiHandler: it closes dialog 3 and opens dialog 2. Artist, album and year are blanked, and
     * the description comes from the playlist item.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // getting track info

                    // Compared by reference with ShoutcastInfo.empty(). Example: item "Morning"
                    // with song title "News" gives "Morning", two line separators, then "News".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online text. The remaining lines
                        // format listener counts, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastMetadataHtml; a null URI gives false.
     */
    private boolean hasNewMetadata(String uri) {
        return uri != null && !uri.equals(lastMetadataHtml);
    }

    /**
     * Dialog 2 inflates the info view into trackInfoView, where onPrepareDialog and
     * onSaveInstanceState find it, and both ways of closing it clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // stop loading process
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed instance, so it is not restored with
                            // the screen and is built again on the next showDialog(3).
                            removeDialog(3); // getting track info
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2, fills each section and hides its heading, divider and text when the value is
     * null or empty. For dialog 3, starts the fetch for pendingTrackItem; this runs on every
     * showDialog(3), including the one that restores the dialog with the screen.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // track info
            // Leaves the view as it is when the dialog is not meant to be showing or has no view.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, after the new text has
                    // been laid out, since a scroll beyond the old content height would be
                    // clamped.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // getting track info
            final AudioItem audioItem = pendingTrackItem;
            // With nothing to fetch, the dialog is removed in a posted runnable after this prepare
            // call returns.
            if (audioItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3); // getting track info
                        }
                    });
                }
                return;
            }

            // For live streams, unchanged metadata shows empty info at once. Otherwise the Shoutcast
            // task fetches stream info, and a failure is treated as empty.
            if (audioItem.type.isLiveStream()) {
                // Unchanged means hasNewMetadata is false: the URI equals lastMetadataHtml.
                if (!hasNewMetadata(audioItem.uri)) {
                    loadTrackInfo(audioItem, ShoutcastInfo.empty());
                } else {
                    pendingTrackItem = audioItem;

                    // A null result from the task is shown as empty info, the same as a failure.
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoListener() {
                        @Override
                        public void onShoutcastInfoReceived(ShoutcastInfo result) {
                            ShoutcastInfo metadata = result != null ? result : ShoutcastInfo.empty();
                            loadTrackInfo(audioItem, metadata);
                        }

                        @Override
                        public void onShoutcastInfoFailed() {
                            loadTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    });
                    pendingTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            } else {
                pendingTrackItem = audioItem;

                // shared by the asset and the stream metadata tasks
                MetadataCallbacks callbacks = new MetadataCallbacks() {
                    @Override
                    public void onMetadataReceived(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3); // getting track info

                        // The metadata title is preferred over the playlist title.
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2); // track info
                    }

                    @Override
                    public void onMetadataFailed() {
                        // Without tags, only the item's own title and description are shown.
                        new Audio553075_ShowTrackInfoTask(Audio553075.this, audioItem).run();
                    }
                };

                if (audioItem.isAsset()) {
                    // A dialog restored with the screen comes before the playlist, whose folder the
                    // asset needs: the fetch then starts when the playlist arrives.
                    if (playlist == null) {
                        return;
                    }
                    // The asset task gets a file descriptor opened from the app's assets.
                    AssetMetadataTask task = new AssetMetadataTask(callbacks);
                    pendingTask = task;
                    try {
                        // add the folder
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the URI as given.
                            uri = folder + "/" + uri;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3); // getting track info
                                }
                            });
                        }
                    }
                } else {
                    StreamMetadataTask task = new StreamMetadataTask(callbacks);
                    pendingTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings round trip. If the grant is now present and an action is
        // pending, it continues with the storage step; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // user went to the settings to give us permission
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A null manager counts as telephony; PHONE_TYPE_NONE, as on devices with no phone radio, does
     * not.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not live, and that a ringtone has telephony, with a toast at
     * the first failure. It then starts SetRingtoneService with the item, folder and sound type.
     */
    private void setSystemSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // a live stream can't be used as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setSystemSound are named; any other value
     * throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and removed storage fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends a link's URI
     * after a space. Example: title "Blue", artist "Ann", year "1999" and no album give "Blue
     * (Ann, 1999)". An item without a title uses its URI, and a null item gives empty text; the
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String out = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            out = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                out += " (";
                if (hasArtist) {
                    out += artist;
                    if (hasAlbum) {
                        out += ", " + album;
                    }
                    if (hasYear) {
                        out += ", " + year;
                    }
                } else if (hasAlbum) {
                    out += album;
                    if (hasYear) {
                        out += ", " + year;
                    }
                } else if (hasYear) {
                    out += year;
                }
                out += ")";
            }
            if (audioItem.isLink()) {
                if (out.length() > 0) {
                    out += " ";
                }
                out += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            out = audioItem.uri;
        }
        return getString(R.string.listening_to, out);
    }

    /**
     * Play sends the playlist's current index (0 without a playlist). Previous and next go through
     * the service when it is on this playlist, and otherwise move only the list's own current
     * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * Swaps in the progress action view when the refresh item exists; otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu consumes.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Also clears a deferred request, so a later menu build does not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again. When the service is on this playlist, it enables the bar, sets
     * its maximum to the duration, refreshes a stale title, shows position and duration (-1 shown
     * as 0:00), schedules progressUpdater while playing and installs the seek listener. Otherwise
     * it resets everything to no_track and stops the blink. Without a seek bar it does nothing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status is the no_track placeholder.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs one second later and re-posts
                        // itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromUser false. The time text follows the thumb even when the service is
                        // on another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the manager's LOAD action for the playlist file with the given maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which starts an
     * expansion) or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.LOAD", null,
                this, Audio553075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME",
                "Audio553075_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Stores our playlist as the manager's current playlist before starting the SAVE action for
     * the same file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.SAVE", null,
                this, Audio553075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME",
                "Audio553075_playlist.json");
        Audio553075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playback is running on this playlist; the play button shows
     * in every other case.
     */
    private void setPlayPauseVisibility(boolean isRunning) {
        boolean showing = isRunning && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain drawable with the
     * active color; OFF and any other mode use the plain drawable with the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(color);
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; it has no effect before the time view
     * has been looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name; the path from getItemPath is checked on
     * disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service already holds our old instance, only the player state is
                // copied. A different playlist returns early, before the hand-over.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept when its item equals the service's current item;
                    // otherwise the current item is searched in the new list by item and then by
                    // URI. Example: the playing URI sits at index 5 of the new list, so index 5
                    // becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so that the list shows the playing or paused track.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; the Paused state and
     * reconnection start it, and resetBlink stops it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the bar and time text, and re-posts itself every 1000 ms
     * while the service is playing. The chain ends when playback stops or when onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless the service is on this playlist. State changes switch on the
     * state name, position updates move the bar, text changes replace the title, and errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev872461.app995822.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws on a name that is not a PlaybackState constant, and on a
                // missing name. Preparing shows pause and clears the progress, Stopped resets and
                // blanks the title, Playing refreshes everything, and Paused shows play and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        resetBlink();
                        {
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        resetBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisibility(true); // make sure icons show correctly in case does not have focus
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false); // make sure icons show correctly in case does not have focus
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the row states follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev872461.app995822.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev872461.app995822.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev872461.app995822.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, non-empty text is blanked unless the title is the
                // placeholder; null or empty text becomes no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev872461.app995822.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev872461.app995822.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; both branches are empty, so
     * neither broadcast changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev872461.app995822.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist with the current modes, sync it to the
     * service, refresh the adapter, reopen a pending info dialog and redraw the indicators. LOADED
     * also saves the list and refreshes the controls and blink, EXPANDED stops the spinner,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap against the old playlist, so a service that had no
                // playlist or the same one also gets the new instance.
                boolean setOnService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read while playlist still refers to the old list, then applied to the
                // new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio553075_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553075.this.playlist = playlist;
                    Audio553075.this.playlist.repeatMode = repeatMode;
                    Audio553075.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio553075.this.playlist);
                    refreshPlaylistAdapter();
                    if (pendingTrackItem != null && pendingTask == null) {
                        showDialog(3); // getting track info
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved right away through the manager.
                    savePlaylist();
                    if (setOnService) {
                        audioService.setPlaylist(Audio553075.this.playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();

                    // Restarts the blinker when the service is already paused on this list, the
                    // same as a live Paused broadcast would.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setOnService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio553075_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio553075.this.playlist = playlist;
                    Audio553075.this.playlist.repeatMode = repeatMode;
                    Audio553075.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio553075.this.playlist);
                    refreshPlaylistAdapter();
                    if (pendingTrackItem != null && pendingTask == null) {
                        showDialog(3); // getting track info
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setOnService) {
                        audioService.setPlaylist(Audio553075.this.playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner does not stay
                // on.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.ERROR".equals(action)) {
                // some action failed
                String statusName = intent.getStringExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh cache sync pass once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // A running pass is cancelled, so at most one pass is current; cancel(true)
            // interrupts, and the loop stops at its next isCancelled check.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            // The activity reference must be set before execute, because doInBackground reads
            // every field through it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback on a background
     * thread, reading the activity's fields. It returns whether any entry changed, and
     * onPostExecute then redraws the list unless the pass was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio553075 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            // Checked again because the pass runs later on another thread, after either reference
            // may have changed.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean confirmCache = CachePrefs.isSyncEnabled();
                boolean confirmQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for its
                    // current item, so item.matches gives no active row.
                    AudioItem serviceItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int ii = 0; ii < size; ii++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.matches(serviceItem);

                            // Only entries the cache counts as downloaded are checked. An
                            // available entry whose file is not confirmed, because sync is off or
                            // the file is missing, loses its flag; an unavailable DOWNLOADED entry
                            // regains it when its file is confirmed and is reset to NONE
                            // otherwise.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(confirmCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (confirmCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With isAutoDownloadEnabled() true, queued items that are
                                // cacheable and not live are started. PLAYING or STREAMING on
                                // anything but the service's current item becomes STOPPED.
                                if (confirmQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isActiveItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The row the service is on takes STREAMING, PLAYING or PAUSED from
                            // the service on each pass, whether or not it is downloaded.
                            if (isActive && isActiveItem) {
                                // the item the service is on
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        update = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        update = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and continue skips the
                    // change mark for entries left as they were.
                    int size = activity.playlist.size();
                    for (int ii = 0; ii < size; ii++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (confirmCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (confirmCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        /**
         * Empty; AsyncTask does not call onPostExecute after a cancel, so a cancelled pass redraws
         * nothing.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
