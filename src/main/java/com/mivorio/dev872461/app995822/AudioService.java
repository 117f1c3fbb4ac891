/*
 * Keeps one MediaPlayer at a time for the track in playerItem, and every call runs on the main
 * thread: the managers' hooks are posted there by deliver. play() chooses between resuming the
 * player it has and startTrack(), which builds a new player and prepares it asynchronously.
 * onPrepared starts the track only if the state is still Preparing. setState is the single place
 * where state changes; it copies the state into the held playlist's playerState and broadcasts it.
 * releasePlayer clears prepared, streaming and playerItem together and drops the foreground
 * notification, so every path that loads, stops or fails goes through it.
 */
package com.mivorio.dev872461.app995822;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the playlist's asset folder, remote
 * tracks from their downloaded copy in the audio cache when there is one, else over the network.
 * The screens bind it (action START) and hand it their playlist, then drive it with the actions of
 * get*Action(); it reports through local broadcasts.
 * A PLAY intent naming a playlist it does not hold (a finished download's autoplay) has that
 * playlist loaded by its manager and plays the track once onPlaylistLoaded (or, after the screen
 * has it expanded, onPlaylistExpanded) delivers it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "AudioService";

    /**
     * Paused can be reached while a track is still preparing, with no player started yet; play()
     * then goes back to Preparing rather than calling start().
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev872461.app995822.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel onCreate creates on API 26 and later; showNotification's builder names it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the managers' hooks; set and read on the main thread. */
    private static AudioService instance;

    /** The player kind the screens ask for; 0 (MediaPlayer) is the only one. */
    public int playerType;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; getDuration, getCurrentPosition and seekTo touch
     * the player only while it is set.
     */
    private boolean prepared;
    /**
     * Set by startTrack when a remote track has no cached copy; releasePlayer clears it.
     */
    private boolean streaming;
    /** The track in the player. */
    private AudioItem playerItem;

    /** Whether a playlist that the managers deliver for a waiting PLAY starts playing. */
    private boolean autoPlay;
    /**
     * The PLAY waiting for its playlist: the id to match, the index and title findTrack uses, and
     * the intent that asks a manager to load it. Clearing pendingPlaylistId makes
     * onPlaylistArrived ignore every delivery.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // deliver reaches the service only through this field.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; below that the builder's channel id is
        // ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra the player type of an earlier bind or start is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // An action matching none of the branches below only updates playerType.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false the player is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() moves the index and play() starts that track, or resumes it when it is
            // the paused track already in the player.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check keeps a destroyed older instance from clearing the field a newer one has set.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist held, or, for a playlist named by PLAYLIST_ID that is not
     * held, sends PLAYLIST_LOAD_INTENT and waits for the manager's onPlaylistLoaded or
     * onPlaylistExpanded.
     */
    private void onPlayIntent(Intent intent) {
        // -1 when absent; play() then falls back to the current index, or to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a PLAY that names a playlist other than the one held waits. With no id it plays at
        // once in the held playlist, and with neither an id nor a playlist it does nothing.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            pendingTitle = title;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // onPlaylistArrived accepts a delivery only while this is set; a screen that calls
            // setAutoPlay(false) cancels the wait.
            autoPlay = true;
            requestPendingPlaylist();
            return;
        }
        if (playlist != null) {
            play(findTrack(playlist, index, title));
        }
    }

    private void requestPendingPlaylist() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Playlist load intent cancelled", e);
            // With the id cleared no delivery will match, so the PLAY is dropped.
            pendingPlaylistId = null;
        }
    }

    /**
     * The index, unless a title is given that the track there lacks: then the first track with
     * that title (the list may have changed since the index was taken).
     */
    private static int findTrack(Playlist list, int index, String title) {
        // Example: index 2 and title "B", where track 2 is titled "A" and track 0 is "B", gives 0.
        // With no track titled "B", 2 is returned unchanged.
        if (title != null && !(list.isValidIndex(index) && title.equals(list.getItem(index).title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Called by the playlist managers (on their worker thread) with each playlist they load.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by the playlist managers with the playlist they expanded, just before they save it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // The Runnable reads instance when it runs, so a playlist that arrives after the service
        // is destroyed is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistArrived(playlist);
                }
            }
        });
    }

    private void onPlaylistArrived(Playlist list) {
        // The managers deliver every playlist they load or expand, so anything but the awaited id
        // is ignored.
        if (list == null || !autoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(list.id)) {
            return;
        }
        int index = findTrack(list, pendingTrackIndex, pendingTitle);
        // Clearing the wait before playing means a second delivery of the same playlist (loaded,
        // then expanded) is ignored.
        pendingPlaylistId = null;
        autoPlay = false;
        setPlaylist(list);
        play(index);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the current state at once, before the next setState.
            playlist.playerState = state;
        }
    }

    /**
     * A screen handing over its playlist passes false: the playlist it gave wins over one still
     * awaited for a download's PLAY.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        // After a stop or failure playerItem is null, and the playlist's current item stands in.
        if (playerItem != null) {
            return playerItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public boolean hasTrack() {
        return playerItem != null;
    }

    /**
     * The title of the track in the player (its uri when it has none); empty without one.
     */
    public String getNowPlayingText() {
        if (playerItem == null) {
            return "";
        }
        // An empty title counts as none, so the uri is shown.
        return playerItem.title != null && playerItem.title.length() > 0 ? playerItem.title : playerItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing (or paused in) a track read over the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In milliseconds; -1 while unknown (preparing, live stream, nothing loaded).
     */
    public int getDuration() {
        // prepared is checked first; it is only true while playerItem is set, so playerItem is
        // never null past it.
        if (!prepared || playerItem.type.isLiveStream()) {
            return -1;
        }
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (or the current one, or the first, for an invalid index). The
     * track already in the player is resumed rather than started over.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; with current index -1 it plays
            // track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Only a paused same track changes here. A prepared one resumes at once; an unprepared one
        // goes back to Preparing so that onPrepared starts it. Playing or Preparing is left alone.
        if (player != null && AudioItem.areSame(item, playerItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
                showNotification();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // Releasing first also resets prepared, so no call reaches the new player before its own
        // onPrepared.
        releasePlayer();
        playerItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while playing so playback goes on with the
        // screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are paths relative to the playlist's asset folder.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                String path = cachedPath(item);
                // A complete cached copy is preferred; only the fallback to the uri counts as
                // streaming.
                player.setDataSource(path != null ? path : item.uri);
                streaming = path == null;
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail();
            return;
        }
        // Reached only once the source is set, so a failed start shows no notification.
        showNotification();
    }

    /**
     * The downloaded copy of a remote track in the audio cache that the screens use, or null.
     */
    static String cachedPath(AudioItem item) {
        // With no map, every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
            String path = cache.getItemPath(item.uri);
            // An entry whose file has gone from disk streams instead.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Keeps the service in the foreground while it plays; the notification opens the screen that
     * owns the playlist.
     */
    private void showNotification() {
        PendingIntent contentIntent = null;
        // A playlist without an owner class gets a notification with no tap action.
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
            // code 0.
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Calling startForeground again with the same id updates the notification shown.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(contentIntent)
                .build());
    }

    private void pause() {
        // From Preparing there is no started player to pause; because the state is no longer
        // Preparing, onPrepared will not start it.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false drops foreground status but keeps the notification on screen.
            stopForeground(false);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // These are reset even without a player, so a start that failed leaves no stale flags.
        prepared = false;
        streaming = false;
        playerItem = null;
        // true also removes the notification.
        stopForeground(true);
    }

    private void fail() {
        // The text is read before releasePlayer clears playerItem.
        String text = playerItem != null ? getNowPlayingText() : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, text)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Screens tell the state by its enum name and the player type that produced it.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so receivers' filters must list
        // CATEGORY_DEFAULT to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when paused during preparation, so a later play() can resume with start().
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on as the repeat mode says, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            // startTrack rather than play(): when next lands on the track that just finished,
            // play() would take it for the track already in the player and not restart it.
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports where the player actually landed, which can differ from the position asked for.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }
}
