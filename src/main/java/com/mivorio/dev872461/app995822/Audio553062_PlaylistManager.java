/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. The resulting
 * playlist is kept in a static field shared by all instances, and each outcome is reported as a
 * local broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and its helpers. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the loader and expander the worker
 * may be using. EXPAND and SAVE read the current playlist, so they depend on an earlier LOAD,
 * EXPAND or setCurrentPlaylist.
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

public class Audio553062_PlaylistManager extends IntentService {
    public Audio553062_PlaylistManager() {
        super("Audio553062_PlaylistManager");
    }
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker. The STATUS extra of broadcasts reads this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance. LOAD and EXPAND replace it only on
     * success.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused by savePlaylist, so the SAVING check keeps a Loader created
        // for saving from being marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here before super queues it, because onHandleIntent only runs after
        // earlier intents finish. The queued CANCEL later matches the last branch there and does
        // nothing. The cancelled flag stays set for the rest of this instance.
        if(intent != null && "com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent. createLoadIntent passes 0, which
            // turns the age check off.
            long maxAge = intent.getLongExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A null filename is reported through broadcastError without a FILENAME extra.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, whatever the result, so a cancelled load
            // never replaces currentPlaylist even if one was read.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if(playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader reported an error without throwing.
                notLoadedIntent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else
        if("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each id is handed straight to getStringArray, so it must name a string array
            // resource.
            int files_res_id = intent.getIntExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILES_RES_ID", 0);
            int titles_res_id = intent.getIntExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptions_res_id = intent.getIntExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int track_types_res_id = intent.getIntExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME");
            // A null filename passes this test when the flag is true, but savePlaylist then
            // rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if(playlist != null) {
                Resources resources = getResources();
                if(resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if(expander != null) {
                        // The four arrays go to addTracks in the order files, titles,
                        // descriptions, track types. Id, title, author, image, description and
                        // settings are copied from the current playlist.
                        String files[] = resources.getStringArray(files_res_id);
                        String titles[] = resources.getStringArray(titles_res_id);
                        String descriptions[] = resources.getStringArray(descriptions_res_id);
                        String trackTypes[] = resources.getStringArray(track_types_res_id);
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.settings = playlist.settings;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL arriving on the main thread during addTracks or build is caught here,
            // before the result is published.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first. currentPlaylist is replaced only just before the
                // broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // Saving overwrites the status with SAVED or ERROR_SAVING, so EXPANDED does not
                // survive when saving is requested.
                if(saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else {
            "com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.Loader();
        Playlist playlist = null;
        if(loader != null) {
            try {
                // Age is measured from the moment loading starts. Example: timestamp = now - 5000
                // with maxAge 3000 gives age 5000, so the status is STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader is cancelled or reports an error, the playlist stays null and
                // the status is left as LOADING.
                if(!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists older than it or dated in the future
                    if(maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException filenotfoundexception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with a save Loader is what onDestroy's SAVING check
            // protects.
            loader = new Playlist.Loader(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        // Reached both for a null playlist or empty filename and when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    /**
     * commit writes synchronously, so a readStatus call after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor;
        if(sharedpreferences != null && (editor = sharedpreferences.edit()) != null) {
            editor.putString(key, playliststatus.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from saveStatus,
     * which writes enum names, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.action.LOAD", null, context, Audio553062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Callers set the status before calling, so the STATUS extra names the failure being
        // reported.
        intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev872461.app995822.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Matches the start of the action and broadcast names above, but not the extra keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev872461.app995822.Audio553062.PlaylistManager.";
    }

}
