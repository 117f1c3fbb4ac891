/*
 * Stands in for the system around the code under test. Build one per test: the constructor swaps
 * java.io.tmpdir and clears the registered cache map. Then register pages with serve and bindable
 * services with bindable before the screens run. Call idle or waitFor to let queued work and
 * started services run, and call stop in a finally block so the server, the services and
 * java.io.tmpdir are put back. The static helpers need no instance and only drive views.
 */
package com.mivorio.dev872461.app995822;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The system's part in the tests that drive the services and the audio screens: it gives the app
 * its cache folder as java.io.tmpdir, runs the services the code starts (one instance per class),
 * answers the screens' bind intents with them, serves pages from 127.0.0.1, and waits for the
 * services' worker threads. stop() ends it all. It also does the user's part on a screen: open it
 * from the launcher, tap or long-press a row, read the track-info dialog.
 */
class SystemHost {
    private static final String P = "com.mivorio.dev872461.app995822.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service that is started again is reused rather than created anew;
     * bindable and idle both add to it.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Field initialisers run before the constructor body, so this captures the old folder before
     * the constructor replaces it.
     */
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private HttpServer server;

    /** As for a new process of the app: its own temporary folder and no cache map registered. */
    SystemHost() {
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Serves the path from 127.0.0.1 through the handler. */
    void serve(String path, HttpHandler handler) throws IOException {
        // The server is created on the first serve; calling url before any serve throws a
        // NullPointerException.
        if (server == null) {
            // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means
            // the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The length is sent up front as body.length, so the body must be written in full before
        // close.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Creates the service and has it answer the bind intent with the action, as the screens send it. */
    void bindable(String action, Class<? extends Service> type) {
        // The service is created but not started. Its onBind result is registered for this exact
        // intent, so only a bind with the same action and component receives it.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        running.put(type.getName(), service);
        Intent bind = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), service.get().onBind(bind));
    }

    <T extends Service> T service(Class<T> type) {
        // Throws a NullPointerException for a class that was neither bound nor started.
        return type.cast(running.get(type.getName()).get());
    }

    /** Runs what the main thread has queued and the services the code started, as the system does. */
    @SuppressWarnings("unchecked")
    void idle() {
        Intent intent;
        // Repeats until no started service is queued, because a started service can post work or
        // start another service, which the next pass picks up.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    try {
                        // A class seen for the first time is built with the starting intent; a
                        // name that does not resolve fails the test through the AssertionError.
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    running.put(name, service);
                }
                // Every start passes flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        } while (intent != null);
    }

    /** Idles until the condition holds; the services' worker threads run meanwhile. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // 30 seconds of wall-clock time, since the worker threads run outside the looper.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the worker threads time to make progress between passes.
            Thread.sleep(10);
        }
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
        // Destroys every service, both bound and started, so none outlives the test.
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** The intent that the launcher starts when the screen with the title is picked. */
    static Intent pickInLauncher(String title) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            // There is no break, so every row with the title is clicked, and the first intent
            // queued is returned; no match returns null.
            if (title.equals(screens.getItemAtPosition(i))) {
                screens.performItemClick(null, i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The row at the position, laid out on a 480x800 screen. */
    static View row(RecyclerView list, int position) {
        // Exact 480×800 specs force a layout so the holders exist; a position outside the laid-out
        // rows gives null and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    void select(RecyclerView list, int position, String entry) {
        assertTrue(row(list, position).performLongClick());
        // The long-press must have shown an AlertDialog, since the latest dialog is cast to one.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their toString text, and the first match is clicked.
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the menu");
    }

    /** The text of a track-info dialog field, or null when the field is hidden. */
    static String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Both INVISIBLE and GONE count as hidden; a visible field must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
