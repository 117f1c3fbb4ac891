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
    private HttpServer server;
    private ActivityController<Audio553065> controller;
    private Audio553065 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(90000, 0);
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", "ID3 song"));
        server.start();
        bindable("audio.action.START", AudioService.class);
        bindable("AudioCache.action.START", AudioCacheService.class);
        screen = open();
    }

    @After
    public void tearDown() {
        server.stop(0);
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
}
