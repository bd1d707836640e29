/*
 * Drives the link-sending screens and the JDRC list reader against a RemoteControlServer that is
 * started before each test and stopped after it. The tests read the links it records back with
 * getLinks. Server addresses are stored through JDownloader.setIps as "host:port" entries joined
 * by "---". Most tests open JDSender through share and then act on the chooser dialog it shows.
 * The static ipInterna field is reset first, so a value set in one test does not reach the next.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lansaza.downloader.specific.Multipurpose;
import com.lansaza.downloader.utils.jdownloader.JDRC;
import com.lansaza.downloader.utils.jdownloader.JDownloader;

import jdremote.RemoteControlServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JDownloaderTest extends AppTestSupport {

    private RemoteControlServer rc;
    private String jd;

    @Before
    public void startRemote() throws Exception {
        setStatic(JDownloader.class, "ipInterna", "");
        // Built on port 0. The port it really listens on is read back with getPort to form jd.
        rc = new RemoteControlServer(0);
        jd = "127.0.0.1:" + rc.getPort();
    }

    @After
    public void stopRemote() {
        // Stopped after each test, so the next test starts with a fresh server and its own link
        // record.
        rc.stop();
    }

    /** Starts JDSender as a share of the text and returns its server chooser. */
    private Dialog share(String text) {
        // setup runs the activity through its creation steps, so the chooser is already showing
        // when it returns.
        Robolectric.buildActivity(JDSender.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)).setup();
        return ShadowDialog.getLatestDialog();
    }

    private static ListView list(Dialog d) {
        return d.findViewById(R.id.listaJd);
    }

    private static List<String> rows(Dialog d) {
        ListView l = list(d);
        // Copies the adapter items, each taken to be a String, so a whole list can be compared in
        // one assertEquals.
        String[] r = new String[l.getAdapter().getCount()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (String) l.getAdapter().getItem(i);
        }
        return Arrays.asList(r);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void jdSenderSendsFirstLinkToChosenServerAndAsksAgainAfterRefusal() throws Exception {
        String silent = startServer().substring(7); // answers 404: no "Link(s) added"
        JDownloader.setIps(app, silent + "---" + jd);
        // Words follow the link in the shared text. Only the URL, query included, should reach the
        // server.
        Dialog chooser = share("http://127.0.0.1/f.zip?id=3 look at this");

        list(chooser).performItemClick(null, 0, 0);
        // A refused send shows link_not_sent, records nothing and opens a new chooser rather than
        // reusing the first.
        assertEquals(app.getString(R.string.link_not_sent), toast());
        assertTrue(rc.getLinks().isEmpty());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(chooser, again);
        assertTrue(again.isShowing());

        // Row 1 is the second entry given to setIps, the working remote control.
        list(again).performItemClick(null, 1, 0);
        assertEquals(app.getString(R.string.link_sent), toast());
        assertEquals(Arrays.asList("http://127.0.0.1/f.zip?id=3"), rc.getLinks());
    }

    @Test
    public void serverListAddsRemovesForEditingAndIgnoresEmptyField() throws Exception {
        assertTrue(rows(share("http://127.0.0.1/a")).isEmpty()); // nothing saved yet
        JDownloader.setIps(app, "127.0.0.1:1");
        Dialog d = share("http://127.0.0.1/a");
        EditText et = d.findViewById(R.id.etNew);
        assertEquals(View.GONE, d.findViewById(R.id.btnWizard).getVisibility()); // no Wi-Fi address

        et.setText("127.0.0.1:2");
        d.findViewById(R.id.btnAdd).performClick();
        // Adding appends the field text to the stored list with "---", refreshes the rows and
        // clears the field.
        assertEquals("127.0.0.1:1---127.0.0.1:2", Prefs.getString(app, JDownloader.IP, null));
        assertEquals(Arrays.asList("127.0.0.1:1", "127.0.0.1:2"), rows(d));
        assertEquals("", et.getText().toString());

        // Clicking add again with the now empty field adds no row.
        d.findViewById(R.id.btnAdd).performClick();
        assertEquals(2, rows(d).size());

        ListView l = list(d);
        // The long click consumes the event. It removes the row from both the list and the stored
        // addresses, and puts the removed address back into the field for editing.
        assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0));
        assertEquals(Arrays.asList("127.0.0.1:2"), rows(d));
        assertEquals(Arrays.asList("127.0.0.1:2"), Arrays.asList(JDownloader.getIps(app)));
        assertEquals("127.0.0.1:1", et.getText().toString());
    }

    @Test
    public void wizardFindsRemoteControlOnLocalNetworkAndSavesIt() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Giving the device a Wi-Fi address makes btnWizard visible, unlike the previous test
        // where none is set.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Dialog chooser = share("http://127.0.0.1/a");
        View wizardButton = chooser.findViewById(R.id.btnWizard);
        assertEquals(View.VISIBLE, wizardButton.getVisibility());

        wizardButton.performClick();
        Dialog wizard = ShadowDialog.getLatestDialog();
        ((EditText) wizard.findViewById(R.id.etPort)).setText("" + rc.getPort());
        wizard.findViewById(R.id.btnOk).performClick();
        View save = wizard.findViewById(R.id.btnSave);
        waitFor(() -> save.getVisibility() == View.VISIBLE);

        save.performClick();
        // Saving puts the found address into the rows of the chooser that is still open, as well
        // as into the stored list.
        assertTrue(rows(chooser).contains(jd));
        assertTrue(Arrays.asList(JDownloader.getIps(app)).contains(jd));
    }

    @Test
    public void multipurposeLinkMenuSendsLinkToChosenServer() throws Exception {
        JDownloader.setIps(app, jd);
        Multipurpose m = Robolectric.buildActivity(Multipurpose.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + jd + "/page"))).setup().get();
        WebView web = m.findViewById(R.id.webview);
        // The hit-test result marks the touched element as an anchor to b.rar, and the context
        // menu built next acts on it.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/b.rar"));
        ContextMenuBuilder menu = new ContextMenuBuilder(m);
        web.createContextMenu(menu);
        // Menu item id 1 starts the send. performIdentifierAction returns true only when an item
        // with that id exists and is handled.
        assertTrue(menu.performIdentifierAction(1, 0));

        list(ShadowDialog.getLatestDialog()).performItemClick(null, 0, 0);
        // On this path the send finishes later, so the test waits for the link_sent toast before
        // checking the record.
        waitFor(() -> app.getString(R.string.link_sent).equals(toast()));
        assertEquals(Arrays.asList("http://127.0.0.1/b.rar"), rc.getLinks());
    }

    @Test
    public void jdrcReadsPackagesBackAndGivesEmptyListWhenHostAnswersNothing() throws Exception {
        JDownloader sender = new JDownloader();
        // The remote control accepts each link, so sendLink returns true for both.
        assertTrue(sender.sendLink(app, "http://127.0.0.1/x/one.rar", null, "http://" + jd));
        assertTrue(sender.sendLink(app, "http://127.0.0.1/two.zip", null, "http://" + jd));

        List<JDRC.Package> p = JDRC.getJDownloaderList("http://" + jd).getArrayPackages();
        assertEquals(2, p.size());
        // Packages come back in sending order. For the link ending in /x/one.rar, the full name is
        // built from the file name and not from the path, and the second package is described with
        // R.string.esperando.
        assertEquals("[one.rar] one.rar", p.get(0).getFullName());
        assertEquals("two.zip", p.get(1).getPackage_name());
        assertEquals(app.getString(R.string.esperando), p.get(1).getDescription(app));

        // A second server whose list path answers with an empty body gives an empty package list
        // rather than a failure.
        files.put("/get/downloads/alllist", new byte[0]);
        assertTrue(JDRC.getJDownloaderList(startServer()).getArrayPackages().isEmpty());
    }
}
