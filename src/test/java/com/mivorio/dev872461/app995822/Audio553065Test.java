package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Audio553065 as the launcher opens it. The test plays the system: it binds the screen to real
 * AudioService and AudioCacheService instances, runs the services the screen starts, gives
 * MediaPlayer its media info and serves the remote track and the stream from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio553065Test {
    private static final String P = "com.mivorio.dev872461.app995822.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private String tmpDir;
    private HttpServer server;
    private ActivityController<Audio553065> controller;
    private Audio553065 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(90000, 0);
            }
        });
        // Android hands each app its cache folder as java.io.tmpdir; the audio cache lives there.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", "ID3 song"));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>5,1,9,100,4,128,Blue &amp; Green</body></html>"));
        server.start();
        bindable("audio.action.START", AudioService.class);
        bindable("AudioCache.action.START", AudioCacheService.class);
        screen = open();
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

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service answers the screen's bind intent for it. */
    private void bindable(String action, Class<? extends Service> type) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.put(type.getName(), service);
        Intent bind = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), service.get().onBind(bind));
    }

    /** Opens the launcher, picks "Audio 1" and starts the screen it opens. */
    private Audio553065 open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            if ("Audio 1".equals(screens.getItemAtPosition(i))) {
                screens.performItemClick(null, i, i);
            }
        }
        controller = Robolectric.buildActivity(Audio553065.class, shadowOf(launcher).getNextStartedActivity()).setup();
        idle();
        list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        return controller.get();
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

    /** Long-presses the row and picks the entry of its context menu. */
    private void select(int position, String entry) {
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the menu");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTracksAndPlaysTheOneTapped() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Evening Bells", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        idle();
        assertEquals("Evening Bells", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isSelected());
    }

    @Test
    public void pausesWithTheTimeBlinkingThenSkipsAndSeeks() {
        row(0).performClick();
        idle();
        screen.findViewById(R.id.pause).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Evening Bells", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isSelected());

        android.widget.SeekBar seekBar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatForTheNextVisit() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.repeat_mode_all));
        android.content.SharedPreferences stored = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", stored.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", stored.getString("REPEAT_MODE", null));

        controller.pause().stop().destroy();
        screen = open();
        row(0).performClick();
        idle();
        AudioService player = (AudioService) running.get(AudioService.class.getName()).get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    private String infoText(int id) {
        View view = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        long offset = app.getAssets().openFd("Audio553065/chime.ogg").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        DataSource chime = DataSource.toDataSource("asset at " + offset);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(chime, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(chime, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(chime, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        select(0, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", infoText(R.id.title_text));
        assertEquals("The Bells", infoText(R.id.artist_text));
        assertEquals(null, infoText(R.id.album_text));
        assertEquals("2024", infoText(R.id.year_text));
        assertEquals("A short spoken chime, played from the app.", infoText(R.id.description_text));
    }

    @Test
    public void showsTheShoutcastStatusOfALiveStream() throws Exception {
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).uri = url("/;stream.mp3");

        select(3, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Groove Salad\n\nBlue & Green", infoText(R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                infoText(R.id.shoutcast_text));
        assertEquals(null, infoText(R.id.artist_text));
    }

    @Test
    public void downloadsARemoteTrackFromItsMenuAndDeletesTheCopy() throws Exception {
        String song = url("/song.mp3");
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri = song;
        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();

        select(2, "Download");
        waitFor(() -> cache.isCached(song));
        java.io.File copy = new java.io.File(cache.getItemPath(song));
        assertEquals("ID3 song", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "ISO-8859-1"));

        select(2, "Delete saved copy");
        waitFor(() -> !copy.exists());
        assertTrue(!cache.isCached(song));
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        select(0, "Set as ringtone");
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        waitFor(() -> android.provider.Settings.System.getString(app.getContentResolver(), android.provider.Settings.System.RINGTONE) != null);
        java.io.File copy = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_RINGTONES), "chime.ogg");
        assertEquals(app.getAssets().openFd("Audio553065/chime.ogg").getLength(), copy.length());
        assertEquals("content://media/external/audio/media/0",
                android.provider.Settings.System.getString(app.getContentResolver(), android.provider.Settings.System.RINGTONE));
        assertEquals(copy.getPath(), media.rows.get(0).getAsString(android.provider.MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    /** The device's media store as an app for SDK 28 sees it: one row per file path. */
    public static class MediaStoreHost extends android.content.ContentProvider {
        final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return rows.get((int) android.content.ContentUris.parseId(uri)).getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            rows.add(values);
            return android.content.ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public int delete(android.net.Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        row(0).performClick();
        idle();
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        select(2, "Share");
        assertEquals("Listening to SoundHelix Song 1 https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
