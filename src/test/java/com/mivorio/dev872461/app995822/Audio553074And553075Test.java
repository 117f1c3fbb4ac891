package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Audio553074 and Audio553075 as the launcher opens them, where their paths differ from
 * Audio553065's. The test plays the system: it binds the screens to real AudioService and
 * AudioCacheService instances, runs the services they start, gives MediaPlayer and
 * MediaMetadataRetriever their media info and serves a Shoutcast status page and a song from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio553074And553075Test {
    private static final String P = "com.mivorio.dev872461.app995822.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private String tmpDir;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Android hands each app its cache folder as java.io.tmpdir; the audio cache lives there.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>5,1,9,100,4,128,Blue &amp; Green</body></html>"));
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", "ID3 song"));
        server.start();
        bindable("audio.action.START", AudioService.class);
        bindable("AudioCache.action.START", AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
        System.setProperty("java.io.tmpdir", tmpDir);
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes("ISO-8859-1"));
        exchange.close();
    }

    /** The service answers the screens' bind intent for it. */
    private void bindable(String action, Class<? extends Service> type) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.put(type.getName(), service);
        Intent bind = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), service.get().onBind(bind));
    }

    /** Opens the launcher, picks the screen by its title and starts the screen it opens. */
    private <T extends Activity> T open(Class<T> type, String title, int autoPlayTrack) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            if (title.equals(screens.getItemAtPosition(i))) {
                screens.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        controller = opened;
        idle();
        list = (RecyclerView) opened.get().findViewById(R.id.recycler);
        return opened.get();
    }

    /** Audio553075's playlist is expandable: its saved file (here without the podcast feed) is loaded. */
    private Audio553075 openAudio553075(int autoPlayTrack) throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("Audio553075/playlist_3", "Audio 3")
                .addTracks(new String[]{"intro.ogg", "outro.ogg"}, new String[]{"Introduction", "The End"},
                        new String[]{"A short spoken introduction.", "A short spoken ending."},
                        new String[]{"asset", "asset"}).build();
        new Playlist.Loader(saved).save(app, "Audio553075_playlist.json");
        Audio553075 screen = open(Audio553075.class, "Audio 3", autoPlayTrack);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return screen;
    }

    /** Runs what the main thread has queued and the services the code started, as the system does. */
    @SuppressWarnings("unchecked")
    private void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        } while (intent != null);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void trackInfo(int position) {
        assertTrue(row(position).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if ("Track info".equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    /** The text of a track-info dialog field, or null when the field is hidden. */
    private String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Gives the asset's tags to MediaMetadataRetriever, or makes reading them fail. */
    private void tags(String asset, String title, String artist, String year) throws IOException {
        long offset = app.getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        DataSource source = DataSource.toDataSource("asset at " + offset);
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
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        assertEquals(4, list.getAdapter().getItemCount());

        row(1).performClick();
        idle();
        assertEquals("Goodbye", text(screen, R.id.track_title));
        assertEquals("1:30", text(screen, R.id.time_total));
        AudioService player = (AudioService) running.get(AudioService.class.getName()).get();
        assertEquals("Audio553074/playlist_2", player.getPlaylist().id);
        assertEquals(Audio553074.class.getName(), player.getPlaylist().ownerClassName);
    }

    @Test
    public void audio553074ShowsTheTagsOfAnAssetUnderItsOwnTitle() throws Exception {
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        tags("Audio553074/welcome.ogg", "Hello", "The Greeters", "2023");

        trackInfo(0);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Welcome", infoText(R.id.title_text));
        assertEquals("The Greeters", infoText(R.id.artist_text));
        assertEquals(null, infoText(R.id.album_text));
        assertEquals("2023", infoText(R.id.year_text));
        assertEquals("A short spoken welcome, played from the app.", infoText(R.id.description_text));
    }

    @Test
    public void audio553074ShowsTheShoutcastStatusOfALiveStream() throws Exception {
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

        trackInfo(3);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Drone Zone\n\nBlue & Green", infoText(R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                infoText(R.id.shoutcast_text));
    }

    @Test
    public void audio553074OnlyClosesTheProgressWhenTheTagsCannotBeRead() throws Exception {
        Audio553074 screen = open(Audio553074.class, "Audio 2", -1);
        tags("Audio553074/welcome.ogg", null, null, null);

        trackInfo(0);
        waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        assertTrue(!screen.showingTrackInfo);
    }

    @Test
    public void audio553074ResumesADownloadLeftQueuedWhenItComesBack() throws Exception {
        open(Audio553074.class, "Audio 2", -1);
        String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri = song;
        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        cache.setItemStatus(song, CacheItem.CacheState.QUEUED);

        controller.pause().stop().start().resume();
        waitFor(() -> cache.isCached(song));
    }

    @Test
    public void audio553075LoadsItsSavedPlaylistAndBlinksTheTimeOnlyWhilePaused() throws Exception {
        Audio553075 screen = openAudio553075(-1);
        row(0).performClick();
        idle();
        assertEquals("Introduction", text(screen, R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        idle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void audio553075PlaysTheTrackItIsOpenedForWhenThePlayerIsStopped() throws Exception {
        Audio553075 screen = openAudio553075(1);
        waitFor(() -> "The End".equals(text(screen, R.id.track_title)));
        assertTrue(((AudioService) running.get(AudioService.class.getName()).get()).isPlaying());
    }

    @Test
    public void audio553075PrefersTheTagTitleAndFallsBackToTheItemWithoutTags() throws Exception {
        Audio553075 screen = openAudio553075(-1);
        tags("Audio553075/intro.ogg", "Intro", "The Hosts", "2022");
        trackInfo(0);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Intro", infoText(R.id.title_text));
        assertEquals("The Hosts", infoText(R.id.artist_text));

        ShadowDialog.getLatestDialog().cancel();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(2);
        idle();
        tags("Audio553075/outro.ogg", null, null, null);
        trackInfo(1);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("The End", infoText(R.id.title_text));
        assertEquals(null, infoText(R.id.artist_text));
        assertEquals("A short spoken ending.", infoText(R.id.description_text));
    }
}
