/*
 * Tests the in-app browser activities under Robolectric, where the shadow WebView records loads,
 * history calls and registered clients instead of fetching pages. Each test opens an activity from
 * a VIEW intent, then drives the WebView's client callbacks, download listener, javascript bridges
 * and menus by hand. It checks what leaves the browser: the Descarga or link list handed to Main
 * or MultiDownload, and for H2Launcher the cookie pref and the broadcast that adds the download.
 * Scripts that pages may run are seeded straight into the ScriptDatabase table before the activity
 * opens, so the activity can pick them up.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.specific.H2Launcher;
import com.lansaza.downloader.specific.Multipurpose;
import com.lansaza.downloader.utils.ScriptDatabase;
import com.lansaza.downloader.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The browser: Multipurpose, its WebView and scripts, and H2Launcher. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTestSupport {

    /**
     * Loopback port 9 is never served here; the shadow WebView only records this URL, so no test
     * depends on a page answering.
     */
    private static final String PAGE = "http://127.0.0.1:9/page.html";

    /**
     * Sets the intent's component to the activity class and runs setup(), which takes the activity
     * through create, start and resume so its WebView and listeners exist before the test touches
     * them.
     */
    private <T extends Multipurpose> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent.setClass(app, c)).setup().get();
    }

    private Multipurpose open(String url) {
        return open(Multipurpose.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static WebView web(Multipurpose m) {
        return m.findViewById(R.id.webview);
    }

    private static ShadowWebView shadowWeb(Multipurpose m) {
        return shadowOf(web(m));
    }

    /** Calls a javascript interface method the way the WebView bridge does: only if annotated. */
    private static Object js(Object iface, String name, String... args) throws Exception {
        for (Method method : iface.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                assertTrue(name + " is not exposed to javascript", method.isAnnotationPresent(JavascriptInterface.class));
                method.setAccessible(true);
                return method.invoke(iface, (Object[]) args);
            }
        }
        throw new AssertionError("No method " + name);
    }

    /** The Descarga the browser handed to Main. */
    private static Descarga sentToMain(Multipurpose m) {
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        return (Descarga) next.getSerializableExtra("com.lansaza.downloader.descarga");
    }

    @Test
    public void browseSearchUrlBackForwardDisguiseAndClose() {
        Multipurpose m = open(PAGE);
        ShadowWebView w = shadowWeb(m);
        assertEquals(PAGE, w.getLastLoadedUrl());
        EditText url = m.findViewById(R.id.url);
        url.setText("cute cats");
        m.findViewById(R.id.go).performClick();
        assertEquals("http://www.google.com/m?q=cute%20cats", w.getLastLoadedUrl());
        url.setText("http://127.0.0.1:9/other");
        m.findViewById(R.id.go).performClick();
        assertEquals("http://127.0.0.1:9/other", w.getLastLoadedUrl());

        // Two history entries give the back and forward buttons something to act on; each click
        // should reach the WebView exactly once.
        w.pushEntryToHistory(PAGE);
        w.pushEntryToHistory("http://127.0.0.1:9/other");
        m.findViewById(R.id.back).performClick();
        m.findViewById(R.id.forward).performClick();
        assertEquals(1, w.getGoBackInvocations());
        assertEquals(1, w.getGoForwardInvocations());
        assertEquals(View.VISIBLE, m.findViewById(R.id.back).getVisibility());

        // A link that opens a new window loads in this browser.
        WebView.WebViewTransport transport = web(m).new WebViewTransport();
        // The Message carries the transport as its obj; after onCreateWindow the transport holds
        // the popup WebView the activity built, and a URL the popup is asked to open must be
        // loaded in the main WebView instead.
        w.getWebChromeClient().onCreateWindow(web(m), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "http://127.0.0.1:9/new");
        assertEquals("http://127.0.0.1:9/new", w.getLastLoadedUrl());

        // Menu item 2 opens a list dialog; choosing its item 1 must leave an iPhone user agent in
        // the WebView settings. Menu item 0 then finishes the activity.
        shadowOf(m).clickMenuItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(web(m).getSettings().getUserAgentString().contains("iPhone"));
        shadowOf(m).clickMenuItem(0);
        assertTrue(m.isFinishing());
    }

    @Test
    public void pageDownloadGoesToMainWithNameSizeAndReferer() {
        Multipurpose m = open(PAGE);
        shadowWeb(m).getDownloadListener().onDownloadStart("http://127.0.0.1:9/get/3", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        idle();
        Descarga d = sentToMain(m);
        assertEquals("http://127.0.0.1:9/get/3", d.getUrl());
        assertEquals("report.pdf", d.getDestino());
        assertEquals(1234, d.getSize());
        assertEquals(PAGE, d.getReferer());
        assertEquals(web(m).getSettings().getUserAgentString(), d.getUserAgent());

        // With no Content-Disposition and a URL with no path segment, the name falls back to
        // "download".
        Multipurpose bare = open(PAGE);
        shadowWeb(bare).getDownloadListener().onDownloadStart("http://127.0.0.1:9?id=3", "UA", null, "application/pdf", 1);
        idle();
        assertEquals("download", sentToMain(bare).getDestino());

        // A "filename" extra on the opening intent wins over the name in Content-Disposition.
        Multipurpose named = open(Multipurpose.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)).putExtra("filename", "mine.pdf"));
        shadowWeb(named).getDownloadListener().onDownloadStart("http://127.0.0.1:9/get/4", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1);
        idle();
        assertEquals("mine.pdf", sentToMain(named).getDestino());
    }

    @Test
    public void mp4AndForceAddPagesAreAddedWithTheServersSize() throws Exception {
        String base = startServer();
        files.put("/v/clip.mp4", new byte[5000]);
        files.put("/f/file.bin", new byte[700]);
        Multipurpose m = open(PAGE);
        shadowWeb(m).getWebViewClient().onPageStarted(web(m), base + "/v/clip.mp4", null);
        idle();
        Descarga d = sentToMain(m);
        assertEquals("clip.mp4", d.getDestino());
        assertEquals(5000, d.getSize());
        assertEquals(PAGE, d.getReferer());

        // With force_add set, any page start is added; the size 700 again comes from the server's
        // answer.
        Multipurpose forced = open(Multipurpose.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/f/file.bin")).putExtra("force_add", true));
        shadowWeb(forced).getWebViewClient().onPageStarted(web(forced), base + "/f/file.bin", null);
        idle();
        assertEquals(700, sentToMain(forced).getSize());
    }

    @Test
    public void downloadAllLinksOpensMultiDownload() throws Exception {
        Multipurpose m = open(PAGE);
        shadowOf(m).clickMenuItem(1);
        assertEquals("javascript:linkGrabber.execute();", shadowWeb(m).getLastLoadedUrl());
        Object grabber = shadowWeb(m).getJavascriptInterface("linkGrabber");
        js(grabber, "addLink", "http://127.0.0.1:9/a.zip");
        js(grabber, "addLink", "http://127.0.0.1:9/b.zip");
        js(grabber, "execute");
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(MultiDownload.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new String[]{"http://127.0.0.1:9/a.zip", "http://127.0.0.1:9/b.zip"},
                next.getStringArrayExtra("com.lansaza.downloader.descarga"));
        assertEquals(PAGE, next.getStringExtra("com.lansaza.downloader.origin"));
    }

    @Test
    public void longPressOnLinkDownloadsItWithItsSize() throws Exception {
        String link = startServer() + "/l/song.mp3";
        files.put("/l/song.mp3", new byte[777]);
        Multipurpose m = open(PAGE);
        shadowWeb(m).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        ContextMenuBuilder menu = new ContextMenuBuilder(m);
        web(m).createContextMenu(menu);
        assertEquals(2, menu.size());
        menu.performIdentifierAction(0, 0);
        // Polled, since the start is not yet recorded when the menu action returns; the size has
        // to come back from the server first.
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Descarga d = sentToMain(m);
        assertEquals(link, d.getUrl());
        assertEquals("song.mp3", d.getDestino());
        assertEquals(777, d.getSize());
    }

    @Test
    public void matchingUserScriptRunsWithJson2AndTheKeyThatIntentHelperNeeds() throws Exception {
        ScriptDatabase db = new ScriptDatabase(app);
        ContentValues row = new ContentValues();
        row.put("include_pattern", "http://127.0.0.1:9/shop/*");
        row.put("script", "intentHelper.startActivity(JSON.stringify(o));");
        row.put("active", 1);
        db.getWritableDatabase().insert("scripts", null, row);
        row.put("script", "inactiveScript();");
        row.put("active", 0);
        db.getWritableDatabase().insert("scripts", null, row);
        db.close();

        Multipurpose m = open(PAGE);
        ShadowWebView w = shadowWeb(m);
        // A URL outside the pattern injects nothing, so the last load is still the opened page.
        w.getWebViewClient().onPageFinished(web(m), "http://127.0.0.1:9/other/item");
        assertEquals(PAGE, w.getLastLoadedUrl());
        // For a match the loaded javascript: URL must bundle the json2 source with the script, and
        // the bridge call in the script is rewritten to pass a numeric key as its first argument,
        // which the regex pulls out.
        w.getWebViewClient().onPageFinished(web(m), "http://127.0.0.1:9/shop/item");
        String script = w.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains(Util.getRawString(m.getResources(), R.raw.json2)));
        assertFalse(script.contains("inactiveScript"));
        Matcher key = Pattern.compile("intentHelper\\.startActivity\\('(-?\\d+)',JSON").matcher(script);
        assertTrue(key.find());

        Object helper = w.getJavascriptInterface("intentHelper");
        shadowOf(app).clearNextStartedActivities();
        String json = "{\"action\":\"ACTION_VIEW\",\"data\":\"http://127.0.0.1:9/x\"}";
        // A key with its low bit flipped is a different number, and startActivity must start
        // nothing; the key from the injected script starts the intent the JSON describes.
        js(helper, "startActivity", String.valueOf(Long.parseLong(key.group(1)) ^ 1), json);
        assertNull(shadowOf(m).getNextStartedActivity());
        js(helper, "startActivity", key.group(1), json);
        Intent started = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://127.0.0.1:9/x", started.getDataString());

        // A script's choice list, finished from the bridge's own thread.
        js(helper, "Submit", "http://127.0.0.1:9/a---A");
        // Finished is called off the main thread, as the WebView bridge does; idle then runs
        // whatever it posted to the main looper, so the dialog exists by the time it is read.
        Thread bridge = new Thread(() -> {
            try {
                js(helper, "Finished", "Pick");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "bridge");
        bridge.start();
        bridge.join();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("http://127.0.0.1:9/a", w.getLastLoadedUrl());
    }

    @Test
    public void h2LauncherUsesStoredCookieAndAddsDownloadThroughTheBroadcast() throws Exception {
        String h2page = "http://127.0.0.1:9/h2/page";
        Prefs.put(app, "h2cookie", "sid=old");
        H2Launcher h = open(H2Launcher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(h2page)));
        ShadowWebView w = shadowWeb(h);
        assertEquals(h2page, w.getLastLoadedUrl());
        assertEquals("sid=old", CookieManager.getInstance().getCookie(h2page));
        ((EditText) h.findViewById(R.id.url)).setText("http://127.0.0.1:9/h2/other");
        h.findViewById(R.id.go).performClick();
        assertEquals("http://127.0.0.1:9/h2/other", w.getLastLoadedUrl());

        String file = "http://127.0.0.1:9/h2/get/7";
        // A newer cookie for the file URL must replace the stored pref on download; onPageStarted
        // first records h2page, which becomes the referer.
        CookieManager.getInstance().setCookie(file, "sid=new");
        w.getWebViewClient().onPageStarted(web(h), h2page, null);
        w.getDownloadListener().onDownloadStart(file, "UA-H2", "attachment; filename=\"movie.zip\"", "application/zip", 4321);
        assertEquals("sid=new", Prefs.getString(app, "h2cookie", ""));
        assertEquals(Main.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        assertTrue(h.isFinishing());

        // The launcher finishes at once; the download is added later, by a broadcast it schedules
        // as the first alarm, which the test fires by hand before starting Main with the intent
        // the broadcast sends.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent broadcast = shadowOf(alarms).getScheduledAlarms().get(0).operation;
        broadcast.send();
        idle();
        Intent toMain = shadowOf(app).getNextStartedActivity();
        startMain(toMain);
        // Unlike Multipurpose, the stored user agent is the one passed to the listener ("UA-H2"),
        // and the cookie is the newer one.
        Descarga d = new DescargaDBAdapter(app).getDescarga(file);
        assertEquals("movie.zip", d.getDestino());
        assertEquals(4321, d.getSize());
        assertEquals("UA-H2", d.getUserAgent());
        assertEquals(h2page, d.getReferer());
        assertEquals("sid=new", d.getCookie());

        // With no Content-Disposition and no path segment, the launcher still finishes.
        H2Launcher bare = open(H2Launcher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(h2page)));
        shadowWeb(bare).getDownloadListener().onDownloadStart("http://127.0.0.1:9?id=8", "UA-H2", null, "application/zip", 1);
        assertTrue(bare.isFinishing());
    }
}
