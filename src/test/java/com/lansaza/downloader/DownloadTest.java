/*
 * Runs whole downloads through Main and the download service against local servers and checks the
 * bytes that land on external storage. Tests hand links to Main in one of two ways: a single
 * Descarga that opens the config dialog, or an array of URLs that starts at once. They then poll
 * the in-memory rows of DescargaContainer and the stored rows of DescargaDBAdapter until a state
 * is reached. The cases cover type folders, three-thread chunking, stop, cancel and clear,
 * resuming stored downloads when the service starts, the limit on simultaneous downloads, a server
 * that drops out, HTTP credentials and the bulk menu actions.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansaza.downloader.objects.Descarga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {

    /**
     * Seeded with n, so a given length always yields the same bytes; the three 300000-byte files
     * below are identical in content.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /** What a page download hands to Main: a Descarga under "com.lansaza.downloader.descarga". */
    private void offer(ActivityController<Main> main, Descarga d) {
        // newIntent delivers the extra to the running Main; idle runs the posted work so the
        // config dialog is up when this returns.
        main.newIntent(new Intent(app, Main.class).putExtra(Constants.PARAM_DESCARGA, d));
        idle();
    }

    /**
     * Looks up the in-memory row by URL, the first match winning; null once the row is removed,
     * whatever the database holds.
     */
    private Descarga row(String url) {
        for (Descarga d : DescargaContainer.getDescargas(app)) {
            if (url.equals(d.getUrl())) {
                return d;
            }
        }
        return null;
    }

    /** The row holds the running download itself: only that one has a measured speed. */
    private boolean live(String url) {
        // A queued or reloaded copy of the row has no speed yet, so a non-empty average speed
        // marks the instance the worker is updating.
        Descarga d = row(url);
        return d != null && d.getEstado() == Constants.STATE_DOWNLOADING && d.getAverageSpeed().length() > 0;
    }

    /**
     * -1 stands for "no row", which no state takes.
     */
    private int state(String url) {
        Descarga d = row(url);
        return d == null ? -1 : d.getEstado();
    }

    private Dialog configDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void configuredDownloadGoesToItsTypeFolderAndCompletes() throws Exception {
        String base = startServer();
        byte[] body = bytes(300000);
        files.put("/get", body);
        File videos = new File(Environment.getExternalStorageDirectory(), "videos");
        File films = new File(videos, "films");
        films.mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Prefs.put(app, "folderVideo", videos.getAbsolutePath());
        ActivityController<Main> main = startMain();
        offer(main, new Descarga(0, base + "/get", "get", 0, "", body.length, 0, 0, "", "", null, null, -1));

        Dialog config = configDialog();
        ((EditText) config.findViewById(R.id.fileName)).setText("movie.mp4");
        assertEquals("Video", ((TextView) config.findViewById(R.id.filetype)).getText().toString());
        assertEquals(videos.getAbsolutePath(), ((TextView) config.findViewById(R.id.path)).getText().toString());

        config.findViewById(R.id.edit_filetype).performClick(); // FolderPick: open "films", then OK
        // The picker's content view is a LinearLayout whose child 1 is the folder list and child 2
        // the OK button; OK must be enabled once a folder is entered, and pressing it writes films
        // to both the pref and the dialog.
        android.widget.LinearLayout picker = (android.widget.LinearLayout) ((android.view.ViewGroup)
                ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.ListView) picker.getChildAt(1)).performItemClick(null, 1, 0);
        assertTrue(picker.getChildAt(2).isEnabled());
        picker.getChildAt(2).performClick();
        assertEquals(films.getAbsolutePath(), Prefs.getString(app, "folderVideo", ""));
        assertEquals(films.getAbsolutePath(), ((TextView) config.findViewById(R.id.path)).getText().toString());

        // The file is saved under films with the chosen name, and finishing leaves at least one
        // notification posted.
        config.findViewById(R.id.btnSave).performClick();
        waitFor(() -> state(base + "/get") == Constants.STATE_COMPLETE);

        File saved = new File(films, "movie.mp4");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void chunkedDownloadFromThreeThreadsGivesTheSameBytes() throws Exception {
        String base = startServer();
        // 250001 bytes do not split evenly in three, so one chunk is a byte longer than the
        // others, as in the stored chunks further down.
        byte[] body = bytes(250001);
        files.put("/big.bin", body);
        ActivityController<Main> main = startMain();
        // Threads that add to the total at the same time lose bytes, so the download never ends.
        // So do threads that wake and reload the stored total while the first one counts bytes not
        // stored yet: the first thread is held when it ends the sizing, so the others wait, and
        // its first bytes are counted and stored 1.7 s after, the next ones 50 ms apart.
        java.util.concurrent.atomic.AtomicInteger adding = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger overlaps = new java.util.concurrent.atomic.AtomicInteger();
        // The anonymous subclass wraps the counting calls the workers make on this object, so
        // timing can be forced and overlaps seen.
        offer(main, new Descarga(0, base + "/big.bin", "big.bin", 0, "", body.length, 0, 0, "", "", null, null, -1) {
            Thread first;
            long sized;

            @Override
            public void addDownloaded(int count) {
                if (Thread.currentThread() == first) {
                    java.util.concurrent.locks.LockSupport.parkNanos(Math.max(sized + 1700000000L - System.nanoTime(), 50000000L));
                }
                // adding counts callers inside addDownloaded at once; more than one means two
                // threads added together. The 1 ms park widens that window so an unguarded add
                // would likely be caught.
                if (adding.incrementAndGet() > 1) {
                    overlaps.incrementAndGet();
                }
                java.util.concurrent.locks.LockSupport.parkNanos(1000000);
                super.addDownloaded(count);
                adding.decrementAndGet();
            }

            @Override
            public void setEstado(int estado) {
                // On the change from state 5 to 1003 the calling thread is recorded as first and
                // held 300 ms. Later, first's adds wait until 1.7 s after that point, and always
                // at least 50 ms each.
                if (estado == 1003 && getEstado() == 5) {
                    first = Thread.currentThread();
                    sized = System.nanoTime();
                    java.util.concurrent.locks.LockSupport.parkNanos(300000000L);
                }
                super.setEstado(estado);
            }
        });

        Dialog config = configDialog();
        ((SeekBar) config.findViewById(R.id.threads)).setProgress(3);
        config.findViewById(R.id.btnSave).performClick();
        waitFor(() -> state(base + "/big.bin") == Constants.STATE_COMPLETE);
        assertEquals(0, overlaps.get());

        File saved = new File(Environment.getExternalStorageDirectory(), "download/big.bin");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void cancelInTheConfigDialogDropsTheDownload() throws Exception {
        String base = startServer();
        ActivityController<Main> main = startMain();
        offer(main, new Descarga(0, base + "/x.zip", "x.zip", 0, "", 5000, 0, 0, "", "", null, null, -1));
        assertTrue(row(base + "/x.zip") != null);
        configDialog().findViewById(R.id.btnCancel).performClick();
        idle();
        assertNull(new DescargaDBAdapter(app).getDescarga(base + "/x.zip"));
    }

    /** Links as MultiDownload hands them to Main: added and started without a dialog. */
    private void add(ActivityController<Main> main, String... urls) {
        main.newIntent(new Intent(app, Main.class).putExtra(Constants.PARAM_DESCARGAS, urls));
    }

    /**
     * The RecyclerView gets no layout pass in the test, so measuring and laying it out by hand
     * makes it create its child rows. A row matches when its name ends with the URL's last
     * segment, e.g. ".../s.bin" matches "s.bin"; the failure message lists the counts seen.
     */
    private void tap(Main main, String url) {
        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtNombre)).getText().toString().endsWith(
                    url.substring(url.lastIndexOf('/') + 1))) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No row for " + url + " children " + list.getChildCount() + " rows " + DescargaContainer.getDescargas(app).size() + " first " + (list.getChildCount() > 0 ? ((TextView) list.getChildAt(0).findViewById(R.id.txtNombre)).getText() : ""));
    }

    /**
     * Picks an item in the latest list dialog, such as the one a row tap opens, then idles so the
     * choice takes effect.
     */
    private void choose(int which) {
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), "download/" + name);
    }

    @Test
    public void stopKeepsThePartialFileCancelRemovesFileAndRowClearKeepsTheFile() throws Exception {
        String base = startServer();
        files.put("/s.bin", bytes(1000000));
        files.put("/done.bin", bytes(5000));
        // With slow set, the download is still running when the row is tapped.
        slow = true;
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        add(controller, base + "/s.bin");
        // Its resolved path stored too: a stopped download reloads its stored row.
        waitFor(() -> downloaded("s.bin").length() >= 65536 && live(base + "/s.bin")
                && new DescargaDBAdapter(app).getDescarga(base + "/s.bin").getDestino().contains("/"));

        tap(main, base + "/s.bin");
        // Item 2 stops the download and keeps the partial file; item 4 then removes the file, the
        // row and the stored record.
        choose(2); // stop
        waitFor(() -> state(base + "/s.bin") == Constants.STATE_STOPPED && idleService());
        assertTrue(downloaded("s.bin").length() < 1000000);

        tap(main, base + "/s.bin");
        choose(4); // cancel
        waitFor(() -> row(base + "/s.bin") == null);
        assertFalse(downloaded("s.bin").exists());
        assertNull(new DescargaDBAdapter(app).getDescarga(base + "/s.bin"));

        slow = false;
        add(controller, base + "/done.bin");
        waitFor(() -> state(base + "/done.bin") == Constants.STATE_COMPLETE && idleService());
        tap(main, base + "/done.bin");
        // Item 1 on a completed row drops the row and the record but keeps the file.
        choose(1); // clear
        assertNull(row(base + "/done.bin"));
        assertNull(new DescargaDBAdapter(app).getDescarga(base + "/done.bin"));
        assertTrue(downloaded("done.bin").exists());
    }

    /** A configured download stored in state 1003, with its partial file on disk, as a stopped app leaves it. */
    private Descarga leftDownloading(String base, String name, byte[] body, byte[] partial, long downloaded)
            throws Exception {
        // The partial file is written at the final path and the Descarga stores that absolute
        // path, the state and the byte count already done; marking it configured lets it resume
        // without a dialog.
        files.put("/" + name, body);
        File target = downloaded(name);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), partial);
        Descarga d = new Descarga(0, base + "/" + name, target.getAbsolutePath(), Constants.STATE_DOWNLOADING, "",
                body.length, downloaded, 0, "", "", null, null, -1);
        d.setIsConfig(1);
        return d;
    }

    @Test
    public void serviceStartResumesAConfiguredDownloadLeftDownloading() throws Exception {
        String base = startServer();
        byte[] body = bytes(200000);
        File target = downloaded("part.bin");
        new DescargaDBAdapter(app).addDescarga(leftDownloading(base, "part.bin", body,
                java.util.Arrays.copyOf(body, 70000), 70000));

        // Starting Main starts the service, which must ask for the rest with a Range from the
        // stored count, bytes=70000-, and append up to the full body.
        startMain();
        waitFor(() -> state(base + "/part.bin") == Constants.STATE_COMPLETE);
        assertEquals("bytes=70000-", lastRange);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void serviceStartResumesAChunkedDownloadFromItsStoredChunks() throws Exception {
        String base = startServer();
        byte[] body = bytes(250001);
        File target = downloaded("parts.bin");
        byte[] partial = new byte[body.length];
        System.arraycopy(body, 0, partial, 0, 40000);
        // The partial file has the full length, with zeros in the gaps: the first 40000 bytes of
        // chunk one and all 83335 of chunk three are in place, 123335 in total.
        System.arraycopy(body, 166666, partial, 166666, 83335);
        Descarga d = leftDownloading(base, "parts.bin", body, partial, 123335);
        d.setChunks(3);
        // Chunks are 0-83333, 83333-166666 and 166666-250001; the third argument matches the bytes
        // on disk for each chunk (40000, 0, 83335), and the fourth equals that chunk's length.
        d.addHilo(app, 0, 83333, 40000, 83333);
        d.addHilo(app, 83333, 166666, 0, 83333);
        d.addHilo(app, 166666, 250001, 83335, 83335);
        new DescargaDBAdapter(app).addDescarga(d);

        // Android re-creates the started service on its own, without Main.
        service = org.robolectric.Robolectric.buildService(
                com.lansaza.downloader.services.FasterDownloadsService.class).create().get();
        waitFor(() -> state(base + "/parts.bin") == Constants.STATE_COMPLETE);
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void simultaneousDownloadsHoldBackTheThird() throws Exception {
        String base = startServer();
        for (String n : new String[]{"/1.bin", "/2.bin", "/3.bin"}) {
            files.put(n, bytes(300000));
        }
        ActivityController<Main> controller = startMain();
        // Menu item 5 opens the limit dialog; a progress of 0 is raised to 1, so the lowest limit
        // is one.
        shadowOf(controller.get()).clickMenuItem(5);
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar seek = d.findViewById(R.id.seek);
        seek.setProgress(0);
        assertEquals(1, seek.getProgress());
        seek.setProgress(2);
        d.findViewById(R.id.btnSave).performClick();
        assertEquals(2, Prefs.getInt(app, "max_downloads", 0));

        slow = true;
        add(controller, base + "/1.bin", base + "/2.bin", base + "/3.bin");
        // With slow set and a limit of two, only two requests reach the server within half a
        // second; the third is asked for only after one of the first two reaches state 2.
        waitFor(() -> requested.size() >= 2);
        Thread.sleep(500);
        assertEquals(2, requested.size());
        waitFor(() -> state(base + "/1.bin") == 2 && state(base + "/2.bin") == 2 && state(base + "/3.bin") == 2);
        assertEquals(3, requested.size());

        // Downloads that wait for a slot take it one at a time, even when taking it is slow.
        Prefs.put(app, "max_downloads", 1);
        requested.clear();
        for (String n : new String[]{"/4.bin", "/5.bin", "/6.bin"}) {
            files.put(n, bytes(300000));
            // Each equals call parks 300 ms, so any comparison made while a waiting download
            // claims a slot is slow; with the limit at one, 1.2 s on still just one request must
            // have arrived.
            Descarga late = new Descarga(0, base + n, n.substring(1), 0, "", 300000, 0, 0, "", "", null, null, -1) {
                @Override
                public boolean equals(Object o) {
                    java.util.concurrent.locks.LockSupport.parkNanos(300000000L);
                    return super.equals(o);
                }
            };
            late.setAutoStart(true);
            offer(controller, late);
        }
        waitFor(() -> requested.size() >= 1);
        Thread.sleep(1200);
        assertEquals(1, requested.size());
        waitFor(() -> state(base + "/4.bin") == 2 && state(base + "/5.bin") == 2 && state(base + "/6.bin") == 2);
    }

    /** Answers one request with the body from its Range on, stops after end, and closes. */
    private static void answer(java.net.ServerSocket listen, byte[] body, int end, String[] cookie) throws Exception {
        try (java.net.Socket s = listen.accept()) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
            int from = 0;
            // An empty line ends the headers; "Range: bytes=" is 13 characters, so the number runs
            // from there to the dash.
            for (String l = in.readLine(); !l.isEmpty(); l = in.readLine()) {
                from = l.startsWith("Range: bytes=") ? Integer.parseInt(l.substring(13, l.indexOf('-'))) : from;
                cookie[0] = l.startsWith("Cookie: ") ? l.substring(8) : cookie[0];
            }
            s.getOutputStream().write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial") + "\r\nContent-Length: "
                    + (body.length - from) + "\r\n\r\n").getBytes());
            s.getOutputStream().write(body, from, end - from);
        }
    }

    @Test
    public void linkGoesToTheFolderSettingWithItsCookieAndResumesAfterTheServerIsGoneForHalfAMinute() throws Exception {
        byte[] body = bytes(300000);
        String[] cookie = new String[1];
        // The first socket takes a free port; the second has address reuse set before binding, so
        // it can take that same port after the first closes.
        java.net.ServerSocket first = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        java.net.ServerSocket again = new java.net.ServerSocket();
        again.setReuseAddress(true);
        String url = "http://127.0.0.1:" + first.getLocalPort() + "/cut.bin";
        new Thread(() -> { // the first answer breaks off, and nothing listens for 35 s
            try {
                answer(first, body, 100000, cookie);
                first.close();
                Thread.sleep(35000);
                again.bind(first.getLocalSocketAddress());
                // Answers every later request in full; the loop ends when closing again makes
                // accept throw.
                while (true) {
                    answer(again, body, body.length, cookie);
                }
            } catch (Exception e) {
                // again is closed at the end of the test
            }
        }).start();
        // The folder pref names the directory the file goes to, here mine/cut.bin under external
        // storage; the cookie set for the URL must reach the server in a Cookie header.
        Prefs.put(app, "folder", "mine");
        android.webkit.CookieManager.getInstance().setCookie(url, "sid=YQ==");
        add(startMain(), url);
        waitFor(() -> state(url) == Constants.STATE_COMPLETE);
        again.close();
        assertArrayEquals(body, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "mine/cut.bin").toPath()));
        assertEquals("sid=YQ==", cookie[0]);
    }

    @Test
    public void protectedFileDownloadsOnlyWithTheCredentialsOfTheAuthDialogs() throws Exception {
        String base = startServer();
        byte[] body = bytes(100000);
        files.put("/secret.bin", body);
        requiredCredentials = "user:p4ss";
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        add(controller, base + "/secret.bin");
        // Without credentials the download still ends in the complete state, but with a length
        // different from the body.
        waitFor(() -> idleService() && state(base + "/secret.bin") == Constants.STATE_COMPLETE);
        assertNotEquals(body.length, downloaded("secret.bin").length());

        tap(main, base + "/secret.bin");
        // Item 5 opens a user dialog, whose OK opens a second, separate dialog for the password;
        // item 3 then deletes the file and starts again with them.
        choose(5); // auth
        android.app.AlertDialog user = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(user).getView()).setText("user");
        user.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.app.AlertDialog password = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(user, password);
        ((EditText) shadowOf(password).getView()).setText("p4ss");
        password.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        tap(main, base + "/secret.bin");
        choose(3); // delete and restart
        waitFor(() -> state(base + "/secret.bin") == Constants.STATE_COMPLETE
                && downloaded("secret.bin").length() == body.length);
        assertArrayEquals(body, Files.readAllBytes(downloaded("secret.bin").toPath()));
    }

    @Test
    public void bulkMenuStopsResumesAndCleansTheRowsTheirNamesSay() throws Exception {
        String base = startServer();
        byte[] body = bytes(400000);
        files.put("/a.bin", body);
        files.put("/b.bin", body);
        files.put("/done.bin", bytes(5000));
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        add(controller, base + "/done.bin");
        waitFor(() -> state(base + "/done.bin") == Constants.STATE_COMPLETE && idleService());
        // Stored complete too, as Main reloads the list from the database when it comes back.
        waitFor(() -> new DescargaDBAdapter(app).getDescarga(base + "/done.bin").getEstado() == Constants.STATE_COMPLETE);
        slow = true;
        add(controller, base + "/a.bin", base + "/b.bin");
        // Both downloads must be running and the action bar title must show the speed before the
        // stop.
        waitFor(() -> Main.adapter.getDownloading() == 2 && live(base + "/a.bin") && live(base + "/b.bin")
                && main.getSupportActionBar().getTitle().toString().startsWith(main.getString(R.string.speed) + " "));

        shadowOf(main).clickMenuItem(2); // stop all
        waitFor(this::idleService);
        // cambios(null) and idle refresh the adapter's counts, so both stopped rows count as
        // paused while the completed one keeps its state.
        Main.adapter.cambios(null);
        idle();
        assertEquals(2, Main.adapter.getPaused());
        assertEquals(Constants.STATE_COMPLETE, state(base + "/done.bin"));
        assertTrue(downloaded("a.bin").length() < body.length);

        Thread.sleep(10000); // a download is not started again within 10 s of its last run
        slow = false;
        shadowOf(main).clickMenuItem(1); // resume all
        waitFor(() -> state(base + "/a.bin") == 2 && state(base + "/b.bin") == 2 && idleService());
        assertArrayEquals(body, Files.readAllBytes(downloaded("a.bin").toPath()));
        // The resumed files are whole and the last request carried a Range, so the downloads
        // continued from their partial files.
        assertTrue(lastRange.startsWith("bytes="));

        // Menu item 3 drops the completed rows but keeps their files on disk.
        shadowOf(main).clickMenuItem(3); // clean completed
        assertNull(row(base + "/a.bin"));
        assertNull(row(base + "/b.bin"));
        assertTrue(downloaded("b.bin").exists());

    }

    @Test
    public void cancelAllRemovesTheRunningDownloadAndItsFile() throws Exception {
        String base = startServer();
        files.put("/c.bin", bytes(400000));
        slow = true;
        ActivityController<Main> controller = startMain();
        add(controller, base + "/c.bin");
        waitFor(() -> state(base + "/c.bin") == Constants.STATE_DOWNLOADING && downloaded("c.bin").length() > 0);
        // Menu item 0 must remove both the running download's row and its partial file.
        shadowOf(controller.get()).clickMenuItem(0); // cancel all
        waitFor(() -> row(base + "/c.bin") == null && !downloaded("c.bin").exists());
    }
}
