package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev872461.app995822.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as a screen binds and drives it, against a local HTTP server. The test plays the
 * system: it runs the services the code starts (IntentServices on their own worker threads).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.mivorio.dev872461.app995822.";
    private static final int MIB = 1024 * 1024;
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch finish = new CountDownLatch(1);
    private String acceptHeader;
    private String tmpDir;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws IOException {
        // Android hands each app its cache folder as java.io.tmpdir.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, "audio/mpeg", SONG);
        });
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // 5 MiB, of which 3 MiB at once, 1.5 MiB more once the test lets go, and no more before the end
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5 * MIB);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[3 * MIB]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB / 2]);
                out.flush();
                finish.await(60, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
            exchange.close();
        });
        server.start();

        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "LOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = bind(controller);
    }

    @After
    public void tearDown() {
        release.countDown();
        finish.countDown();
        server.stop(0);
        controller.destroy();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** What a screen's cacheConnection does once bound. */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent()))
                .serviceRef.get();
        service.changeCache("audio_cache.dat");
        service.requestLoad("Audio553065_cache.dat");
        return service;
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts each service the code asked for, one instance per class, as the system does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String download(String uri) throws Exception {
        assertTrue(cacheService.startDownload(uri));
        waitFor(() -> cacheService.isCached(uri));
        return cacheService.getItemPath(uri);
    }

    @Test
    public void downloadLandsInTheCacheFolderAndIsThenServedFromIt() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        assertEquals(CacheState.DOWNLOADED, cacheService.getCacheItem(uri).state);
        assertEquals(new File(app.getCacheDir(), "audio_cache/song.mp3"), new File(path));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService).getLastForegroundNotificationId());

        // Asked again, the cached copy answers and nothing is fetched.
        assertTrue(cacheService.startDownload(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, cacheService.getCacheItem(uri).state);
        waitFor(() -> broadcasts.contains("ALREADY_IN_CACHE"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = url("/page.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        controller.withIntent(download).startCommand(0, 1);

        waitFor(() -> cacheService.getCacheItem(uri).state == CacheState.ERROR);
        assertFalse(cacheService.isCached(uri));
        assertFalse(new File(cacheService.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        String uri = url("/long.mp3");
        assertTrue(cacheService.startDownload(uri));
        File partial = new File(cacheService.getItemPath(uri));
        waitFor(() -> partial.length() == 3 * MIB);

        cacheService.cancelDownload(uri);
        runStartedServices();
        // FileDownloader stopped itself: the system destroys it.
        running.remove(FileDownloader.class.getName()).destroy();
        release.countDown();

        waitFor(() -> !partial.exists());
        assertEquals(CacheState.CANCELLED, cacheService.getCacheItem(uri).state);
        assertFalse(cacheService.isCached(uri));
    }

    @Test
    public void deleteIntentRemovesTheCachedCopy() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        controller.withIntent(delete).startCommand(0, 2);

        waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isCached(uri));
        assertEquals(CacheState.READY, cacheService.getCacheItem(uri).state);
    }

    @Test
    public void cacheFileSavedAfterADownloadIsLoadedByTheNextService() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        // The last download to end saves the cache file.
        waitFor(() -> broadcasts.contains("SAVED"));

        controller.destroy();
        // A new process starts with no map registered.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService next = bind(controller);

        waitFor(() -> next.isCached(uri));
        assertEquals(path, next.getItemPath(uri));
        assertEquals(CacheState.DOWNLOADED, next.getCacheItem(uri).state);
    }
}
