/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and per-track
 * context actions for ringtones, sharing, downloads and track info. Playback runs in AudioService
 * and download state in AudioCacheService, both bound in onStart and unbound in onStop; the
 * playlist comes either straight from resource arrays or from Audio553065_PlaylistManager, which
 * loads, expands and saves a JSON file and reports back through local broadcasts. The playlist,
 * audioService and cacheService fields are shared by the two service connections, the broadcast
 * receivers and the menu handlers, and most paths end in refreshList or updatePlayerUi to redraw.
 * A background CacheSyncTask reconciles each track's cache state with the files on disk and the
 * service's playback state. Track-info dialogs fetch metadata asynchronously and post results back
 * to the UI thread through the handler.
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
 * The activity is its own click listener for the transport buttons, and it receives
 * PlaylistAdapter's row click and context-menu callbacks, so taps on rows reach playTrack and long
 * presses reach buildContextMenu.
 */
public class Audio553065 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It stays apart from the permission request codes 1, 2 and 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. The group selects the branch in onContextItemSelected while the item
     * id carries the track position. The literal request codes 1, 2 and 3 used by the permission
     * flow happen to equal the first three groups.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_SHOW_INFO = 6;
    /**
     * Further groups handled by onContextItemSelected for download, cache and transport actions on
     * a single track.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_AND_CACHE = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * The playlist JSON file name, given to the playlist manager for load, save, expand and the
     * reload PendingIntent built for download-and-play.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio553065_playlist.json";
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Name of the shared preferences file that holds repeat and shuffle modes; see getPlayerPrefs.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev872461.app995822.AudioActivity";
    /**
     * Keys in the per-activity preferences that savePlayerState writes and restoreListPosition
     * reads.
     */
    private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String KEY_LIST_TOP_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Both store an enum name(), which readSavedRepeatMode and readSavedShuffleMode turn back into
     * constants with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Holds pendingItem as a Parcelable so a track-info fetch in progress can be restarted after
     * the screen is recreated.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Carry the deferred-spinner and refresh-menu flags across recreation, since the options menu
     * is rebuilt after onCreate.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Window color from the toolbar swatch, applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last written to the title view; set only in setTrackTitle, so it is known
     * even when the view is missing and can be saved in the bundle.
     */
    private String statusText;
    /**
     * Null until playerConnection connects, and set to null in onDestroy; every use is
     * null-checked.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null only between registration in onStart and unregistration in onStop;
     * the null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; when null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one running cache sync pass; startCacheSync cancels it before starting another and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved with the screen and reapplied by
     * onPrepareDialog, reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Fields rendered by onPrepareDialog; a null or empty value hides that section's heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set from the context menu, cleared when a result
     * arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or Shoutcast task, kept so that cancelling the progress dialog or
     * destroying the screen can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last live stream whose Shoutcast fetch failed. It is written from a task callback
     * and read on the UI thread, so volatile makes the write visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from the playlist manager's expansion of the resource arrays
     * rather than being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start the first track once both playlist and
     * service are present, then clear it.
     */
    private boolean playOnReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu; null until the menu is built or when the refresh
     * entry is removed, which is what startRefreshSpinner checks.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel, and saved so
     * the dialog can reopen after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallbacks cacheCallbacks;

    /**
     * Views looked up lazily. onStop sets titleView and seekBar to null so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * At most one of these two is shown at a time, switched by setPlayButtonsVisible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate resolves it with ColorUtils, and the share fallbacks use
     * it to pick a label.
     */
    int themeIndex = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, -1 for none; pendingPermissionExtra holds the
     * track position. Both survive the rationale dialog, the settings screen and the permission
     * result, and are reset to -1 at each exit.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick shuffle or repeat toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors replaces them from the toolbar theme in onCreate and
     * again when a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the fixed key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * playerBound turns true only once the service connects, while bindPending marks a bind that
     * has been asked for. onStop unbinds when either is set, because bindService was called in
     * both cases.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;
    /**
     * Gates for the context menu entries and the share action. All start true, and
     * buildContextMenu and onContextItemSelected check them again.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAction = true;
    /**
     * Phase of the pause blink: the value the current-time view is given on the next tick, flipped
     * after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * Metadata callbacks use it to leave their worker threads.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play once from the launch intent's "AutoPlayTrack" extra, -1 for none;
     * onServiceConnected or refreshList consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * On connection: refresh the controls, resume the blink if paused, sync playlists with the
     * service, then handle a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // null checks below cover that reference being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            // Runs before the playlist sync, so while the service holds another playlist the
            // controls show the no-track state.
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                titleBlinker.start();
            }
            // If the service already holds this playlist, the service's instance is adopted so
            // both sides share one current index and state. If its queue is empty it receives
            // ours. A different non-empty playlist in the service is left playing.
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue != null && queue.size() != 0) {
                    if (playlist.isSamePlaylist(queue)) {
                        playlist = queue;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch intent's track takes precedence over playOnReady; both are cleared so
                // a later reconnection does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnReady = false;
                } else if (playOnReady) {
                    playTrack(0);
                    playOnReady = false;
                }
            }
            // Icons follow the saved modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy.
            playerBound = false;
        }
    };
    /**
     * On connection the service is pointed at its cache data file, loads this screen's cache file,
     * and a sync pass reconciles the list with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeCache("audio_cache.dat");
            cacheService.requestLoad("Audio553065_cache.dat");
            // Does nothing while the playlist is still null; refreshList starts the pass once the
            // playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is reset so the next onStart binds again.
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it, so consecutive ticks alternate
            // VISIBLE and INVISIBLE: with timeVisible false the view is hidden and the next tick
            // shows it.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as this activity's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553065_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553065_activity_title);
        // With View.NO_ID the inflated view keeps the id from its own layout instead of taking one
        // from the stub; onToolbarSwatchReady later finds the controls bar by id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change,
        // which suits the frequent notifyDataSetChanged calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ColorUtils.resolveIndex(this);
        }
        boolean startedGetInfo;
        // Restoring from a bundle: startedGetInfo becomes true when the info dialog was open or a
        // fetch was pending, which changes the load age below.
        if (state != null) {
            startedGetInfo = state.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = startedGetInfo;
            lastBadHtml = state.getString(KEY_LAST_BAD_HTML);
            // A restored pendingItem is re-fetched when the progress dialog is recreated; an asset
            // item waits for the playlist, as onPrepareDialog explains.
            pendingItem = (AudioItem) state.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                startedGetInfo = true;
            }
            trackInfoTitle = state.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            startedGetInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen keeps the launch intent but has played its track already.
        if (intent != null && state == null) {
            // Only the auto-play index is taken from the intent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts only through autoPlayIndex or a user action.
        playOnReady = false;
        // If the manager is already loading, for example for a previous instance of this screen,
        // no second request is made; the playlist arrives by broadcast.
        if (!Audio553065_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio553065_track_types,
                    R.array.Audio553065_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A plain start accepts a saved file up to 86,400,000 ms (one day) old; when the
                // info dialog was showing or a fetch pending, a max age of 0 is sent instead.
                loadPlaylistFile(!showingTrackInfo && !startedGetInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Fixed id that isSamePlaylist comparisons with the service's queue rely on;
                // expandPlaylist uses the same id.
                builder.id = "Audio553065/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio553065_track_files,
                        R.array.Audio553065_track_titles,
                        R.array.Audio553065_track_descriptions,
                        R.array.Audio553065_track_types);
                tracksBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                // Modes come from preferences so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // While a load is running, the expandable flags are set only on a fresh start, because
            // a recreated screen already restored them from the bundle.
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553065_track_types,
                        R.array.Audio553065_track_files);
            }
            // Re-shows the spinner for an expansion started by an earlier instance; if the menu
            // does not exist yet it is deferred.
            if (Audio553065_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ad banner placed in the content layout.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * extractedPrimary -1 means read the primary color from the toolbar theme style; any other
     * value is used directly. The accent starts equal to the primary and is replaced by the
     * style's secondary color, with the primary passed as its fallback. Transport buttons, title
     * and times take the primary tint; shuffle and repeat take the accent.
     */
    private void applyThemeColors(int extractedPrimary) {
        if (extractedPrimary == -1) {
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            // A zero attribute resource id means the theme has no toolbar style, and the current
            // primary is kept.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            primaryColor = extractedPrimary;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainStyle(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int primaryColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout iconsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (iconsLayout != null) {
                iconsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventPrefix() {
        // Lower-cases the activity type and appends "_event", giving "audio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while one is outstanding; onStop unbinds, connected or
        // not, and resets both flags together.
        if (!playerBound && !bindPending) {
            // Set before bindService so a second onStart or playTrack does not bind again while
            // this bind is outstanding.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev872461.app995822.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0, matching the playerType of 0 this activity writes into the service
            // elsewhere.
            intent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection selects the cache files.
        if (!cacheBound) {
            // Unlike the player binding, cacheBound takes bindService's result right away, so
            // onStop unbinds whenever binding was started; cacheConnection sets it again when the
            // service connects.
            cacheBound = bindService(new Intent("com.mivorio.dev872461.app995822.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists every service broadcast that AudioServiceReceiver dispatches on; an
        // action missing here is never delivered to it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app995822.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app995822.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app995822.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app995822.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app995822.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app995822.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the player connects this shows the stopped, no-track state; onServiceConnected
        // runs it again with the service.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio553065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        savePlayerState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio553065_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds while a bind is still pending too, because bindService has already been called
        // for it.
        if (playerBound || bindPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forces fresh view lookups after a restart, and lets progressUpdater stop rescheduling
        // because its seekBar check fails.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner is not restarted when the menu is
        // rebuilt.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch. onSaveInstanceState has already run by now, so
        // pendingItem is in the bundle before being cleared here.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // pendingItem is written only when a fetch is in progress, so onCreate reads null
        // otherwise.
        if (pendingItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live ScrollView only while the dialog is open;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds an empty playlist carrying the fixed id and current modes, hands it to the manager
     * through its static setter, and asks the manager to expand the resource arrays into it and
     * save the JSON afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553065_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553065/playlist_1";
        builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static handoff must happen before startService so the manager finds this playlist
        // when it handles the intent.
        Audio553065_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553065_track_files);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553065_track_titles);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553065_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553065_track_types);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner now, or defers it until the menu exists.
        startRefreshSpinner();
    }

    /**
     * Installs the current playlist in the list, creating the adapter the first time and swapping
     * its playlist afterwards, then restores the scroll position and starts a cache sync.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio553065));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            startCacheSync();
            // Auto-play only starts when it will not cut into other playback: the service must be
            // stopped, or paused on a different playlist. Example: service paused on this same
            // playlist, so autoPlayIndex is dropped without playing.
            if (playlist != null && audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (!playOnReady) {
                    return;
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                playOnReady = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist to index, hands the playlist to the service and sends it a play intent
     * for that index. The adapter must return an item and the service must be connected, otherwise
     * nothing is sent.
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
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Nulling titleView makes updatePlayerUi rewrite the title with the service's
            // now-playing text instead of keeping the old one.
            titleView = null;
            // If not yet bound, the start intent is reused to bind; onServiceConnected then
            // refreshes the controls.
            if (!playerBound) {
                bindPending = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Repeat and shuffle live in this named file, while list position
        // and player state use getPreferences, which is kept per activity class.
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and writes the mode name
     * with commit, which writes synchronously. A toast appears only for non-empty text, so menu
     * choices, which pass null, show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Shuffling reorders the activity's playlist, then the service's playlist gets the same mode.
     * The service's copy is shuffled separately only when hasSameOrder says its order differs from
     * ours, so a copy that already matches is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Saved preferences win. readSavedRepeatMode falls back to OFF and returns null only when
     * there are no preferences, so only then are the playlist, the service and finally OFF
     * consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads the first fully visible row saved by savePlayerState; with nothing saved the default 0
     * scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listTop = prefs.getInt(KEY_LIST_TOP_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listTop);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, and 0 is stored instead. Player state and current index are stored only when
     * a playlist exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_TOP_INDEX, topIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                MenuItem shuffleItem = sub.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                // OFF and any other mode check the off entry; ONE_TRACK and ALL_TRACKS have their
                // own.
                int i = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(i);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the reloaded list can scroll back
                // to it.
                savePlayerState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds the share text. Example: now-playing text "Song A" and a current link item
            // with uri U give listening_to("Song A") + " " + U. Now-playing text equal to the
            // no_track string is skipped.
            case R.id.share:
                String title;
                String extra;
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isLink()) {
                        extra = playingItem.uri;
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + extra;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    subject = describeItem(playlist.getCurrentItem());
                }
                // As a last resort the text names the label for themeIndex.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, themeIndex));
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(send);
                handled = true;
                break;
            case R.id.stop:
                // Stopping goes through a service intent instead of a direct call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's queue is this playlist. Most service-driven UI updates are
        // gated on it so another screen's playback does not show here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_GROUP_SHOW_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            if (ringtoneMenu && isPhoneCapable()) {
                contextMenu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenu) {
                contextMenu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenu) {
                contextMenu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenu) {
                contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneMenu) {
                        // On Android M and later, writing system sound settings needs the
                        // write-settings grant first, which sends the user to the system screen
                        // and resumes in onActivityResult; with it, the storage permission is
                        // checked next.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, itemIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, itemIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmMenu) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, itemIndex);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareMenu) {
                        intent = null;
                        // Share shows a toast when there is no playlist or no item at the
                        // position, and sends nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHOW_INFO:
                    // Storing pendingItem before showDialog matters: onPrepareDialog reads it to
                    // start the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play: builds a PendingIntent that plays this track in this playlist
                // and hands it to the cache service to fire when the download completes. Live
                // streams and non-cacheable items are skipped.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep separate PendingIntents apart.
                            // PendingIntent matching ignores extras, so reusing one code could
                            // return an earlier intent with stale extras.
                            int requestCode = NotificationIds.next();
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev872461.app995822.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553065_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev872461.app995822.extra.TITLE", trackTitle);
                            }
                            // A nested PendingIntent lets the service ask the manager to reload
                            // the playlist JSON, for when it starts playback with no playlist
                            // loaded.
                            Intent loadIntent = Audio553065_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_JSON_FILENAME);
                            playIntent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // When bound the cache service is called directly; otherwise the
                                // same request is sent as a DOWNLOAD intent with the autoplay
                                // extras.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent intentAudioCache = new Intent(
                                            "com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intentAudioCache.putExtra(
                                            "com.mivorio.dev872461.app995822.extra.FROM_URI",
                                            audioItem.uri);
                                    intentAudioCache.putExtra(
                                            "com.mivorio.dev872461.app995822.extra.AUTOPLAY", true);
                                    intentAudioCache.putExtra(
                                            "com.mivorio.dev872461.app995822.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intentAudioCache);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD:
                    // A download without autoplay, with the same cacheable, non-live filter.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intentAudioCache = new Intent(
                                        "com.mivorio.dev872461.app995822.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentAudioCache.putExtra(
                                        "com.mivorio.dev872461.app995822.extra.FROM_URI",
                                        audioItem.uri);
                                intentAudioCache.putExtra(
                                        "com.mivorio.dev872461.app995822.extra.AUTOPLAY", false);
                                startService(intentAudioCache);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY:
                    playTrack(itemIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_GROUP_PLAY_AND_CACHE:
                    playTrack(itemIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_GROUP_PAUSE:
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist, so other rows cannot stop unrelated playback.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_GROUP_RESET_POSITION:
                    // For the current track the service seeks to 0 and the cache item's size is
                    // set to 0; for any other track only the cache item is reset. The list redraws
                    // only when one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                            }
                            refreshNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    // Deletes the cached copy directly when bound, otherwise through a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                                break;
                            } else {
                                Intent intentAudioCache = new Intent(
                                        "com.mivorio.dev872461.app995822.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentAudioCache.putExtra(
                                        "com.mivorio.dev872461.app995822.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intentAudioCache);
                                break;
                            }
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
     * Remembers the request so a later result callback knows which sound and track to set. Without
     * storage permission it shows a rationale dialog or asks directly, and the answer comes to
     * onRequestPermissionsResult with the same code 1, 2 or 3. With permission it sets the sound
     * at once and clears the pending values.
     */
    private void checkPermissionAndSet(int permissionRequest, int trackPosition) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionExtra = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int inWhich) {
                                switch (inWhich) {
                                    // Only the positive button sends the request; any other
                                    // button, or a cancel, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionExtra = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter, so the request
                                        // code is whatever is pending when the button is tapped.
                                        ActivityCompat.requestPermissions(Audio553065.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionExtra = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // 1, 2 and 3 map to ringtone, notification and alarm types; any other value sets
            // nothing.
            switch (permissionRequest) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers back press or an outside tap.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Opens the system write-settings screen for this package. The pending request stays set while
     * the user is there, so onActivityResult can continue the flow.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackPosition) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionExtra = trackPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app995822"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists for this, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from task callbacks that may run off the UI thread. Pending fields are cleared at
     * once and the dialog work is posted to the handler. The empty ShoutcastInfo is compared by
     * reference and means no stream info.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem itemCopy = item;
            final ShoutcastInfo shoutcastCopy = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (shoutcastCopy != null && shoutcastCopy != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song title; without one it is the item title alone.
                        if (shoutcastCopy.getSongTitle().length() > 0) {
                            trackInfoTitle = itemCopy.title + lineSeparator + lineSeparator + shoutcastCopy.getSongTitle();
                        } else {
                            trackInfoTitle = itemCopy.title;
                        }
                        // Status non-zero shows the online string, zero the offline one, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (getString(
                                shoutcastCopy.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator)
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastCopy.currentListeners,
                                shoutcastCopy.uniqueListeners) + lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastCopy.peakListeners) + lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                shoutcastCopy.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                shoutcastCopy.bitrate);
                    } else {
                        trackInfoTitle = itemCopy.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemCopy.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(itemCopy.uri);
                }
            });
        }
    }

    /**
     * Starts a fresh cache sync pass once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // cancel(true) asks the previous pass to stop; its loop checks isCancelled, and
            // onPostExecute skips the redraw for a cancelled pass.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The owner reference is set before execute so doInBackground can read the activity's
            // fields.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a worker thread and reads the owner's playlist and services. It returns whether any
     * cache entry changed, so the list redraws only when needed.
     */
    private final class CacheSyncTask extends AsyncTask {

        Audio553065 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // Sync enables checking cached files on disk; auto-download enables starting
                // queued downloads.
                boolean syncEnabled = CachePrefs.isSyncEnabled();
                boolean encacheEnabled = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // For another playlist the empty item stands in for the current one, so
                    // matches() finds no current row.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(current);
                            // Keeps the available flag in line with the file on disk. Example:
                            // flag set and file missing gives flag false; DOWNLOADED without the
                            // flag and file present gives flag true; file missing gives state
                            // NONE.
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cache = owner.cacheService.getCacheItem(uri);
                                if (cache.available) {
                                    if (!(syncEnabled && owner.isCachedFileAvailable(cache.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (syncEnabled && owner.isCachedFileAvailable(cache.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // State is read from the CacheItem fetched at the top of this
                                // step.
                                CacheItem.CacheState state = cache.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for cacheable non-live tracks.
                                if (encacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service even when it is not
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only file availability is reconciled; continue
                    // skips entries that are already consistent, so they do not count as changes.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (syncEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (syncEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground's autoboxed result.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev872461.app995822.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles service broadcasts only while the service's queue is this playlist; otherwise every
     * action is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev872461.app995822.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws on a null or
                    // unknown value.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // A new track is starting: show its title and the pause button, stop the
                        // blink and reset the position to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayButtonsVisible(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            setPlayButtonsVisible(true);
                            stopTitleBlink();
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            setPlayButtonsVisible(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            // seekBar may have been nulled by onStop, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setPlayButtonsVisible(false);
                            stopTitleBlink();
                            // The title is cleared unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their state indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev872461.app995822.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null; updatePlayerUi looks it
                    // up again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev872461.app995822.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev872461.app995822.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String descr = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text becomes "" only when
                    // the service is stopped and the title shows something other than no-track.
                    if (descr == null || descr.length() == 0) {
                        descr = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(
                            getString(R.string.no_track)))) {
                        descr = "";
                    }
                    setTrackTitle(descr);
                } else if (!"com.mivorio.dev872461.app995822.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev872461.app995822.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev872461.app995822.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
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

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;
                // Decided before the swap: playing is true when the service holds no playlist or
                // holds this one, and false with no service or a different playlist.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                } else {
                    playing = true;
                }
                // Modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode fall back to the playlist's own fields when preferences are
                // missing.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist loaded = Audio553065_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // A fetch restored without a task, such as an asset item that needed the
                    // playlist's folder, is restarted by showing the progress dialog again.
                    if (pendingItem != null && pendingTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                } else {
                    playing = true;
                }
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist expanded = Audio553065_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (pendingItem != null && pendingTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only an expansion error has visible effect here, stopping the spinner; load
                    // and save errors return quietly.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist and hands it to the service.
    private void mergeServicePlaylist(Playlist target) {
        // If the service's queue is already the target instance, only the player state is copied.
        // If it is a different playlist, nothing is handed over and the service keeps its own.
        if (audioService != null && target != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.prepareMerge();
                if (!queue.isSameInstance(playlist)) {
                    if (!queue.isSamePlaylist(target)) {
                        return;
                    }
                    // Finds the service's track in the new list: the queue's index if it still
                    // matches the current item, otherwise a search by item, then by uri. Example:
                    // queue index 3 but the track now sits at 5 in the new list, so indexOf
                    // returns 5.
                    int position = queue.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(queue.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = target.indexOf(currentItem);
                            if (position == -1) {
                                position = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position that is not valid in the new list leaves its current index
                    // unchanged.
                    if (target.isValidIndex(position)) {
                        target.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state; with no queue in the service it
                // is handed over without it.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 0;
        }
    }

    /**
     * Shows the spinner now if the refresh item exists, otherwise sets a flag that
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Removes the spinner if shown and clears the deferred request in either case.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. The seek bar is looked up on
     * every call, and without the layout nothing happens. When the service is missing or playing
     * another playlist the controls reset to a disabled no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so positions from the service map
                // directly onto it.
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the view must be looked up again or it
                // currently shows no text or the no-track string, so a custom status line is kept.
                if (titleView == null || (statusText == null || statusText.equals(
                        getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTime(TimeFormatter.format(total));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second position poll while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only within this playlist; programmatic progress
                    // updates do not feed back into the service.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

            });
            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Polls the position every 1000 ms while the service plays and stops rescheduling once it does
     * not, or once seekBar or the service is null. A position of -1 goes to setProgress, which
     * clamps it to the bar's minimum, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the JSON if no older than maxAge milliseconds; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.action.LOAD", null,
                this, Audio553065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static field before startService, so the save
     * writes the current list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.action.SAVE", null,
                this, Audio553065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME",
                PLAYLIST_JSON_FILENAME);
        Audio553065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The parameter means playing, but the pause button appears only when that is true and the
     * service is also on this playlist; otherwise play is shown. One button is GONE whenever the
     * other is visible.
     */
    private void setPlayButtonsVisible(boolean visible) {
        boolean showPauseButton = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on only changes the tint to the primary color; shuffle off also resets the drawable
     * and uses the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * The drawable and tint show the mode: repeat-one drawable for ONE_TRACK, primary tint for
     * ONE_TRACK and ALL_TRACKS, accent tint for OFF and anything else.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looked up on first use and kept; a missing view makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is made visible again so a blink stopped mid-cycle does not leave the time hidden.
     * If the time view was never looked up, nothing is done.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty or null name counts as unavailable; otherwise the file must exist at the path the
     * cache service resolves for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Compares a stream uri with the last one whose Shoutcast fetch failed; a match returns false,
     * and onPrepareDialog then shows basic info without fetching again.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a fetch runs cancels it and removes the dialog so the next
                // request builds it afresh; without a task the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section follows the same rule: a non-empty value shows heading, divider
                // line and text; an empty or null value hides all three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the ScrollView knows
                        // the text height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch Shoutcast stats unless their uri failed last time. Assets are
            // read from the app's assets, and other items through a stream metadata task.
            final AudioItem itemCopy = pendingItem;
            if (itemCopy != null) {
                if (itemCopy.type.isLiveStream()) {
                    if (hasNewHtml(itemCopy.uri)) {
                        pendingItem = itemCopy;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener() {
                            @Override
                            public void onShoutcastInfoReceived(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(itemCopy, shoutcastInfo);
                            }

                            @Override
                            public void onShoutcastInfoFailed() {
                                lastBadHtml = itemCopy.uri;
                                showTrackInfo(itemCopy, ShoutcastInfo.empty());
                            }
                        };
                        // The task is kept in pendingTask so cancelling the dialog can stop it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{itemCopy.uri});
                        return;
                    }
                    showTrackInfo(itemCopy, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = itemCopy;
                MetadataCallbacks callbacks = new MetadataCallbacks() {
                    @Override
                    public void onMetadataReceived(final String title, final String album,
                                                   final String artist, final String year) {
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = itemCopy.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }

                    @Override
                    public void onMetadataFailed() {
                        showTrackInfo(itemCopy, ShoutcastInfo.empty());
                    }
                };
                // The asset path is the playlist folder joined with the uri. Example: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens the uri
                // as is.
                if (itemCopy.isAsset()) {
                    // A dialog restored with the screen comes before the playlist, whose folder the
                    // asset needs: the fetch then starts when the playlist arrives.
                    if (playlist == null) {
                        return;
                    }
                    AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                    pendingTask = assetTask;
                    try {
                        String path = itemCopy.uri;
                        String prefix = playlist.folder;
                        String assetName = prefix != null && !"".equals(prefix) ? prefix + "/" + path : path;
                        // openFd throws IOException for a missing asset; the catch then shows
                        // basic info from the item alone.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(itemCopy, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining items read metadata from their uri.
                StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);
                pendingTask = streamTask;
                streamTask.execute(new String[]{itemCopy.uri});
                return;
            }
            // With no pending item, such as a progress dialog restored after its fetch ended, the
            // dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                    checkPermissionAndSet(pendingPermissionRequest, pendingPermissionExtra);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE have no phone radio and return false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones. Each failure shows a toast; otherwise SetRingtoneService gets
     * the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev872461.app995822.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra(
                            "com.mivorio.dev872461.app995822.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev872461.app995822.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types above; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats an item for sharing. Example: title "T", album "A", no artist, year "Y" gives "T (A,
     * Y)", and a link item then adds " " and its uri. With no title only the uri is used, with no
     * details and no link suffix. The result is passed to the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String baseTitle = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    baseTitle = item.uri;
                }
            } else {
                baseTitle = title;
                boolean haveAlbum;
                boolean haveArtist;
                boolean haveYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album == null || album.length() <= 0) {
                    haveAlbum = false;
                } else {
                    haveAlbum = true;
                }
                if (artist == null || artist.length() <= 0) {
                    haveArtist = false;
                } else {
                    haveArtist = true;
                }
                if (year == null || year.length() <= 0) {
                    haveYear = false;
                } else {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    baseTitle = baseTitle + " (";
                    if (haveAlbum) {
                        baseTitle = baseTitle + album;
                        if (haveArtist) {
                            baseTitle = baseTitle + ", " + artist;
                        }
                        if (haveYear) {
                            baseTitle = baseTitle + ", " + year;
                        }
                    } else if (haveArtist) {
                        baseTitle = baseTitle + artist;
                        if (haveYear) {
                            baseTitle = baseTitle + ", " + year;
                        }
                    } else if (haveYear) {
                        baseTitle = baseTitle + year;
                    }
                    baseTitle = baseTitle + ")";
                }
                if (item.isLink()) {
                    String itemUri = item.uri;
                    if (baseTitle.length() > 0) {
                        baseTitle = baseTitle + " ";
                    }
                    baseTitle = baseTitle + itemUri;
                }
            }
        }
        return getString(R.string.listening_to, baseTitle);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev872461.app995822.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev872461.app995822.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }
    }

}
