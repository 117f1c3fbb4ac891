/*
 * Drives the Audio553065 screen end to end under Robolectric. setUp gives every MediaPlayer a
 * 90-second track, serves a song file and a Shoutcast status page from a local server, makes
 * AudioService and AudioCacheService bindable, and opens the screen; tearDown undoes all of this.
 * Each test works through the screen's four rows with clicks and row menus, then waits on the host
 * until the asynchronous work lands. It then checks the views, dialogs, preferences, started
 * intents, cached files or media-store rows left behind.
 */
package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio553065 as the launcher opens it. The test plays the system (SystemHost): it binds the
 * screen to real AudioService and AudioCacheService instances, runs the services the screen
 * starts, gives MediaPlayer its media info and serves the remote track and the stream from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio553065Test {
    /**
     * Package prefix used to name the screen's preference file.
     */
    private static final String P = "com.mivorio.dev872461.app995822.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mutable so that a test can replace it before the screen asks; it is encoded as ISO-8859-1,
     * matching how the status task decodes it.
     */
    private String statusPage = "<html><body>5,1,9,100,4,128,Blue &amp; Green</body></html>";
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile int statusRequests;
    private SystemHost host;
    private ActivityController<Audio553065> controller;
    private Audio553065 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        // Every data source reports 90000 ms, which the screen shows as 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        host = new SystemHost();
        // The bytes ID3 song become the downloaded copy that the download test reads back.
        host.serve("/song.mp3", exchange -> SystemHost.send(exchange, "audio/mpeg", "ID3 song".getBytes("ISO-8859-1")));
        host.serve("/7.html", exchange -> {
            // Counted so that a test can prove the status page is fetched only once.
            statusRequests++;
            SystemHost.send(exchange, "text/html", statusPage.getBytes("ISO-8859-1"));
        });
        // The screen's bind and start intents for these actions reach real service instances.
        host.bindable("audio.action.START", AudioService.class);
        host.bindable("AudioCache.action.START", AudioCacheService.class);
        // Opened last, so the services and routes exist before the screen binds.
        screen = open();
    }

    @After
    public void tearDown() {
        // Drops the file-descriptor transform that the tag test installs, so it cannot leak into
        // later tests.
        DataSource.reset();
        // The screen is destroyed before the host stops, so its service connections are released
        // first.
        controller.pause().stop().destroy();
        host.stop();
    }

    /** Opens the launcher, picks "Audio 1" and starts the screen it opens. */
    private Audio553065 open() {
        // Builds the intent the launcher sends for the entry Audio 1, then runs the activity
        // through its setup lifecycle.
        controller = Robolectric.buildActivity(Audio553065.class, SystemHost.pickInLauncher("Audio 1")).setup();
        // Lets binding and the first list load finish before the list is read.
        host.idle();
        list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        return controller.get();
    }

    private View row(int position) {
        return SystemHost.row(list, position);
    }

    private void select(int position, String entry) {
        host.select(list, position, entry);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTracksAndPlaysTheOneTapped() {
        // Rows 0 to 3 are the asset chime, Evening Bells, a remote song and a live stream.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Evening Bells", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        host.idle();
        assertEquals("Evening Bells", text(R.id.track_title));
        // The 90000 ms from the media-info provider formats as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Playing swaps pause for play and selects the tapped row.
        assertTrue(row(1).isSelected());
    }

    @Test
    public void pausesWithTheTimeBlinkingThenSkipsAndSeeks() {
        row(0).performClick();
        host.idle();
        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A paused time blinks: it is hidden right after pausing and shown again 500 ms later.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // From row 0, next moves to row 1 and keeps playing.
        screen.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals("Evening Bells", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isSelected());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener the way a user drag to 30000 ms would; the seek shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatForTheNextVisit() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Each toggle reports its new mode in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Modes are stored by enum name, in a preference file named with the package prefix.
        SharedPreferences stored = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", stored.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", stored.getString("REPEAT_MODE", null));

        // Reopening the screen shows that the modes come back from preferences and reach the
        // service once a track plays.
        controller.pause().stop().destroy();
        screen = open();
        row(0).performClick();
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        row(0).performClick();
        host.idle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The share intent is the next activity the screen starts.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The playing asset track is shared by its title alone.
        assertEquals("Listening to Morning Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        select(2, "Share");
        // A remote track's share text adds its URL after the title.
        assertEquals("Listening to SoundHelix Song 1 https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        long offset;
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio553065/chime.ogg")) {
            // The asset's start offset inside the package identifies it as a data source.
            offset = asset.getStartOffset();
        }
        // Maps any file descriptor to a key built from its offset, so the tags registered below
        // match the retriever's source for the asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        DataSource chime = DataSource.toDataSource("asset at " + offset);
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        select(0, "Track info");
        // Waits until the screen reports that its info dialog is showing.
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", SystemHost.infoText(R.id.title_text));
        assertEquals("The Bells", SystemHost.infoText(R.id.artist_text));
        // No album tag was registered, so that field is null.
        assertEquals(null, SystemHost.infoText(R.id.album_text));
        assertEquals("2024", SystemHost.infoText(R.id.year_text));
        assertEquals("A short spoken chime, played from the app.", SystemHost.infoText(R.id.description_text));
    }

    @Test
    public void showsTheShoutcastStatusOfALiveStream() throws Exception {
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).uri = host.url("/;stream.mp3");

        // Row 3 now points at the local server, so the status request goes to /7.html on the same
        // authority.
        select(3, "Track info");
        host.waitFor(() -> screen.showingTrackInfo);
        // The status page gives 5 current listeners, 1 for on the air, 9 peak, 100 maximum, 4
        // unique and 128 kbit/s, plus the song Blue & Green decoded from &amp;.
        assertEquals("Groove Salad\n\nBlue & Green", SystemHost.infoText(R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                SystemHost.infoText(R.id.shoutcast_text));
        assertEquals(null, SystemHost.infoText(R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusCannotBeReadShowsItsOwnTextAndIsNotAskedAgain() throws Exception {
        // This page lacks seven numeric fields, so parsing fails and the dialog falls back to the
        // stream's own text.
        statusPage = "<html><body>Not a status line</body></html>";
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).uri = host.url("/;stream.mp3");

        select(3, "Track info");
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Groove Salad", SystemHost.infoText(R.id.title_text));
        assertEquals(null, SystemHost.infoText(R.id.shoutcast_text));
        assertEquals("A live radio stream.", SystemHost.infoText(R.id.description_text));
        // Closing the dialog lets the second request open a new one.
        ShadowDialog.getLatestDialog().cancel();

        select(3, "Track info");
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Groove Salad", SystemHost.infoText(R.id.title_text));
        // Only one request was made in total: the stream whose status failed is not asked again.
        assertEquals(1, statusRequests);
    }

    @Test
    public void downloadsARemoteTrackFromItsMenuAndDeletesTheCopy() throws Exception {
        String song = host.url("/song.mp3");
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri = song;
        // The cache service instance the screen bound, so its state can be polled.
        AudioCacheService cache = host.service(AudioCacheService.class);

        select(2, "Download");
        // The download runs asynchronously, so the test polls until the cache reports the URL.
        host.waitFor(() -> cache.isCached(song));
        File copy = new File(cache.getItemPath(song));
        // The copy holds exactly the bytes that were served.
        assertEquals("ID3 song", new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1"));

        select(2, "Delete saved copy");
        host.waitFor(() -> !cache.isCached(song));
        assertFalse(copy.exists());
        // Deleting the copy removes the file and returns the entry to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(song).state);
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        // Public storage must read as mounted for the ringtone folder to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives ogg a MIME type, so the store row gets audio/ogg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        // Registered under the media authority, so the service's delete and insert on the external
        // audio table reach this provider.
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        select(0, "Set as ringtone");
        // The screen first asks for storage permission with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and reporting the result lets the screen start the service.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Waits until the service has written the default ringtone setting.
        host.waitFor(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.ogg");
        try (AssetFileDescriptor chime = app.getAssets().openFd("Audio553065/chime.ogg")) {
            // The copy in the public ringtone folder has the asset's full length.
            assertEquals(chime.getLength(), copy.length());
        }
        // The id is 0 because the provider numbers rows by insertion index.
        assertEquals("content://media/external/audio/media/0",
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(copy.getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The store row is keyed by the copy's path and flagged as a ringtone.
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    /** The device's media store as an app for SDK 28 sees it: one row per file path. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Inserted rows in insertion order; a row's id is its index.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Queries return no cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in the row that the URI's id names.
            return rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Deletes nothing, so the register step's delete leaves row 0 in place.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
