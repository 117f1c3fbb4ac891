/*
 * Drives AudioService under Robolectric by calling onStartCommand directly and recording every
 * local broadcast it sends, in order, as a short string. Each string is the action's last part,
 * plus the state or now-playing text when the intent has one. setUp installs the recorder and the
 * 2.5 s media info before it creates the service. Each test then gives the service a Playlist,
 * either through setPlaylist or through a PLAY that carries a load PendingIntent. It compares the
 * recorded events and the service's getters with what it expects. Every test shares the events
 * list, and send clears it before each command.
 */
package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the broadcast actions and extras; the strings built from it must match the
     * service's own, or the filter catches nothing and every expected list fails.
     */
    private static final String P = "com.mivorio.dev872461.app995822.";

    private Context context;
    private AudioService service;
    /**
     * Filled by the receiver on the main looper; send returns a copy, so a later command cannot
     * change a list a test already holds.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host's part: every track is a 2.5 s file that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded, so an expected list never holds any other
        // broadcast the service may send.
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent whose categories are not all in the filter does not match, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix, so P + "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String name = intent.getAction().substring((P + "broadcast.").length());
                // The state wins when both extras are present, giving for example "STATE_CHANGED
                // Paused"; the now-playing text is appended only when there is no state.
                if (intent.hasExtra(P + "extra.STATE")) {
                    name += " " + intent.getStringExtra(P + "extra.STATE");
                } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                    name += " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                events.add(name);
            }
        }, filter);
        // Built last, so the receiver and the media info provider are already in place for
        // everything the service does from create on.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Two asset tracks titled First and Second with empty descriptions; the id lets a test tell
     * the two playlists apart.
     */
    private static Playlist twoTracks(String id, String first, String second) {
        return new Playlist.PlaylistBuilder(id, "Audio").addTracks(new String[]{first, second},
                new String[]{"First", "Second"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so the looper is idled before the
     * copy is taken, or the list would be empty. Flags 0 and start id 1 are passed on every call.
     */
    private List<String> send(Intent intent) {
        events.clear();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(events);
    }

    private List<String> send(String action) {
        return send(new Intent(action));
    }

    @Test
    public void playsNextPausesAndStopsATwoTrackPlaylist() {
        Playlist playlist = twoTracks("Audio553065/playlist_1", "chime.ogg", "bells.ogg");
        service.setPlaylist(playlist);

        // Order expected for a fresh start: the track change, then Preparing, then the now-playing
        // text, and Playing last.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED First", "STATE_CHANGED Playing"),
                send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)));
        assertTrue(service.isPlaying());
        // 2500 comes from the media info provider installed in setUp.
        assertEquals(2500, service.getDuration());

        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Second", "STATE_CHANGED Playing"),
                send(service.getNextAction()));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second", service.getNowPlayingText());

        // Pausing sends the state alone, with no track or text broadcast.
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Play on the paused track resumes it.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"),
                send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)));

        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction()));
        assertTrue(service.isStopped());
        // Stop leaves no track, and it also writes Stopped into the playlist's own playerState.
        assertFalse(service.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = twoTracks("Audio553065/playlist_1", "chime.ogg", "bells.ogg");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        // Starts on the last track, so its end is where the repeat mode decides what comes next.
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1));
        // Three seconds covers the 2.5 s track, so its completion runs and ALL_TRACKS wraps play
        // to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Timeline from here: track 0 started at 2.5 s and ends at 5 s, so by 6 s index 1 plays.
        // Track 1 ends at 7.5 s with no track after it, so by 9 s the service has stopped.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.isStopped());
    }

    /** A finished download's PLAY for track 1 of Audio553065's playlist, as a screen builds it and the cache service sends it. */
    private void sendDownloadsPlay(String title) {
        // Addressed to AudioService by component. The PendingIntent wraps the manager's load
        // intent for the saved file with request code 1, and "Second" is the title of track index
        // 1.
        send(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio553065/playlist_1")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio553065_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", title)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio553065_PlaylistManager.createLoadIntent(context, "Audio553065_playlist.json"), 0)));
    }

    @Test
    public void aDownloadsPlayLoadsItsPlaylistWhenAnotherIsHeld() throws Exception {
        // Saves the wanted playlist under the file name the load intent carries, so the manager's
        // load finds it.
        new Playlist.Loader(twoTracks("Audio553065/playlist_1", "chime.ogg", "bells.ogg")).save(context, "Audio553065_playlist.json");
        service.setPlaylist(twoTracks("Audio553074/playlist_2", "welcome.ogg", "goodbye.ogg"));

        sendDownloadsPlay("Second");
        // Straight after the PLAY the service still holds the other playlist; it switches only
        // once the load has run.
        assertEquals("Audio553074/playlist_2", service.getPlaylist().id);

        // The fired PendingIntent shows up as a started service. Here it is handed to the manager
        // by hand, and idling then delivers the manager's result to the service.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.setupService(Audio553065_PlaylistManager.class).onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Audio553065/playlist_1", service.getPlaylist().id);
        assertEquals("Second", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadsPlayTakesItsPlaylistAsTheManagerExpandsIt() {
        // Nothing has been saved in this test, so the load that follows has no file to read.
        sendDownloadsPlay("Evening Bells");
        Audio553065_PlaylistManager manager = Robolectric.setupService(Audio553065_PlaylistManager.class);
        // No saved file: the load fails, and a screen has the manager expand its shell from the arrays.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The shell carries only the id; it becomes the manager's current playlist so that EXPAND
        // fills it.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.id = "Audio553065/playlist_1";
        Audio553065_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onHandleIntent(new Intent(Audio553065_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(Audio553065_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio553065_track_files)
                .putExtra(Audio553065_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio553065_track_titles)
                .putExtra(Audio553065_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio553065_track_descriptions)
                .putExtra(Audio553065_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio553065_track_types));
        shadowOf(Looper.getMainLooper()).idle();

        // Four tracks from the arrays. The service plays index 1 with the title the PLAY carried.
        assertEquals(4, service.getPlaylist().size());
        assertEquals("Evening Bells", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysFromItsCachedCopy() throws Exception {
        String song = "http://127.0.0.1/song.mp3";
        // Maps the first URL to a real temporary file with its flag set, and registers the map
        // under the name the service is expected to look up.
        AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setItemPath(song, File.createTempFile("song", ".mp3", context.getCacheDir()).getAbsolutePath());
        cache.setFlag(song, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(new Playlist.PlaylistBuilder("Audio553065/playlist_1", "Audio").addTracks(
                    new String[]{song, "http://127.0.0.1/other.mp3"}, new String[]{"Song", "Other"},
                    new String[]{"", ""}, new String[]{"remote", "remote"}).build());
            send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0));
            assertTrue(service.isPlaying());
            // The first track has a cached copy, so it does not stream; the second URL has no
            // entry in the map, so it streams.
            assertFalse(service.isStreaming());
            send(service.getNextAction());
            assertTrue(service.isStreaming());
        } finally {
            // The map is registered statically, so it is removed even when an assertion fails, and
            // the next test does not see it.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }
}
