/*
 * Shows the download list in a RecyclerView, passes download requests arriving by intent to the
 * download service connector, and turns list taps and menu items into connector commands. onCreate
 * starts and binds the service, links the adapter to the connector and handles the launch intent.
 * onResume starts a background thread that waits for the connection and then registers the update
 * listener; it also handles the current intent again and refreshes the adapter. onPause and
 * onDestroy detach the listener. Service updates are posted to the UI thread and passed to the
 * adapter, and the adapter, connector, running flag and resumed instance are held in static fields
 * that outlive one activity instance.
 */
package com.lansaza.downloader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.services.DownloadConnector;
import com.lansaza.downloader.services.FasterDownloadsService;
import com.lansaza.downloader.specific.Multipurpose;
import com.lansaza.downloader.utils.Util;

import java.io.File;
import java.util.ArrayList;

public class Main extends FDActivity {

    /**
     * These ids are used as item ids in onCreateOptionsMenu and as the entries that getMenu
     * compares, so each must stay distinct; their numeric order is not the display order, for
     * example MENU_SIMUL is 5.
     */
    private static final int MENU_CANCEL_ALL = 0;
    private static final int MENU_RESUME_ALL = 1;
    private static final int MENU_STOP_ALL = 2;
    private static final int MENU_CLEAN_COMPLETED = 3;
    private static final int MENU_ADD = 6;
    private static final int MENU_BROWSE = 7;
    private static final int MENU_GET_VIDEO_PLAYER = 8;
    private static final int MENU_VIDEOS = 9;
    private static final int MENU_SIMUL = 5;
    public static final String TAG = "FastDownloader";
    /**
     * Set to true in onResume and to false in onPause and onDestroy, always through setRunning.
     */
    public static boolean running = false;

    /**
     * Assigned in onCreate and handed to the connector as well; it is null until the first
     * onCreate runs, which is why update and onResume check it.
     */
    public static DescargaRecyclerViewAdapter adapter = null;

    /**
     * A single static connector shared by every instance of this activity; it is also the
     * ServiceConnection given to bindService and unbindService.
     */
    public static final DownloadConnector service = new DownloadConnector();

    /**
     * Extras of the last intent that passed the duplicate check in processNewIntentDownload; its
     * download URL decides whether a repeated intent is skipped.
     */
    private Bundle lastExtras = null;
    /**
     * Installed on the connector only when a download arrives before the connection exists, so
     * configuration can run later on the instance held in main.
     */
    private final DownloadConnector.OnConfigurationNeededListener configListener = new DownloadConnector.OnConfigurationNeededListener() {
        @Override
        public void onConfigurationNeeded(final Descarga d) {
            d.runConfig(main);
        }
    };
    /**
     * Set in onResume to the resumed instance and never cleared on pause, so it can refer to an
     * activity that is no longer in front.
     */
    private static Main main;

    private static Dialog configShown = null;

    /**
     * Returns false when no dialog has been recorded; otherwise it reports whether the recorded
     * dialog is showing right now.
     */
    public static boolean isConfigShown() {
        return configShown == null ? false : configShown.isShowing();
    }

    /**
     * Records the dialog that is shown; passing null clears the record and also calls ad with
     * main.
     */
    public static void setConfigShown(final Dialog d) {
        configShown = d;
        if (d == null) {
            ad(main);
        }
    }

    @Override
    protected View getRoot() {
        return findViewById(R.id.container);
    }

    private static String avocarrotId = "YOUR_AVOCARROT_ID";

