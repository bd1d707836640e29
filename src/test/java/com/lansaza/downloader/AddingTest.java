/*
 * Robolectric tests of the ways a download reaches Main from outside it: shared text through
 * ShareReceiver, a link list through MultiDownload, an opened URL through FileLauncher, and the
 * add-download broadcast. Each test serves files from AppTestSupport's local server, hands the
 * started intent to a running Main with pause, newIntent and resume, and then waits until the
 * files on disk have the served sizes.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.specific.Multipurpose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Links and URLs that reach Main from elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class AddingTest extends AppTestSupport {

    /**
     * Only create is run, since ShareReceiver does all its work there and must already be
     * finishing when it returns.
     */
    private ShareReceiver share(String text, boolean force) {
        Intent i = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
        if (force) {
            // Set as true, but ShareReceiver checks only that the extra is present.
            i.putExtra("force_add", true);
        }
        ShareReceiver r = Robolectric.buildActivity(ShareReceiver.class, i).create().get();
        assertTrue(r.isFinishing());
        return r;
    }

    @Test
    public void shareReceiverSendsOneLinkToBrowserAndSeveralToMultiDownload() {
        // The words around the link are left out, and the force flag is passed on.
        Intent one = shadowOf(share("look at http://127.0.0.1/page.html please", true)).getNextStartedActivity();
        assertEquals(Multipurpose.class.getName(), one.getComponent().getClassName());
        assertEquals(Uri.parse("http://127.0.0.1/page.html"), one.getData());
        assertTrue(one.getBooleanExtra(Multipurpose.PARAM_FORCE_ADD, false));
        assertFalse(shadowOf(share("http://127.0.0.1/x.zip", false)).getNextStartedActivity()
                .hasExtra(Multipurpose.PARAM_FORCE_ADD));

        // Two links split by a newline go to MultiDownload as one array in text order.
        Intent many = shadowOf(share("http://127.0.0.1/a.zip\nhttps://127.0.0.1/b.zip", false)).getNextStartedActivity();
        assertEquals(MultiDownload.class.getName(), many.getComponent().getClassName());
        assertArrayEquals(new String[]{"http://127.0.0.1/a.zip", "https://127.0.0.1/b.zip"},
                many.getStringArrayExtra("com.lansaza.downloader.descarga"));

        // Text without any link starts nothing at all.
        assertNull(shadowOf(share("no link here", false)).getNextStartedActivity());
    }

    /**
     * Builds the row's view afresh from the adapter and returns the resource id its check image
     * was made from, R.drawable.check or R.drawable.unchecked.
     */
    private static int icon(ListView list, int row) {
        ImageView check = list.getAdapter().getView(row, null, list).findViewById(R.id.check);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, in screen order, which covers
     * every row for the few downloads these tests add.
     */
    private static List<Descarga> rows(Main main) {
        RecyclerView list = main.findViewById(R.id.list);
        List<Descarga> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((DescargaRecyclerViewAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i))).mItem);
        }
        return out;
    }

    @Test
    public void multiDownloadSendsCheckedLinksToMainWhichDownloadsThem() throws Exception {
        String base = startServer();
        // Three different sizes, so each file's length on disk shows which download wrote it.
        files.put("/a.bin", new byte[300]);
        files.put("/b.bin", new byte[200]);
        files.put("/c.bin", new byte[100]);
        String[] links = {base + "/a.bin", base + "/b.bin", base + "/c.bin"};
        MultiDownload md = Robolectric.buildActivity(MultiDownload.class, new Intent(app, MultiDownload.class)
                .putExtra("com.lansaza.downloader.descarga", links)).setup().get();
        ListView list = md.findViewById(R.id.list);
        // Tapping row 1 checks only that row; row 0 stays unchecked.
        list.performItemClick(null, 1, 0);
        assertEquals(R.drawable.unchecked, icon(list, 0));
        assertEquals(R.drawable.check, icon(list, 1));
        // Menu item 1 toggles all rows: with one checked, the first press checks all three and the
        // second press unchecks all three.
        shadowOf(md).clickMenuItem(1);
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.check, icon(list, i));
        }
        shadowOf(md).clickMenuItem(1);
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.unchecked, icon(list, i));
        }
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        // With rows 0 and 2 checked, menu item 2 sends their links to Main under the descargas
        // extra and closes the screen.
        shadowOf(md).clickMenuItem(2);
        assertTrue(md.isFinishing());
        Intent toMain = shadowOf(md).getNextStartedActivity();
        assertArrayEquals(new String[]{links[0], links[2]}, toMain.getStringArrayExtra("com.lansaza.downloader.descargas"));

        ActivityController<Main> mc = startMain();
        // Main is already running, so the list arrives through onNewIntent as it would from the
        // system.
        mc.pause().newIntent(toMain).resume();
        File dir = new File(Downloader.getDownloadPath(app));
        // Waits until both rows exist, both files have their full sizes and the service holds
        // neither download any more.
        waitFor(() -> rows(mc.get()).size() == 2 && new File(dir, "a.bin").length() == 300
                && new File(dir, "c.bin").length() == 100
                && !service.isAdded(rows(mc.get()).get(0)) && !service.isAdded(rows(mc.get()).get(1)));
        assertEquals(links[0], rows(mc.get()).get(0).getUrl());
        assertEquals(links[2], rows(mc.get()).get(1).getUrl());
        // The unchecked link was never downloaded.
        assertFalse(new File(dir, "b.bin").exists());

        // A single download after the list is handed on once, though Main comes back, so its row completes.
        mc.pause().newIntent(new Intent(app, Main.class).putExtra(Constants.PARAM_DESCARGA,
                new Descarga(0, links[1], "b.bin", 0, "", 200, 0, 0, "", "", null, null, -1))).resume();
        // A single Descarga opens the config dialog, and btnSave starts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        // Completion is read from the database, not only from the file length.
        waitFor(() -> new File(dir, "b.bin").length() == 200
                && new DescargaDBAdapter(app).getDescarga(links[1]).getEstado() == Constants.STATE_COMPLETE);

        // A link with no path segment gets the name "download".
        files.put("/", new byte[50]);
        // This URL's path is "/", whose last segment is null, so the file is named "download".
        mc.pause().newIntent(new Intent(app, Main.class).putExtra("com.lansaza.downloader.descargas", new String[]{base + "/?id=1"})).resume();
        waitFor(() -> new File(dir, "download").length() == 50);
    }

    /** The next activity started for Main, skipping others (e.g. FDActivity's permission request). */
    private Intent nextMainStart() {
        // Walks the app's queue of started activities, discarding each one that is not Main, and
        // returns null once the queue is empty.
        Intent i;
        do {
            i = shadowOf(app).getNextStartedActivity();
        } while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(Main.class.getName())));
        return i;
    }

    @Test
    public void fileLauncherQueuesImageWithServerNameAndSizeAndOpensOtherUrlsInBrowser() throws Exception {
        String base = startServer();
        files.put("/pic.png", new byte[4096]);
        // Name and value pairs; the server adds this Content-Disposition to its answer for this
        // path.
        headers.put("/pic.png", new String[]{"Content-Disposition", "attachment; filename=\"holiday.png\""});
        FileLauncher fl = Robolectric.buildActivity(FileLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/pic.png"))).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // FileLauncher starts one activity and schedules one alarm; both are awaited because they
        // happen only after the server answers.
        waitFor(() -> alarms.getScheduledAlarms().size() == 1 && shadowOf(fl).peekNextStartedActivity() != null);
        ActivityController<Main> mc = startMain(shadowOf(fl).getNextStartedActivity());

        // Firing the alarm's PendingIntent leads to a start of Main, which is then fed to the
        // running Main.
        alarms.getScheduledAlarms().get(0).operation.send();
        idle();
        mc.pause().newIntent(nextMainStart()).resume();
        waitFor(() -> rows(mc.get()).size() > 0);
        List<Descarga> rows = rows(mc.get());
        assertEquals(1, rows.size());
        // The name comes from Content-Disposition, not from the URL's last segment.
        assertEquals("holiday.png", rows.get(0).getDestino());
        assertEquals(4096, rows.get(0).getSize());
        Dialog config = ShadowDialog.getLatestDialog();
        assertTrue(config.isShowing());
        assertEquals("holiday.png", ((TextView) config.findViewById(R.id.fileName)).getText().toString());

        FileLauncher page = Robolectric.buildActivity(FileLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/index.html"))).setup().get();
        // A URL not taken as a file goes to Multipurpose as its data, and FileLauncher finishes.
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Multipurpose.class.getName(), browser.getComponent().getClassName());
        assertEquals(Uri.parse(base + "/index.html"), browser.getData());
        assertTrue(page.isFinishing());
    }

    @Test
    public void addDownloadBroadcastStartsDownloadInMainWithoutDialog() throws Exception {
        String base = startServer();
        files.put("/file.torrent", new byte[500]);
        ActivityController<Main> mc = startMain();
        // ADD_BATCH_DOWNLOAD is not the action AddDownloadReceiver accepts, so nothing should
        // reach Main.
        Intent other = new Intent(app, AddDownloadReceiver.class).putExtra(Constants.ACTION, Constants.ADD_BATCH_DOWNLOAD)
                .putExtra(Constants.PARAM_URL, base + "/file.torrent");
        app.sendBroadcast(other);
        idle();
        assertNull(nextMainStart());

        // As BitTorrentHelper.addTorrent sends it.
        Intent torrent = new Intent(app, AddDownloadReceiver.class).putExtra(Constants.ACTION, 7)
                .putExtra(Constants.PARAM_URL, base + "/file.torrent")
                .putExtra(Constants.PARAM_TARGET, "file.torrent")
                .putExtra(Constants.PARAM_USER_AGENT, "UA")
                .putExtra(Constants.PARAM_CONTENT_LENGTH, 500L)
                .putExtra(Constants.PARAM_ORIGIN, "")
                .putExtra(Constants.PARAM_COOKIE, "")
                .putExtra(Constants.PARAM_SHOW_DIALOG, 0)
                .putExtra(Constants.PARAM_AUTOSTART, 1);
        // The receiver starts Main for this broadcast; with autostart 1 it turns the dialog off
        // and marks the download configured, so it downloads with no dialog.
        app.sendBroadcast(torrent);
        idle();
        mc.pause().newIntent(nextMainStart()).resume();
        File file = new File(Downloader.getDownloadPath(app), "file.torrent");
        waitFor(() -> rows(mc.get()).size() == 1 && file.length() == 500 && !service.isAdded(rows(mc.get()).get(0)));
        // No dialog was ever shown, not merely closed.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
