/*
 * Drives Audio553074 and Audio553075 end to end through SystemHost. setUp registers the two HTTP
 * routes and the two bindable services. open() launches a screen from its launcher title and keeps
 * its controller and recycler. Each test then taps rows, picks context or options items, or
 * recreates the screen, and polls host for the outcome. Tags reach the screens through
 * ShadowMediaMetadataRetriever, keyed by a data source string built from the asset's start offset.
 * tearDown clears those sources, then tears down the last opened screen before the host stops.
 */
package com.mivorio.dev872461.app995822;

import static com.mivorio.dev872461.app995822.SystemHost.infoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Audio553074 and Audio553075 as the launcher opens them, where their paths differ from
 * Audio553065's. The test plays the system (SystemHost): it binds the screens to real AudioService
 * and AudioCacheService instances, runs the services they start, gives MediaPlayer and
 * MediaMetadataRetriever their media info and serves a Shoutcast status page and a song from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio553074And553075Test {
    private SystemHost host;
    /**
     * Holds whichever screen open() built last, so tearDown and the recreate tests act on that
     * screen.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Looked up once per open(); after controller.recreate() it still refers to the old screen's
     * view, which is why the recreate test reads the recycler from controller.get().
     */
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        // Every source reports 90000 ms with no preparation delay, so a prepared track shows 90 s,
        // or 1:30, as its total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        host = new SystemHost();
        // Shoutcast status line: 5 current listeners, 1 meaning online, peak 9, maximum 100, 4
        // unique and 128 kbit/s, then the song title with &amp; to be unescaped into Blue & Green.
        host.serve("/7.html", exchange -> SystemHost.send(exchange, "text/html",
                "<html><body>5,1,9,100,4,128,Blue &amp; Green</body></html>".getBytes("ISO-8859-1")));
        host.serve("/song.mp3", exchange -> SystemHost.send(exchange, "audio/mpeg", "ID3 song".getBytes("ISO-8859-1")));
        // Lets a screen's bind to these actions reach the real service classes.
        host.bindable("audio.action.START", AudioService.class);
        host.bindable("AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Drops the file-descriptor transform and retriever data that tags() registered, so they
        // do not carry into the next test.
        DataSource.reset();
        // Takes the last opened screen through pause, stop and destroy so it unbinds before
        // host.stop().
        controller.pause().stop().destroy();
        host.stop();
    }

    /** Opens the launcher, picks the screen by its title and starts the screen it opens. */
    private <T extends Activity> T open(Class<T> type, String title, int autoPlayTrack) {
        Intent intent = SystemHost.pickInLauncher(title);
        // A negative track leaves the extra out entirely, so the screen opens without any
        // AutoPlayTrack; 0 and up are passed as given.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        controller = opened;
        // Lets the screen bind and run the services it started before the recycler is read.
        host.idle();
        list = (RecyclerView) opened.get().findViewById(R.id.recycler);
        return opened.get();
    }

    /** Audio553075's playlist is expandable: its saved file (here without the podcast feed) is loaded. */
    private Audio553075 openAudio553075(int autoPlayTrack) throws Exception {
        // Two asset tracks are saved under the file name the screen reads, so its list shows
        // exactly these two rows.
        Playlist saved = new Playlist.PlaylistBuilder("Audio553075/playlist_3", "Audio 3")
                .addTracks(new String[]{"intro.ogg", "outro.ogg"}, new String[]{"Introduction", "The End"},
                        new String[]{"A short spoken introduction.", "A short spoken ending."},
                        new String[]{"asset", "asset"}).build();
        new Playlist.Loader(saved).save(host.app, "Audio553075_playlist.json");
        Audio553075 screen = open(Audio553075.class, "Audio 3", autoPlayTrack);
        // The saved playlist loads after open() returns, so the test waits for an adapter that
        // holds both rows.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return screen;
    }

    private View row(int position) {
        return SystemHost.row(list, position);
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void trackInfo(int position) {
        host.select(list, position, "Track info");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Gives the asset's tags to MediaMetadataRetriever, or makes reading them fail. */
    private void tags(String asset, String title, String artist, String year) throws IOException {
        // The key must be built from the same start offset the app's descriptor yields, or the
        // tags never match.
        long offset = host.app.getAssets().openFd(asset).getStartOffset();
        // Turns whatever descriptor the app hands the retriever into "asset at <offset>", the same
        // string the key below is built from.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        DataSource source = DataSource.toDataSource("asset at " + offset);
        // A null title means unreadable tags: the retriever throws for this source and no metadata
        // is added.
        if (title == null) {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
            return;
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void audio553074PlaysTheTappedTrackOfItsOwnPlaylist() {
        // With -1 no track autoplays, and the screen's built-in playlist has four rows.
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        assertEquals(4, list.getAdapter().getItemCount());

        // Tapping row 1 plays it through AudioService; the 1:30 total comes from the 90000 ms
        // media info.
        row(1).performClick();
        host.idle();
        assertEquals("Goodbye", text(screen, R.id.track_title));
        assertEquals("1:30", text(screen, R.id.time_total));
        AudioService player = host.service(AudioService.class);
        // The service holds this screen's playlist and records Audio553074 as its owner.
        assertEquals("Audio553074/playlist_2", player.getPlaylist().id);
        assertEquals(Audio553074.class.getName(), player.getPlaylist().ownerClassName);
    }

    @Test
    public void audio553074ShowsTheTagsOfAnAssetUnderItsOwnTitle() throws Exception {
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        tags("Audio553074/welcome.ogg", "Hello", "The Greeters", "2023");

        trackInfo(0);
        host.waitFor(() -> screen.showingTrackInfo);
        // The title stays the item's own "Welcome" though the tag says "Hello", while artist and
        // year come from the tags and the missing album tag leaves null.
        assertEquals("Welcome", infoText(R.id.title_text));
        assertEquals("The Greeters", infoText(R.id.artist_text));
        assertEquals(null, infoText(R.id.album_text));
        assertEquals("2023", infoText(R.id.year_text));
        assertEquals("A short spoken welcome, played from the app.", infoText(R.id.description_text));
    }

    @Test
    public void audio553074ShowsTheShoutcastStatusOfALiveStream() throws Exception {
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).uri = host.url("/;stream.mp3");

        trackInfo(3);
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Drone Zone\n\nBlue & Green", infoText(R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                infoText(R.id.shoutcast_text));
    }

    @Test
    public void audio553074OnlyClosesTheProgressWhenTheTagsCannotBeRead() throws Exception {
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        tags("Audio553074/welcome.ogg", null, null, null);

        trackInfo(0);
        // Dialog 3 is the progress dialog shown while tags are read; once it closes, no track info
        // may have come up.
        host.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        assertTrue(!screen.showingTrackInfo);
    }

    @Test
    public void audio553074ResumesADownloadLeftQueuedWhenItComesBack() throws Exception {
        open(Audio553074.class, "Audio 2", -1);
        String song = host.url("/song.mp3");
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri = song;
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The song is only marked QUEUED, not fetched; the stop-and-start cycle below is expected
        // to start it, which the wait sees as the song becoming cached.
        cache.setItemStatus(song, CacheItem.CacheState.QUEUED);

        controller.pause().stop().start().resume();
        host.waitFor(() -> cache.isCached(song));
    }

    @Test
    public void audio553075LoadsItsSavedPlaylistAndBlinksTheTimeOnlyWhilePaused() throws Exception {
        Audio553075 screen = openAudio553075(-1);
        row(0).performClick();
        host.idle();
        assertEquals("Introduction", text(screen, R.id.track_title));
        // While playing, a full second passes and the current time stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.idle();
        // On pause the time is hidden at once and shown again 500 ms later, which is the blink.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void audio553075PlaysTheTrackItIsOpenedForWhenThePlayerIsStopped() throws Exception {
        // Track 1 is "The End", played without a tap.
        Audio553075 screen = openAudio553075(1);
        host.waitFor(() -> "The End".equals(text(screen, R.id.track_title)));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());

        // Only once: the screen recreated on rotation leaves the player as the user left it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.idle();
        // Recreating runs onCreate again with the same AutoPlayTrack intent; a player still
        // stopped afterwards shows the track was not started twice.
        controller.recreate();
        host.waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter() != null);
        assertTrue(player.isStopped());
    }

    @Test
    public void audio553075FetchesTheTagsOfARestoredTrackInfoOnceItsPlaylistHasLoaded() throws Exception {
        Audio553075 screen = openAudio553075(-1);
        tags("Audio553075/intro.ogg", "Intro", "The Hosts", "2022");
        // A fetch under way when the screen is recreated; the system then restores its progress
        // dialog before the playlist has loaded.
        screen.pendingTrackItem = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        controller.recreate();
        Audio553075 again = (Audio553075) controller.get();
        // Does what the system does when it restores managed dialog 3, before the recreated
        // screen's playlist has loaded; the info must still arrive once loading ends.
        again.onPrepareDialog(3, again.onCreateDialog(3));

        host.waitFor(() -> again.showingTrackInfo);
        assertEquals("Intro", infoText(R.id.title_text));
    }

    @Test
    public void audio553075PrefersTheTagTitleAndFallsBackToTheItemWithoutTags() throws Exception {
        Audio553075 screen = openAudio553075(-1);
        tags("Audio553075/intro.ogg", "Intro", "The Hosts", "2022");
        trackInfo(0);
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Intro", infoText(R.id.title_text));
        assertEquals("The Hosts", infoText(R.id.artist_text));

        // Closes the first track's info dialog before asking for the second.
        ShadowDialog.getLatestDialog().cancel();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(2);
        host.idle();
        // The outro's tags are unreadable, so the dialog falls back to the item's own title and
        // description and has no artist.
        tags("Audio553075/outro.ogg", null, null, null);
        trackInfo(1);
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("The End", infoText(R.id.title_text));
        assertEquals(null, infoText(R.id.artist_text));
        assertEquals("A short spoken ending.", infoText(R.id.description_text));
    }
}