    /**
     * setIntent makes later getIntent calls in onResume return this intent, so the same intent
     * reaches processNewIntentDownload twice and the duplicate check must absorb the repeat.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processNewIntentDownload(intent);
    }

    /**
     * Handles two kinds of extras: a single Descarga under PARAM_DESCARGA, and an array of link
     * strings under PARAM_DESCARGAS with an optional origin and cookie.
     */
    private void processNewIntentDownload(final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String lastUrl = "";
            String newUrl = "";
            try {
                if (lastExtras != null) {
                    final Descarga d = (Descarga) lastExtras.getSerializable(Constants.PARAM_DESCARGA);
                    if (d != null) {
                        lastUrl = d.getUrl();
                    }
                }
                if (intent.getExtras() != null) {
                    final Descarga d = (Descarga) intent.getExtras().getSerializable(Constants.PARAM_DESCARGA);
                    if (d != null) {
                        newUrl = d.getUrl();
                    }
                }
                // Skips an intent whose single download has the same URL as the previous one and
                // which carries no link array. For example, onNewIntent stores the extras, and the
                // repeat call from onResume finds an equal URL and returns. An intent with neither
                // key also returns here when lastExtras holds no download, because both URLs stay
                // empty strings.
                if (lastUrl.equals(newUrl) && !intent.hasExtra(Constants.PARAM_DESCARGAS)) {
                    return;
                }
                // lastExtras changes only after the check passes; an exception inside the try,
                // such as a failed cast, is logged and processing continues below.
                lastExtras = intent.getExtras();
            } catch (final Exception e) {
                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            final Bundle extras = intent.getExtras();
            if (extras.containsKey(Constants.PARAM_DESCARGA)) {
                final Descarga d = (Descarga) extras.getSerializable(Constants.PARAM_DESCARGA);
                // Before the connection exists, the download is queued as planned and the config
                // listener is installed. Once connected, the download is added only if the
                // connector does not already hold it, and the config dialog opens only when it
                // neither autostarts nor is already configured.
                if (!service.isConnected()) {
                    service.setOnConfigurationNeededListener(configListener);
                    service.addPlannedDownload(d);
                } else {
                    if (!service.isAdded(d)) {
                        service.addSingleDownload(this, d);
                        if (!d.isAutoStart() && !d.isConfig()) {
                            d.runConfig(this);
                        }
                    }
                }
            }
            if (extras.containsKey(Constants.PARAM_DESCARGAS)) {
                // Runs on its own thread because _wait blocks until the connector is connected,
                // and the UI thread must not block.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!service.isConnected()) {
                            service._wait();
                        }
                        final String[] links = extras.getStringArray(Constants.PARAM_DESCARGAS);
                        final String origin = extras.getString(Constants.PARAM_ORIGIN);
                        final String cookie = extras.getString(Constants.PARAM_COOKIE);
                        // Only the presence of PARAM_SHOW_DIALOG counts, not its value; autostart
                        // is always its opposite.
                        final boolean showDialog = extras.containsKey(Constants.PARAM_SHOW_DIALOG);
                        final boolean autostart = !showDialog;
                        // Each link gets a file name derived from its parsed URI; an exception for
                        // one link is logged and the remaining links are still added.
                        for (String s : links) {
                            try {
                                final Uri uri = Uri.parse(s);
                                service.addSingleDownload(Main.this, s, Util.fileName(uri), null, 0, origin, cookie, null, null, showDialog, autostart, null);
                            } catch (final Exception e) {
                                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                // Handled once: onResume processes the same intent again.
                intent.removeExtra(Constants.PARAM_DESCARGAS);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Log.i(TAG, "StartService");
        // The service is started before it is bound so that it keeps running as a started service
        // after this activity unbinds in onDestroy.
        startService(new Intent(this, FasterDownloadsService.class));
        final Intent intent = new Intent(this, FasterDownloadsService.class);
        bindService(intent, service, BIND_AUTO_CREATE);

        final RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        // Tapping an item opens its action list, hasItems hides the empty-list popup, changeTitle
        // sets the action bar title when there is one, and updateMenu goes through the overridden
        // invalidateOptionsMenu, which skips the rebuild when the item set is unchanged.
        adapter = new DescargaRecyclerViewAdapter(this, new DescargaRecyclerViewAdapter.OnListFragmentInteractionListener() {
            @Override
            public void itemClick(final Descarga d) {
                muestraOpciones(d);
            }

            @Override
            public void hasItems() {
                final LinearLayout linearPopup = findViewById(R.id.linearPopup);
                linearPopup.setVisibility(View.GONE);
            }

            @Override
            public void changeTitle(final String title) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            @Override
            public void updateMenu() {
                invalidateOptionsMenu();
            }
        });
        recyclerView.setAdapter(adapter);
        // The connector keeps its own reference to the adapter as well as the static field here.
        service.adapter = adapter;

        // disable change animations when items are updated
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The popup offers two buttons: one only hides it, and the other hides it and opens
        // Multipurpose on a search page.
        final LinearLayout linearPopup = findViewById(R.id.linearPopup);
        Button btnSearch = findViewById(R.id.btnSearch);
        final Button btnHide = findViewById(R.id.btnHide);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anima(R.id.container);
                linearPopup.setVisibility(View.GONE);
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anima(R.id.container);
                linearPopup.setVisibility(View.GONE);
                final Intent intent = new Intent(Main.this, Multipurpose.class);
                intent.setData(Uri.parse("http://www.google.com"));
                startActivity(intent);
            }
        });

        // The launch intent is handled here and again in onResume; the duplicate check and the
        // removal of the link array keep each request from being added twice.
        processNewIntentDownload(intent);
        loadBanner();
    }

