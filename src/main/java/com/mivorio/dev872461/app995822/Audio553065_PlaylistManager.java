package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles each queued intent in turn on a single worker thread, while onStartCommand
 * and onDestroy run on the main thread. That is why the fields shared between them are volatile,
 * and why a cancel can take effect while another intent is still being handled.
 */
public class Audio553065_PlaylistManager extends IntentService {
    //***** Constants *****
    // Actions this service understands
    private static final String ACTION_PREFIX = "com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.";

    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    // Custom broadcast actions
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Broadcast extras from/to the calling thread
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app995822.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the shared preferences the status is written to
    private static final String PREFS_NAME = "com.mivorio.dev872461.app995822.Audio553065.PlaylistManager";

    // Static so that the client can pick up the playlist after a broadcast
    private static Playlist currentPlaylist = null;
    /**
     * Other components read the persisted copy through getStatus, so they need no instance of this
     * service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // also written to the shared preferences

    // Kept so that loading, saving and expanding can be cancelled
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Read by the worker thread after a load returns and before an expansion starts.
     */
    private volatile boolean cancelled = false;

    public Audio553065_PlaylistManager() {
        super("Audio553065_PlaylistManager");
    }


    /**
     * The field is static, so the playlist stays available to clients after this service is
     * destroyed. It is set on the worker thread before each LOADED or EXPANDED broadcast.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that is still in progress
        if(status != PlaylistStatus.SAVING) {
            // A save also keeps its writer in loader, so while SAVING the writer is left to finish
            // and only a load is cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This allows the calling thread to cancel loading/expanding prematurely
     * @param intent Must contain an action
     * @param flags (unused)
     * @param startId (unused)
     * @return see base class
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel acts at once instead of waiting
        // behind the running load or expansion. The CANCEL intent is still queued afterwards and
        // ignored by onHandleIntent. After stopSelf, onDestroy runs its own cancel path, and
        // intents still in the queue may never be handled.
        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_CANCEL
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;   // stays set for the rest of this service's life

                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method processes messages sent to the (single) thread that handles loading and
     * expanding playlists
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_LOAD
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default is 86,400,000 ms. createLoadIntent sends 0, which turns the age
                // check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);  // one day

                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                boolean abort = (filename == null || "".equals(filename));

                if (!abort) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after the load returns, so a playlist read
                    // during a cancel is dropped and currentPlaylist is left unchanged. An
                    // expander left cancelled by an earlier expansion also makes this load count
                    // as cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                // Create a new Intent to broadcast to the application
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                setCurrentPlaylist(pl);     // save it so the calling thread can pick it up

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                                // Broadcast the intent
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null playlist means loadPlaylist left the reason in status, for
                            // example STALE or NOT_FOUND. It is sent along so the receiver can
                            // tell the cases apart.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcast the intent
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    // Broadcast an error intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }



            // ACTION_EXPAND
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist held in currentPlaylist, so a load or
                // setCurrentPlaylist must come first. Without one, the error broadcast carries no
                // id.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    Playlist expandedPlaylist = null;

                    // All four ids must name string-array resources. A missing extra gives 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, pl.id);
                        return;
                    } else {
                        // Expand the playlist by retrieving the missing info
                        Resources r = getResources();
                        if (r != null) {
                            // Create a new playlist that wraps the one we have
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                            // The builder is kept in a field so the main thread can cancel it
                            // while setTracks and build run.
                            if (expander != null) {
                                // Create an array with the expanded files
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Carry over the playlist fields from the one we loaded
                                expander.description = pl.description;
                                expander.author = pl.author;
                                expander.imageUrl = pl.imageUrl;
                                expander.genre = pl.genre;

                                // Expand the playlist
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a build cancelled late reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Create a new Intent to broadcast to the application
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // This replaces the loaded playlist with the expanded one.
                            setCurrentPlaylist(expandedPlaylist);   // save it to a static member so that it can be accessed by the calling thread
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // Broadcast the intent
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get that
                        // broadcast first and then SAVED or an error.
                        if (savePlaylist) {
                            // Save the new playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            // ACTION_SAVE
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. When it is null, the result is
                // ERROR_SAVING.
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);

            // ACTION_CANCEL
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here - it's handled already by onStartCommand()
            }
        }
    }


    /**
     * This is a blocking method that loads a playlist from a file
     * @param filename The playlist filename
     * @param maxAgeInMilliseconds Playlists older than this (based on their timestamp) will
     *  not be loaded.  (Specify 0 for it to load no matter what the age)
     * @return The loaded playlist (or null if it was not loaded)
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // The loader is stored in the field before reading, so a cancel from the main thread can
        // mark it. If the header read is cancelled or fails without an exception, the method
        // returns null and status stays LOADING.
        Playlist pl = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The current time is taken before the header is read. Example: with a maximum age
                // of 86,400,000 and a timestamp 90,000,000 ms old, the status becomes STALE. A
                // timestamp in the future gives a negative age, which is also STALE. A maximum age
                // of 0 or less loads any age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);    // load the rest of the playlist
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (final FileNotFoundException ffne) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Success returns early. Every other path, including a null playlist or an empty filename,
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any load loader with a writer. onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Call this before any broadcast, because sendErrorBroadcast reads the status field. commit
     * writes synchronously on the calling thread, so getStatus sees the value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private static final String STATUS = "STATUS";

    /**
     * The value persists across process restarts. With no stored key the result is UNKNOWN.
     * valueOf throws if the stored name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
       // EXPANDING counts as loading here.
       return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // LOADING does not count as busy, only SAVING and EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Create a properly formed intent for loading playlists.
     * @param context The context the service is started from
     * @param filename The playlist file to load
     * @return The intent, ready to load the given playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null,
                context, Audio553065_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE, 0L);  // zero means any age is acceptable

        return loadPlaylistIntent;
    }

    private void sendSavedBroadcast(String filename) {
        // Create a new Intent to broadcast to the application
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcast the intent
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * EXTRA_STATUS is always included. The filename and id are included only when they are
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // Create a new Intent to broadcast to the application
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcast the intent
        broadcastManager.sendBroadcast(errorIntent);
    }
}
