/*
 * Base for the app's Robolectric tests. Before each test it clears the static state of the
 * download classes and Main's connector through reflection; startMain then plays the system's part
 * by granting permissions, creating FasterDownloadsService and binding it for Main; startServer
 * serves the files and headers maps over HTTP with Range and optional Basic auth; after each test
 * it waits until the service queues, its executor and any new worker threads are idle before
 * stopping the server.
 */
package com.lansaza.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lansaza.downloader.services.DownloadConnector;
import com.lansaza.downloader.services.FasterDownloadsService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared set-up for the app's tests: the host's part of a start (the service created and its
 * binder handed to Main's bindService), a small HTTP server on 127.0.0.1, and a reset of the
 * app's static state, which outlives each test in the same class loader.
 */
public abstract class AppTestSupport {

    /**
     * The Robolectric application, fetched again for each test.
     */
    protected Application app;
    /**
     * Set by startMain; stays null in tests that never start Main, so stopServer then skips the
     * service wait.
     */
    protected FasterDownloadsService service;
    protected HttpServer server;
    /** Paths the server answers, with their bodies. */
    protected final Map<String, byte[]> files = new HashMap<>();
    /** Extra response headers per path. */
    protected final Map<String, String[]> headers = new HashMap<>();
    /** "user:password" required by the server when set. */
    protected volatile String requiredCredentials;
    /**
     * The last Range header the server saw, so tests can check where a download resumed.
     */
    protected volatile String lastRange;
    /** When set, answers trickle out at about 160 KB/s, so downloads stay running for a while. */
    protected volatile boolean slow;
    /**
     * Paths in arrival order; a copy-on-write list because server threads add to it while the test
     * reads it.
     */
    protected final java.util.List<String> requested = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Threads alive before the test, so stopServer can tell which ones the test started.
     */
    private java.util.Set<Thread> threadsBefore;

    @Before
    public void resetApp() throws Exception {
        threadsBefore = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        app = RuntimeEnvironment.getApplication();
        // These statics survive from test to test in the same class loader, so each is nulled or
        // zeroed before the test starts.
        setStatic(DescargaContainer.class, "descargas", null);
        setStatic(DescargaContainer.class, "connector", null);
        setStatic(DescargaContainer.class, "lastUpdate", 0L);
        setStatic(FasterDownloadsService.class, "adapter", null);
        setStatic(DescargaDBAdapter.class, "db", null);
        setStatic(DescargaDBAdapter.class, "isUpdating", false);
        setStatic(com.lansaza.downloader.objects.Descarga.class, "mNotificationManager", null);
        setStatic(Main.class, "adapter", null);
        setStatic(Main.class, "configShown", null);
        // Main.service is a public static connector that is kept rather than replaced, so its
        // private fields are reset in place.
        Field service = Main.class.getField("service");
        resetConnector((DownloadConnector) service.get(null));
    }

    /** No download queued or running in the service. */
    protected boolean idleService() throws Exception {
        // Reads the service's private queue and runningQueue; both empty means nothing waits or
        // runs.
        return ((java.util.List<?>) getField(service, "queue")).isEmpty()
                && ((java.util.List<?>) getField(service, "runningQueue")).isEmpty();
    }

    /** Lets the downloads of this test end, so that none writes into the next test's app. */
    @After
    public void stopServer() throws Exception {
        if (service != null) {
            waitFor(this::idleService);
        }
        // The executor is a static field of FasterDownloadsService, so its threads can outlive a
        // test.
        Field pool = FasterDownloadsService.class.getDeclaredField("executor");
        pool.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
        waitFor(() -> {
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                return false;
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // "Thread-" is the prefix of threads started without a name; any such thread not
                // there before the test still counts as busy.
                if (t.getName().startsWith("Thread-") && !threadsBefore.contains(t)) {
                    return false;
                }
            }
            return true;
        });
        // Stopped only after the waits above, so no download loses its server mid-transfer.
        if (server != null) {
            server.stop(0);
        }
    }

    private static void resetConnector(DownloadConnector c) throws Exception {
        setField(c, "s", null);
        setField(c, "connected", false);
        c.adapter = null;
        ((java.util.List<?>) getField(c, "planned")).clear();
        setField(c, "onConfigurationNeededListener", null);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void setField(Object o, String name, Object value) throws Exception {
        // getDeclaredField on the runtime class does not see fields inherited from a superclass,
        // so names must be declared on the object's own class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    protected static Object getField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The system's part of a start: Main is launched, and the service it starts is created and bound. */
    protected ActivityController<Main> startMain(Intent intent) {
        // Granted first so Main starts without asking for them.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE);
        ServiceController<FasterDownloadsService> sc = Robolectric.buildService(FasterDownloadsService.class);
        service = sc.get();
        // Makes Main's bindService receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FasterDownloadsService.class), service.onBind(null));
        // Main's onCreate starts the service, which the system creates right after it.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).create();
        sc.create();
        // visible attaches Main's window, so its views get laid out and rows can be read.
        main.start().postCreate(null).resume().visible();
        idle();
        return main;
    }

    protected ActivityController<Main> startMain() {
        return startMain(new Intent(app, Main.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 60 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // On timeout the error lists each download's target name and state, to show where it
        // stopped.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder rows = new StringBuilder("Timed out waiting; rows:");
                for (com.lansaza.downloader.objects.Descarga d : DescargaContainer.getDescargas(RuntimeEnvironment.getApplication())) {
                    rows.append(' ').append(d.getDestino()).append('=').append(d.getEstado());
                }
                throw new AssertionError(rows.toString());
            }
            // Idling between checks lets posted UI work run; the sleep gives download threads time
            // to progress.
            idle();
            Thread.sleep(50);
        }
        // One more idle so work posted by the last step is done before the caller asserts.
        idle();
    }

    /** Serves files on 127.0.0.1, honouring Range and, when set, asking for Basic credentials. */
    protected String startServer() throws IOException {
        // Port 0 makes the OS pick a free port, returned in the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // Eight threads let several downloads be served at once.
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requested.add(path);
        byte[] body = files.get(path);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Credentials are checked before the path, so a missing file still answers 401 when they
        // are wrong.
        if (requiredCredentials != null && !("Basic " + java.util.Base64.getEncoder()
                .encodeToString(requiredCredentials.getBytes())).equals(auth)) {
            // The challenge header asks the client for Basic credentials.
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String[] extra = headers.get(path);
        // Header pairs: entry i is the name and entry i+1 its value.
        for (int i = 0; extra != null && i < extra.length; i += 2) {
            ex.getResponseHeaders().add(extra[i], extra[i + 1]);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        int from = 0;
        int to = body.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            lastRange = range;
            // Example for a 300-byte body: "bytes=100-" gives from 100 and to 299, so 206 with
            // Content-Range "bytes 100-299/300" and 200 bytes; "bytes=0-99" caps to at 99.
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (parts.length > 1 && parts[1].length() > 0) {
                to = Math.min(to, Integer.parseInt(parts[1]));
            }
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // A start past the end, such as "bytes=300-" on 300 bytes, gives 416.
        if (from > to) {
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        int length = to - from + 1;
        // For HttpServer a length of -1 means no body, while 0 would mean chunked.
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                for (int sent = 0; sent < length; sent += 8192) {
                    out.write(body, from + sent, Math.min(8192, length - sent));
                    // Flushing each 8192-byte block and sleeping 50 ms gives the slow rate.
                    if (slow) {
                        out.flush();
                        Thread.sleep(50);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted server thread stops sending and returns at once.
                return;
            } catch (IOException e) {
                // The app closed the connection.
            }
        }
        ex.close();
    }
}