    private void setAdapter(final ListView l, final BaseAdapter adapter) {
        l.setAdapter(adapter);
    }

    /**
     * Passes one changed download to the adapter and does nothing while the adapter is still null.
     */
    @SuppressLint("NewApi")
    public void update(final Descarga d) {
        if (adapter != null) {
            adapter.cambios(d);
        }
    }

    /**
     * Waits for the connection on a background thread, then installs a listener whose callbacks
     * may arrive off the UI thread. Each non-null download is therefore posted with runOnUiThread
     * before update touches the adapter, and null updates are dropped.
     */
    private void addListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!service.isConnected()) {
                        service._wait();
                    }
                    Log.i(TAG, "Connector connected");
                    service.setOnUpdateListener(new FasterDownloadsService.OnUpdateListener() {
                        @Override
                        public void onUpdate(final Descarga d) {
                            if (d != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        update(d);
                                    }
                                });
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears the update listener so that a paused or destroyed activity receives no more download
     * updates.
     */
    private void removeListener() {
        if (service != null) {
            service.setOnUpdateListener(null);
        }
    }

    public Main getInstance() {
        return this;
    }

    /**
     * Picks one of three paths: an unconfigured download opens its configuration, a complete one
     * shows the actions_complete list, and any other shows the actions list. The indices map to
     * the order of the string-array entries and differ between the two lists; for example, index 1
     * clears a completed download but restarts an incomplete one. Indices outside 0 to 5 do
     * nothing.
     */
    private void muestraOpciones(final Descarga d) {
        if (!d.isConfig()) {
            Log.i(TAG, "No config yet. Showing.");
            d.runConfig(this);
        } else if (d.isComplete()) {
            Log.i(TAG, "Complete");
            new AlertDialog.Builder(this).setTitle(R.string.select_action).setItems(R.array.actions_complete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == 0) {
                        open(d);
                    } else if (which == 1) {
                        clear(d);
                    } else if (which == 2) {
                        cancel(d);
                    } else if (which == 3) {
                        delete_and_restart(d);
                    } else if (which == 4) {
                        restart(d);
                    } else if (which == 5) {
                        auth(d);
                    }
                }
            }).create().show();
        } else {
            Log.i(TAG, "Incomplete");
            new AlertDialog.Builder(this).setTitle(R.string.select_action).setItems(R.array.actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == 0) {
                        open(d);
                    } else if (which == 1) {
                        restart(d);
                    } else if (which == 2) {
                        stop(d);
                    } else if (which == 3) {
                        delete_and_restart(d);
                    } else if (which == 4) {
                        cancel(d);
                    } else if (which == 5) {
                        auth(d);
                    }
                }
            }).create().show();
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "OnResume");
        // main is set first, so the config listener and later callbacks work on this instance.
        main = this;
        setRunning(true);
        addListener();
        processNewIntentDownload(getIntent());
        try {
            // A failure to reload the stored downloads is only logged, and the refresh below still
            // runs.
            DescargaContainer.reloadDescargas(this);
        } catch (final Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (adapter != null) {
            // The adapter is pinged with this activity and then given a change notice with a null
            // download.
            adapter.ping(this);
            adapter.cambios(null);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unbinding ends this activity's link to the service, but the service was also started
        // with startService and keeps running.
        removeListener();
        setRunning(false);
        unbindService(service);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        setRunning(false);
        removeListener();
        super.onPause();
    }

    protected static void setRunning(final boolean val) {
        running = val;
    }

    /**
     * Reiniciamos la descarga
     *
     * @param d
     */
    public void restart(final Descarga d) {
        // The download's notification is removed before the connector is asked to restart it.
        d.removeNotification(this);
        service.reiniciaDescarga(d);
    }

    /**
     * Initializes the download, stops it through stop, removes its file and saves it. It then
     * loops while the file exists and delete returns true, sleeping 100 ms between tries, so the
     * loop ends once the file is gone or a delete fails. Finally it reloads the download, resets
     * its time to 0, initializes it again and asks the connector to restart it.
     */
    private void delete_and_restart(final Descarga d) {
        d.inicializaDescarga(this);
        stop(d);
        d.borraArchivo();
        d.save(this);
        final File f = d.getFile();
        while (f.exists() && f.delete()) {
            try {
                Thread.sleep(100);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        d.reload(this);
        d.setTime(0);
        d.inicializaDescarga(this);
        service.reiniciaDescarga(d);
    }

    private void stop(final Descarga d) {
        // The download is marked as waiting before the connector is told to stop it.
        d.setWaiting(true);
        d.removeNotification(this);
        service.paraDescarga(d);
    }

    private void cancel(final Descarga d) {
        d.removeNotification(this);
        service.cancelaDescarga(d);
    }

    private void open(final Descarga d) {
        d.open(this);
    }

    private void clear(final Descarga d) {
        d.removeNotification(this);
        service.clean(d);
    }

    private void auth(final Descarga d) {
        d.auth(this);
    }

    /**
     * The id list of the last menu that was rebuilt; it starts empty and getMenu always returns at
     * least four ids, so the first invalidate call always rebuilds.
     */
    int[] lastMenu = new int[0];

    /**
     * Follows the conditions and order of onCreateOptionsMenu, apart from the video item, which
     * depends on an installed package rather than on the adapter. For example, with 1 completed, 0
     * paused and 2 downloading it returns [3, 2, 0, 7, 6, 5, 8]. It reads the adapter without a
     * null check, so it needs onCreate to have set the adapter.
     */
    private int[] getMenu() {
        final ArrayList<Integer> temp = new ArrayList<>();
        if (adapter.getCompleted() > 0) {
            temp.add(MENU_CLEAN_COMPLETED);
        }
        if (adapter.getPaused() > 0) {
            temp.add(MENU_RESUME_ALL);
        }
        if (adapter.getDownloading() > 0) {
            temp.add(MENU_STOP_ALL);
        }
        if ((adapter.getDownloading() + adapter.getPaused()) > 0) {
            temp.add(MENU_CANCEL_ALL);
        }
        temp.add(MENU_BROWSE);
        temp.add(MENU_ADD);
        temp.add(MENU_SIMUL);
        temp.add(MENU_GET_VIDEO_PLAYER);
        final int[] men = new int[temp.size()];
        for (int len = temp.size(), i = 0; i < len; i++) {
            men[i] = temp.get(i);
        }
        return men;
    }

    @Override
    public void invalidateOptionsMenu() {
        final int[] menu = getMenu();
        // Compares the new ids with lastMenu one by one and returns without rebuilding when they
        // all match, so frequent adapter updates do not redraw an unchanged menu; any difference
        // in length or content triggers the rebuild.
        if (menu.length == lastMenu.length) {
            final int len = menu.length;
            boolean igual = true;
            for (int i = 0; igual && i < len; i++) {
                igual = lastMenu[i] == menu[i];
            }
            if (igual) {
                return;
            }
        }
        lastMenu = menu;
        super.invalidateOptionsMenu();
    }

    /**
     * The state-dependent items appear only while their adapter counts are above zero, and the
     * four fixed items are added after them in group Menu.FIRST; the video item appears only when
     * the named package is missing.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Log.i(TAG, "Create Options Menu");
        if (!appInstalledOrNot("com.lansaza.vidstreamer")) {
            menu.add(Menu.NONE, MENU_VIDEOS, Menu.NONE, "Download videos").setIcon(R.drawable.ic_videos).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (adapter.getCompleted() > 0) {
            menu.add(Menu.NONE, MENU_CLEAN_COMPLETED, Menu.NONE, R.string.clean_completed).setIcon(R.drawable.ic_action_clean).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (adapter.getPaused() > 0) {
            menu.add(Menu.NONE, MENU_RESUME_ALL, Menu.NONE, R.string.restart_all).setIcon(R.drawable.ic_action_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (adapter.getDownloading() > 0) {
            menu.add(Menu.NONE, MENU_STOP_ALL, Menu.NONE, R.string.stop_all).setIcon(R.drawable.ic_action_stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if ((adapter.getDownloading() + adapter.getPaused()) > 0) {
            menu.add(Menu.NONE, MENU_CANCEL_ALL, Menu.NONE, R.string.cancel_all).setIcon(R.drawable.ic_action_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        menu.add(Menu.FIRST, MENU_BROWSE, Menu.NONE, R.string.open_browser).setIcon(R.drawable.ic_action_browser).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.FIRST, MENU_ADD, Menu.CATEGORY_SECONDARY, R.string.add).setIcon(R.drawable.ic_action_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.FIRST, MENU_SIMUL, Menu.CATEGORY_SECONDARY, R.string.simultaneous).setIcon(R.drawable.ic_action_network).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.FIRST, MENU_GET_VIDEO_PLAYER, Menu.CATEGORY_SECONDARY, R.string.get_video_player).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only path to false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The bulk actions are sent straight to the connector; every case then falls through to
        // the superclass for the return value.
        switch (item.getItemId()) {
            case MENU_CANCEL_ALL:
                service.cancelAll();
                break;
            case MENU_RESUME_ALL:
                service.resumeAll();
                break;
            case MENU_STOP_ALL:
                service.stopAll();
                break;
            case MENU_CLEAN_COMPLETED:
                service.cleanCompleted();
                break;
            // Opens a dialog to set the number of simultaneous downloads, which is read from the
            // max_downloads preference with a default of 2. The string resources are filled by
            // replacing their %s by hand.
            case MENU_SIMUL: {
                final Dialog d = new Dialog(this, R.style.FondoTransparente);
                d.setContentView(R.layout.concurrent);
                final TextView tvCurrent = d.findViewById(R.id.current);
                final TextView tvSelected = d.findViewById(R.id.selected);
                final SeekBar seek = d.findViewById(R.id.seek);

                final int current = Prefs.getInt(getBaseContext(), "max_downloads", 2);
                tvCurrent.setText(getString(R.string.current).replace("%s", current + ""));
                seek.setProgress(current);
                tvSelected.setText(getString(R.string.selected).replace("%s", seek.getProgress() + ""));

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        // Moving the bar to 0 sets it back to 1, so the saved value is at least 1;
                        // that setProgress call enters this listener again with 1 and then updates
                        // the labels.
                        if (progress == 0) {
                            seekBar.setProgress(1);
                        } else {
                            // The current label keeps the value read when the dialog opened; only
                            // the selected label follows the bar.
                            tvCurrent.setText(getString(R.string.current).replace("%s", current + ""));
                            tvSelected.setText(getString(R.string.selected).replace("%s", seek.getProgress() + ""));
                        }
                    }
                });
                d.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        // The preference is written only when Save is pressed, so closing the
                        // dialog any other way leaves it unchanged.
                        Prefs.put(getBaseContext(), "max_downloads", seek.getProgress());
                    }
                });
                d.show();
            }
            break;
            // Sends the pasted text to ShareReceiver without parsing it, adding the force flag
            // when the box is ticked; empty text starts nothing, and a failure to start the
            // activity is logged.
            case MENU_ADD: {
                final Dialog di = new Dialog(this, R.style.FondoTransparente);
                di.setContentView(R.layout.add_links);
                di.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        di.dismiss();
                        String text = ((EditText) di.findViewById(R.id.links)).getText().toString();
                        if (text.length() > 0) {
                            final Intent intent = new Intent(Main.this, ShareReceiver.class);
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            CheckBox cb = di.findViewById(R.id.cbForceDownload);
                            if (cb.isChecked()) {
                                intent.putExtra(Multipurpose.PARAM_FORCE_ADD, true);
                            }
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                });
                di.show();
                break;
            }
            case MENU_BROWSE:
                // Opens Multipurpose with no data URI, unlike the popup's search button, which
                // passes a page.
                final Intent intent = new Intent(this, Multipurpose.class);
                startActivity(intent);
                break;
            case MENU_GET_VIDEO_PLAYER: {
                Descarga.recommendPlayer(this);
                break;
            }
            case MENU_VIDEOS: {
                // Opens the store page for the video app through a plain ACTION_VIEW intent.
                Intent intentv = new Intent(Intent.ACTION_VIEW);
                intentv.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lansaza.vidstreamer"));
                startActivity(intentv);
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used as the list's layout manager; any exception thrown while laying out children is logged
     * and swallowed instead of being passed on, and that layout pass is simply abandoned.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, final RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getLocalizedMessage(), ex);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }
}
