/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. These actions share the static
 * current playlist, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND stored there.
 * Each status change goes through setStatus, which also commits it to shared preferences so the
 * static helpers can read it from other components. Results go out as local broadcasts, while a
 * CANCEL intent is caught on the main thread in onStartCommand so it can stop work already
 * running.
 */
package com.mivorio.dev872461.app995822;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553075_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; volatile because it is written on the worker thread and read
     * in onDestroy and broadcastError.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the latest load or save so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance every LOAD
     * and EXPAND ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    // Current loaded playlist
    private static Playlist currentPlaylist;

    /**
     * The playlist is static, so it outlives each intent and is shared by LOAD, EXPAND and SAVE
     * and by other classes in the package.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    public Audio553075_PlaylistManager() {
        super("Audio553075_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any broadcast; LocalBroadcastManager delivers only to receivers in this
        // app's process.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so a write under way is not cut off; any other
        // pending or running load is marked cancelled by setting its state directly.
        if ((status!=PlaylistStatus.SAVING) && (loader!=null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is.
        if (builder!=null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread while
        // onHandleIntent may be busy on the worker thread; a queued CANCEL would only be seen
        // after the current task finished. The worker sees the flag and the cancelled loader or
        // builder through the volatile fields.
        if ((intent!=null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled=true;
            if (loader!=null) loader.state = Playlist.Loader.LoaderState.CANCELLED;
            if (builder!=null) builder.cancel();

            stopSelf();
        }

        // The intent, CANCEL included, is still queued; onHandleIntent does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                {
                    setStatus(PlaylistStatus.LOADING);
                    String filenameToLoad=intent.getStringExtra(EXTRA_FILENAME);
                    // Without the extra the default applies: 24*60*60*1000 = 86,400,000 ms.
                    long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT); // Default=1 day

                    // A null or empty filename fails at once with ERROR_LOADING, before any loader
                    // is created.
                    if ((filenameToLoad==null) || "".equals(filenameToLoad)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filenameToLoad, null);
                        return;
                    }

                    Playlist playlist=loadPlaylist(filenameToLoad, maxAge);

                    // Checked after loading so a cancel that arrived during the load wins over any
                    // result; the builder test also covers one left from an earlier EXPAND handled
                    // by this instance.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (builder!=null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                        return;
                    }

                    if (playlist!=null) {
                        if (playlist!=null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // status here is what loadPlaylist last set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which tells receivers why nothing was loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local playist to expand. This is static backed.
                Playlist pl_to_expand=getCurrentPlaylist();

                // EXPAND needs an earlier LOAD or EXPAND to have stored a playlist; without one it
                // fails with neither filename nor id.
                if (pl_to_expand==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Copied before building so the cancel and error broadcasts below can carry the id
                // even when no new playlist results.
                String playlistId=pl_to_expand.id;

                int filesResourceID=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceID=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResourceID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameToSave=intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding=false;

                // A null filename also passes this test, so saving can still be requested;
                // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
                if (!"".equals(filenameToSave)) {
                    saveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist=null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl_to_expand.id);
                    return;
                }
                else
                {
                    if (pl_to_expand!=null) {
                        Resources resources=getResources();
                        if (resources!=null) {
                            // Kept in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while addTracks or build runs.
                            builder=new Playlist.PlaylistBuilder(pl_to_expand.id, pl_to_expand.title);
                            if (builder!=null) {
                                String[] filenames=resources.getStringArray(filesResourceID);
                                String[] titles=resources.getStringArray(titlesResourceID);
                                String[] descriptions=resources.getStringArray(descrResourceID);
                                String[] trackTypes=resources.getStringArray(trackTypesResourceID);

                                // Metadata is carried over from the current playlist; only the
                                // tracks come from the resource arrays, passed to addTracks in the
                                // order files, titles, descriptions, track types.
                                builder.artist = pl_to_expand.artist;
                                builder.album = pl_to_expand.album;
                                builder.imageUrl = pl_to_expand.imageUrl;
                                builder.description = pl_to_expand.description;

                                playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after build so a cancel during building discards the result instead of
                // replacing the current playlist.
                if ((builder!=null) && builder.isCancelled()) {
                    // Task has been cancelled, it's no longer needed
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist!=null) {
                    // The audio service is notified before the broadcast and before the static
                    // playlist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the Audio Service we have the playlist
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist!=null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on this same worker thread right after expansion, so the file
                    // holds the expanded tracks.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameToSave);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                {
                    // SAVE writes whatever playlist is current; if none is stored, savePlaylist
                    // reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    Playlist pl_to_save=getCurrentPlaylist();
                    savePlaylist(pl_to_save, intent.getStringExtra(EXTRA_FILENAME));
                }
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load was not cancelled, had no error and is not stale;
     * otherwise null, with the reason in status. A load that ends cancelled or with hasError set
     * returns null and leaves status unchanged.
     */
    private Playlist loadPlaylist(String pathAndFilename, long maxAge) {
        Playlist pl=null;

        loader=new Playlist.Loader();
        if (loader!=null) {
            try {
                // now is read before load, so time spent loading does not count toward the age.
                long now=System.currentTimeMillis();

                loader.load(this, pathAndFilename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age=now-loader.timestamp;

                    // With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
                    // exceeds maxAge, so the playlist is marked STALE and not returned; a negative
                    // age, from a timestamp later than now, is stale too. A maxAge of 0 or less
                    // skips the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the Audio Service we have the playlist
                        AudioService.onPlaylistLoaded(pl);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * A null playlist, a null or empty name and an IOException all end in ERROR_SAVING with an
     * error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist pl, String pathAndFilename) {
        if ((pl!=null) && (pathAndFilename!=null)  && !"".equals(pathAndFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save goes through the loader field; onDestroy leaves it running while SAVING.
            loader=new Playlist.Loader(pl);
            if (loader==null) return;

            try {
                loader.save(this, pathAndFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(pathAndFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathAndFilename, null);
    }


    /**
     * Keeps the field, read by broadcastError and onDestroy, and the stored copy read by
     * readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;

        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs=getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, a readStatus call from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    //-------------------------------------------------------------------------
    // Static information

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status=PlaylistStatus.UNKNOWN;

        SharedPreferences prefs=context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if ((prefs!=null) && prefs.contains(PREF_STATUS)) {
            status=PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These read the stored status rather than the field, so they need no reference to the running
     * service; the value is the last one set, which may come from a run that has finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent=new Intent(ACTION_LOAD, null, context,
                Audio553075_PlaylistManager.class);
        intent.putExtra(Audio553075_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //-------------------------------------------------------------------------
    // Broadcast events

    private void broadcastSaved(String saveFilename) {
        final Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so callers set the status first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    //-------------------------------------------------------------------------
    // Actions

    private static final int MAX_AGE_MILLISECS_DEFAULT=24*60*60*1000; // 1 day

    //------------------
    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager";
    /**
     * Key of the single status entry in the PREFS_NAME preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    //------------------
    private static final String ACTION_LOAD = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.LOAD";
    /**
     * EXTRA_ keys use a prefix without the Audio553075 segment, unlike the ACTION_ and BROADCAST_
     * names.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //------------------
    private static final String ACTION_EXPAND = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev872461.app995822.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //------------------
    private static final String ACTION_CANCEL = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.CANCEL";

    //------------------
    private static final String ACTION_SAVE = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.action.SAVE";

    //-------------------------------------------------------------------------
    // Broadcasts
    //------------------
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_LOADED";

    //------------------
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Holds a PlaylistStatus constant's name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS";

    //------------------
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev872461.app995822.PlaylistManager.extra.PLAYLIST_ID";

    //------------------
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.PLAYLIST_SAVED";

    //------------------
    private static final String BROADCAST_ERROR = "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.broadcast.ERROR";
    // EXTRA_STATUS set above
    // EXTRA_FILENAME set above

    public static String getActionPrefix() {
        // Matches the start of each ACTION_ and BROADCAST_ name but not the EXTRA_ keys; appending
        // a suffix such as broadcast.ERROR gives the full BROADCAST_ERROR action.
        return "com.mivorio.dev872461.app995822.Audio553075.PlaylistManager.";
    }
}
