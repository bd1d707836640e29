/*
 * Robolectric tests of the toolkit's base screen and web client. A stored locale must be applied
 * when a screen starts; permission requests must be skipped once granted and their answers must
 * reach the listener of the instance that asked; the screen's background handler must run off the
 * UI thread and stop on destroy; and ExampleManager must POST JSON to a local server. The default
 * locale, the base URL property, the manager singleton and the server are put back after each test
 * by restore.
 */
package com.dorderel.basictoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorderel.basictoolkit.listeners.PermissionListener;
import com.dorderel.basictoolkit.webservice.ExampleManager;
import com.lansaza.downloader.MultiDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** BasicActivity's language and permissions, ExampleManager, BasicApplication. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

    /**
     * The two permissions MultiDownload requests on start and Probe asks for, in the order the
     * requests are compared.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Captured when the test instance is made, before any test changes it, so restore can put it
     * back.
     */
    private final Locale initial = Locale.getDefault();
    private HttpServer server;

    /** Any screen of the toolkit, asking as FDActivity does but recording the answer. */
    public static class Probe extends BasicActivity {
        /**
         * Listener outcomes in call order, so the test can check both how many answers arrived and
         * which.
         */
        final List<String> answers = new ArrayList<>();

        void ask() {
            askForPermissions(PERMS, new PermissionListener() {
                @Override
                public void granted() {
                    answers.add("granted");
                }

                @Override
                public void denied() {
                    answers.add("denied");
                }
            });
        }
    }

    @After
    public void restore() throws Exception {
        // Applying a stored language changes the JVM default, which would otherwise carry into
        // later tests.
        Locale.setDefault(initial);
        System.clearProperty("example.base.url");
        // Clears the singleton so the next test's call builds a fresh manager from the current
        // property.
        resetManager();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Reflection on the private static eManager; nulling it makes ExampleManager build its client
     * again on the next call.
     */
    private static void resetManager() throws Exception {
        Field f = ExampleManager.class.getDeclaredField("eManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static MultiDownload startScreen() {
        return Robolectric.buildActivity(MultiDownload.class, new Intent(RuntimeEnvironment.getApplication(), MultiDownload.class)
                .putExtra("com.lansaza.downloader.descarga", new String[]{"http://127.0.0.1/a"})).setup().get();
    }

    @Test
    public void storedLanguageIsAppliedWhenAScreenStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BasicApplication);
        // Written before the screen exists, because the language is applied as the screen starts.
        new BasicPreferences().put(RuntimeEnvironment.getApplication(), "locale", "es");
        MultiDownload screen = startScreen();
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", screen.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void permissionsAreRequestedUnlessHeldAndTheAnswerReachesTheListener() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(startScreen()).getLastRequestedPermission();
        assertArrayEquals(PERMS, request.requestedPermissions);

        ActivityController<Probe> controller = Robolectric.buildActivity(Probe.class).setup();
        Probe probe = controller.get();
        probe.ask();
        request = shadowOf(probe).getLastRequestedPermission();
        assertArrayEquals(PERMS, request.requestedPermissions);
        assertTrue(probe.answers.isEmpty());
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Three answers to one request: any denied result yields denied, so only the third, with
        // both granted, yields granted.
        probe.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{denied, denied});
        probe.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{granted, denied});
        probe.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{granted, granted});
        assertEquals(List.of("denied", "denied", "granted"), probe.answers);

        // Once both are held, ask answers granted at once without a new request, so the last
        // request stays the same object.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        probe.ask();
        assertSame(request, shadowOf(probe).getLastRequestedPermission());
        assertEquals(List.of("denied", "denied", "granted", "granted"), probe.answers);
        // A fresh screen with the permissions held requests nothing.
        assertNull(shadowOf(startScreen()).getLastRequestedPermission());

        // The answer may reach a new instance when the screen is recreated while the system asks.
        controller.recreate();
        // The recreated Probe has no listener for this request code, so the answer is dropped and
        // its list stays empty.
        controller.get().onRequestPermissionsResult(request.requestCode, PERMS, new int[]{granted, granted});
        assertTrue(controller.get().answers.isEmpty());

        // Work posted to backgroundHandler runs off the UI thread, until the screen is destroyed.
        CountDownLatch ran = new CountDownLatch(1);
        // An array so the lambda can hand back the thread it ran on.
        Thread[] thread = new Thread[1];
        controller.get().backgroundHandler.post(() -> {
            thread[0] = Thread.currentThread();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), thread[0]);
        controller.destroy();
        // Waits up to five seconds for the handler's thread to end after destroy.
        thread[0].join(5000);
        assertFalse(thread[0].isAlive());
    }

    @Test
    public void exampleManagerPostsTheRequestAsJsonToUsersNew() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records method, path and body as one string, so a single assert checks all three.
            received.set(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"id\":7}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the manager at the local server; the reset right after makes the next call read
        // this property.
        System.setProperty("example.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        resetManager();

        AtomicReference<Object> answer = new AtomicReference<>();
        ExampleManager.call(Collections.singletonMap("name", "ana"), new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                answer.set(response.body());
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                answer.set(t);
            }
        });
        // Retrofit delivers callbacks on the Android main looper, which Robolectric runs only when
        // idled, so the loop idles it until an answer arrives or ten seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("POST /api/users/new {\"name\":\"ana\"}", received.get());
        // The JSON number 7 comes back as the double 7.0 in the parsed map.
        assertEquals(7.0, ((Map<?, ?>) answer.get()).get("id"));
    }
}
