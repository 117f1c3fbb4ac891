/*
 * Runs Audio553065_PlaylistManager's onHandleIntent on the test thread and records every broadcast
 * it sends. The actions and broadcasts carry the manager's own prefix, while the extras share one
 * common prefix. One test saves a two-track playlist, then checks LOAD for missing, fresh, stale
 * and broken files by editing the saved JSON between loads. The other expands a shell playlist
 * from resource arrays, saves it and reads it back with Playlist.Loader. The manager's current
 * playlist and status are static and are read between steps.
 */
package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev872461.app995822.Audio553065.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev872461.app995822.PlaylistManager.extra.";
    private static final String FILE = "Audio553065_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private Context context;
    private Audio553065_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match, since an intent with a
        // category the filter lacks is dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.setupService(Audio553065_PlaylistManager.class);
    }

    /**
     * Sets the manager's action on the intent and handles it at once. The main looper is then
     * idled so the local broadcasts arrive. It returns only the first broadcast and throws if none
     * was sent.
     */
    private Intent handle(String action, Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent.setAction(PREFIX + "action." + action));
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    private Intent load(long maxAge) {
        // maxAge is a limit in milliseconds on the file's age; the tests use DAY, and 0, which
        // accepts any age.
        return handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void saveTwoTracks() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio553065/playlist_1", "Audio 1")
                .addTracks(new String[]{"chime.ogg", "bells.ogg"}, new String[]{"Morning Chime", "Evening Bells"},
                        new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        // Saved with index 1 current, so the load must restore "Evening Bells" rather than the
        // first track.
        playlist.setCurrentIndex(1);
        new Playlist.Loader(playlist).save(context, FILE);
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenFiles() throws Exception {
        // Nothing has been saved yet, so the load reports NOT_FOUND.
        Intent missing = load(DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        saveTwoTracks();
        Intent fresh = load(DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        assertEquals("Audio553065/playlist_1", fresh.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio553065_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("Evening Bells", loaded.getCurrentItem().title);
        // The loaded playlist is expected to report "Audio553065", the part of its id before the
        // slash, as its folder.
        assertEquals("Audio553065", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio553065_PlaylistManager.getStatus(manager));

        // Saved two days ago: stale for a one-day limit, loaded when any age will do.
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days old against a one-day limit: 2 × 86400000 > 86400000, so the load reports
        // STALE, while a limit of 0 still loads the file.
        json.put("timestamp", System.currentTimeMillis() - 2 * DAY);
        write(file, json.toString());
        assertEquals("STALE", load(DAY).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0).getAction());

        // Cut-off JSON cannot be parsed, so the load reports ERROR_LOADING rather than NOT_FOUND.
        write(file, "{\"timestamp\": 1, \"tracks\": [");
        Intent broken = load(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    private static void write(File file, String text) throws Exception {
        // FileOutputStream overwrites the whole file, so each write replaces the earlier contents.
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() throws Exception {
        // As the screen does: a shell with the playlist's id, then EXPAND with the array ids.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.id = "Audio553065/playlist_1";
        Audio553065_PlaylistManager.setCurrentPlaylist(shell.build());
        // With SAVE_AFTER_EXPANDING set, one EXPAND both builds and saves; the FILENAME extra says
        // where it saves.
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio553065_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio553065_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553065_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553065_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        shadowOf(Looper.getMainLooper()).idle();

        // The list is fresh for each test and was not cleared here, so index 0 and 1 mean EXPANDED
        // came strictly before SAVED.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio553065_PlaylistManager.getStatus(manager));

        // A separate Loader reads the file back, so the checks cover what was written to disk and
        // not the manager's copy in memory.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, FILE);
        Playlist saved = loader.getPlaylist(context);
        assertNotNull(saved);
        assertEquals(4, saved.size());
        assertEquals("Audio553065/playlist_1", saved.id);
        // Track types come from the types array: index 2 is REMOTE and index 3 is a live stream.
        assertEquals(AudioItem.TrackType.REMOTE, saved.getItem(2).type);
        assertEquals(true, saved.getItem(3).type.isLiveStream());
    }
}
