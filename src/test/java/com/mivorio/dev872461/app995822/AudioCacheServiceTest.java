/*
 * Exercises AudioCacheService on its own, bound the way a screen binds it, against three routes on
 * a local HTTP server. setUp records the SAVED and ALREADY_IN_CACHE local broadcasts by their
 * suffix, creates the service and binds it to audio_cache.dat. Downloads run in FileDownloader on
 * a worker thread, so tests poll host.waitFor for the cache state instead of checking once. The
 * two latches hold the /long.mp3 response mid-body so a cancel lands while a partial file exists;
 * tearDown counts both down first, so the server's handler is released before the service and host
 * stop.
 */
package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev872461.app995822.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as a screen binds and drives it, against a local HTTP server. The test plays the
 * system (SystemHost): it runs the services the code starts (IntentServices on their own worker
 * threads).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the service uses; the recorder strips it plus
     * "AudioCache.broadcast." to keep only the suffix.
     */
    private static final String P = "com.mivorio.dev872461.app995822.";
    private static final int MIB = 1024 * 1024;
    /**
     * Body of /song.mp3, compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();

    /**
     * Counted down by the cancel test to send the second 1.5 MiB, and by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Only tearDown counts this down, so /long.mp3 keeps its connection open, short of its
     * declared length, until the test ends.
     */
    private final CountDownLatch finish = new CountDownLatch(1);
    /**
     * Suffixes in arrival order, so a test can count repeated SAVED entries.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Accept header of the latest /song.mp3 request.
     */
    private String acceptHeader;
    private SystemHost host;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws IOException {
        host = new SystemHost();
        app = host.app;
        host.serve("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            SystemHost.send(exchange, "audio/mpeg", SONG);
        });
        host.serve("/page.mp3", exchange -> SystemHost.send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // 5 MiB, of which 3 MiB at once, 1.5 MiB more once the test lets go, and no more before the end
        host.serve("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the full 5 MiB keeps the client waiting for the missing bytes rather than
            // seeing the body end after 3 or 4.5 MiB.
            exchange.sendResponseHeaders(200, 5 * MIB);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[3 * MIB]);
                out.flush();
                // Timed waits bound the handler to 10 s and 60 s even if nothing counts the
                // latches down.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB / 2]);
                out.flush();
                finish.await(60, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
            exchange.close();
        });

        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent carrying the default category matches only a filter that lists it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // create() runs onCreate only; bind() then reaches the instance through its binder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = bind(controller);
    }

    @After
    public void tearDown() {
        release.countDown();
        finish.countDown();
        controller.destroy();
        host.stop();
    }

    /** What a screen's cacheConnection does once bound. */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Taken from the binder's serviceRef rather than controller.get(), the same route a
        // screen's connection takes.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent()))
                .serviceRef.get();
        // The cache file is named first, then the named screen's cache is asked to load; later
        // tests read the map back from audio_cache.dat.
        service.changeCache("audio_cache.dat");
        service.requestLoad("Audio553065_cache.dat");
        return service;
    }

    private String download(String uri) throws Exception {
        // startDownload must accept the uri; the fetch runs on another thread, so the path is read
        // only once the item counts as cached.
        assertTrue(cacheService.startDownload(uri));
        host.waitFor(() -> cacheService.isCached(uri));
        return cacheService.getItemPath(uri);
    }

    @Test
    public void downloadLandsInTheCacheFolderAndIsThenServedFromIt() throws Exception {
        String uri = host.url("/song.mp3");
        String path = download(uri);

        assertEquals(CacheState.DOWNLOADED, cacheService.getCacheItem(uri).state);
        // The file takes the uri's last path segment under audio_cache in the cache folder:
        // /song.mp3 lands in audio_cache/song.mp3.
        assertEquals(new File(app.getCacheDir(), "audio_cache/song.mp3"), new File(path));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The request asked for any audio type, and the fetch ran in the foreground under the
        // download notification id.
        assertEquals("audio/*", acceptHeader);
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService).getLastForegroundNotificationId());

        // Asked again, the cached copy answers and nothing is fetched.
        assertTrue(cacheService.startDownload(uri));
        // The repeat started no service, and the item moved from DOWNLOADED to READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, cacheService.getCacheItem(uri).state);
        host.waitFor(() -> broadcasts.contains("ALREADY_IN_CACHE"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = host.url("/page.mp3");
        // Sent straight to the service as the system would deliver it, bypassing startDownload.
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        controller.withIntent(download).startCommand(0, 1);

        // A text/html answer ends in ERROR and leaves no file at the item's path.
        host.waitFor(() -> cacheService.getCacheItem(uri).state == CacheState.ERROR);
        assertFalse(cacheService.isCached(uri));
        assertFalse(new File(cacheService.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        String uri = host.url("/long.mp3");
        assertTrue(cacheService.startDownload(uri));
        // The item's path exists while the body arrives, so the wait watches it grow to the first
        // 3 MiB.
        File partial = new File(cacheService.getItemPath(uri));
        host.waitFor(() -> partial.length() == 3 * MIB);

        cacheService.cancelDownload(uri);
        host.idle();
        // FileDownloader stopped itself: the system destroys it.
        host.running.remove(FileDownloader.class.getName()).destroy();
        // Releasing the server lets its handler move on; the partial file is then expected to be
        // deleted.
        release.countDown();

        host.waitFor(() -> !partial.exists());
        assertEquals(CacheState.CANCELLED, cacheService.getCacheItem(uri).state);
        assertFalse(cacheService.isCached(uri));
    }

    @Test
    public void cacheFileSavedAfterADownloadIsLoadedByTheNextService() throws Exception {
        String uri = host.url("/song.mp3");
        String path = download(uri);
        // The last download to end saves the cache file.
        host.waitFor(() -> broadcasts.contains("SAVED"));

        controller.destroy();
        // A new process starts with no map registered.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = bind(controller);

        host.waitFor(() -> next.isCached(uri));
        assertEquals(path, next.getItemPath(uri));
        assertEquals(CacheState.DOWNLOADED, next.getCacheItem(uri).state);
    }

    @Test
    public void requestsThatFetchNothingLeaveNoDownloadNotification() throws Exception {
        // An empty uri is refused and starts nothing.
        assertFalse(cacheService.startDownload(""));
        String uri = host.url("/song.mp3");
        download(uri);
        // Asked again, the cached copy answers.
        assertTrue(cacheService.startDownload(uri));
        // Neither the fetch nor the cached answer leaves a foreground notification behind.
        assertNull(shadowOf(cacheService).getLastForegroundNotification());
    }

    @Test
    public void cancelsWithNoExtrasOrMatchingNoDownloadEndQuietly() throws Exception {
        // A cancel of all downloads, sent with no extras: the downloader stops itself and the system
        // destroys it.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        app.startService(cancel);
        host.idle();
        host.running.remove(FileDownloader.class.getName()).destroy();

        // A download, a cancel older than it, then another download.
        String uri = host.url("/song.mp3");
        download(uri);
        // This cancel names the finished uri with timestamp 1, older than that download, so the
        // item stays DOWNLOADED.
        app.startService(new Intent(cancel).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 1L));
        // The query string makes a new uri, so a real fetch runs again after both cancels.
        download(host.url("/song.mp3?again"));
        assertEquals(CacheState.DOWNLOADED, cacheService.getCacheItem(uri).state);
    }

    @Test
    public void downloadThatFailsAfterTheCacheFileChangedStillEnds() throws Exception {
        // The failing /page.mp3 fetch starts under audio_cache.dat and may end after the switch to
        // other_cache.dat; the next download must still finish and leave no notification.
        assertTrue(cacheService.startDownload(host.url("/page.mp3")));
        cacheService.changeCache("other_cache.dat");
        download(host.url("/song.mp3"));
        assertNull(shadowOf(cacheService).getLastForegroundNotification());
    }

    @Test
    public void itemsOfTheUnnamedCacheAreCarriedIntoTheFirstCacheFile() throws Exception {
        // The service started by a download request, before any screen binds it.
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Taken straight from the controller, so changeCache and requestLoad have not run yet.
        cacheService = controller.get();
        String uri = host.url("/song.mp3");
        String path = download(uri);

        // Binding now names audio_cache.dat; the item downloaded into the unnamed cache must be
        // found there with the same path.
        cacheService = bind(controller);
        host.idle();
        assertTrue(cacheService.isCached(uri));
        assertEquals(path, cacheService.getItemPath(uri));
    }

    @Test
    public void changeMadeWhileTheCacheFileIsSavedIsWrittenByTheNextSave() throws Exception {
        String uri = host.url("/song.mp3");
        // STOPPED is the change the first save writes.
        cacheService.setItemStatus(uri, CacheState.STOPPED);
        host.idle();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // SAVE_CACHE makes the service start AudioCacheSaver, which the next line runs by hand on
        // this thread.
        controller.withIntent(save).startCommand(0, 2);
        // The system runs the saver, which writes the file; a moment later, before the saver's reply
        // is handled, the player pauses the track.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // The 5 ms pause puts the PAUSED change after the save's write in time.
        Thread.sleep(5);
        cacheService.setItemStatus(uri, CacheState.PAUSED);
        host.idle();

        // ONLY_IF_CHANGED saves only when something changed since the last save; PAUSED counts, so
        // a second SAVED arrives.
        controller.withIntent(save.putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        host.waitFor(() -> Collections.frequency(broadcasts, "SAVED") == 2);
        // A fresh map read from the file holds PAUSED, not the STOPPED the first save wrote.
        AudioCacheMap saved = new AudioCacheMap(0, null);
        saved.read(app, "audio_cache.dat");
        assertEquals(CacheState.PAUSED, saved.getStatus(uri));
    }
}
