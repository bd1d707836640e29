/*
 * Starts Main through startMain, after seeding rows with store where a test needs them. Each test
 * checks what the screen shows and which activity or dialog a menu item, button or row tap leads
 * to. Started intents are read from the activity's shadow, and dialogs are taken as the latest one
 * shown.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.specific.Multipurpose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestSupport {

    /**
     * Each row gets a file under the app files folder and size 4096, and isConfig is set after
     * construction. The tests below rely on rows appearing in the order they are stored.
     */
    private void store(String name, int estado, int isConfig) {
        Descarga d = new Descarga(0, "http://127.0.0.1:1/" + name,
                new File(app.getFilesDir(), name).getAbsolutePath(), estado, "", 4096, 0, 0, "", "", null, null, -1);
        d.setIsConfig(isConfig);
        new DescargaDBAdapter(app).addDescarga(d);
    }

    private void tapRow(Main main, int position) {
        RecyclerView list = main.findViewById(R.id.list);
        // A RecyclerView creates view holders only after a layout pass, so it is measured and laid
        // out into a 1000 by 4000 area first. Without this, findViewHolderForAdapterPosition
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void startShowsPopupWhenEmptyAndRowsWhenStored() throws Exception {
        Main empty = startMain().get();
        // With no stored rows, linearPopup is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.linearPopup).getVisibility());
        assertEquals(empty.getString(R.string.app_name), empty.getSupportActionBar().getTitle());

        resetApp();
        store("a.zip", Constants.STATE_STOPPED, 1);
        store("b.iso", Constants.STATE_COMPLETE, 1);
        // This second start sees only the two rows stored after resetApp.
        Main main = startMain().get();
        assertEquals(View.GONE, main.findViewById(R.id.linearPopup).getVisibility());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void addLinksHandsTheTextToShareReceiverWithForceDownload() throws Exception {
        Main main = startMain().get();
        ShadowActivity shadow = shadowOf(main);
        shadow.clickMenuItem(6);
        Dialog d = ShadowDialog.getLatestDialog();
        // Saving while the links field is empty starts no activity.
        d.findViewById(R.id.btnSave).performClick();
        assertNull(shadow.getNextStartedActivity());

        shadow.clickMenuItem(6);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.links)).setText("see http://127.0.0.1/a.zip");
        ((CheckBox) d.findViewById(R.id.cbForceDownload)).setChecked(true);
        d.findViewById(R.id.btnSave).performClick();
        // The whole text, not only the URL, goes to ShareReceiver, and the checked box turns into
        // force_add true.
        Intent started = shadow.getNextStartedActivity();
        assertEquals(ShareReceiver.class.getName(), started.getComponent().getClassName());
        assertEquals("see http://127.0.0.1/a.zip", started.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(started.getBooleanExtra("force_add", false));
    }

    @Test
    public void browserMenuAndSearchButtonOpenMultipurpose() throws Exception {
        Main main = startMain().get();
        shadowOf(main).clickMenuItem(7);
        assertEquals(Multipurpose.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnSearch).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Multipurpose.class.getName(), search.getComponent().getClassName());
        // The popup is hidden after the search button even though no rows exist, whereas an empty
        // start shows it.
        assertEquals(View.GONE, main.findViewById(R.id.linearPopup).getVisibility());
    }

    @Test
    public void tappingADownloadOffersWhatItsStateAllows() throws Exception {
        // Row 0 has isConfig 0, and rows 1 and 2 are complete and stopped. The positions tapped
        // below follow this storing order.
        store("new.zip", 0, 0);
        store("done.zip", Constants.STATE_COMPLETE, 1);
        store("half.zip", Constants.STATE_STOPPED, 1);
        Main main = startMain().get();

        tapRow(main, 1);
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        // A complete row offers actions_complete, and a stopped one offers actions.
        assertArrayEquals(main.getResources().getStringArray(R.array.actions_complete), shadowOf(complete).getItems());
        complete.dismiss();

        tapRow(main, 2);
        AlertDialog incomplete = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(main.getResources().getStringArray(R.array.actions), shadowOf(incomplete).getItems());
        incomplete.dismiss();

        tapRow(main, 0);
        // Tapping the isConfig 0 row makes Main.isConfigShown true.
        assertTrue(Main.isConfigShown());

        // Delete and restart ends though the file cannot be deleted (a folder with a file in it).
        assertTrue(new File(app.getFilesDir(), "half.zip/in").mkdirs());
        tapRow(main, 2);
        // The click runs on its own thread and is given 5 s, so a hang fails the isAlive check
        // instead of stalling the run. The daemon flag stops a stuck thread from keeping the JVM
        // alive.
        Thread tap = new Thread(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3), "tap");
        tap.setDaemon(true);
        tap.start();
        tap.join(5000);
        assertFalse(tap.isAlive());
    }

    @Test
    public void videoPlayerChooserOpensTheStoreLink() throws Exception {
        Main main = startMain().get();
        shadowOf(main).clickMenuItem(8);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        String[] players = main.getResources().getStringArray(R.array.video_players);
        assertArrayEquals(players, shadowOf(chooser).getItems());
        // The last player is chosen and its URL is read from video_players_url at the same index,
        // so the two arrays must stay in the same order.
        shadowOf(chooser).clickOnItem(players.length - 1);
        String[] urls = main.getResources().getStringArray(R.array.video_players_url);
        assertEquals(urls[players.length - 1], shadowOf(main).getNextStartedActivity().getDataString());

        // Item 9 opens its store page directly, with no chooser.
        shadowOf(main).clickMenuItem(9);
        assertEquals("https://play.google.com/store/apps/details?id=com.lansaza.vidstreamer",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
