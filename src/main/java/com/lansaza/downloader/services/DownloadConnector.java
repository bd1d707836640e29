/*
 * Binds to FasterDownloadsService and passes download actions from the UI to it.
 * onServiceConnected stores the service, registers this connector with DescargaContainer, and
 * submits downloads that were queued through addPlannedDownload before the connection existed,
 * skipping any whose URL is already queued or running. Most methods go through the field s, so
 * they need a live connection. The list-editing methods also need adapter to be set.
 */
package com.lansaza.downloader.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.lansaza.downloader.Constants;
import com.lansaza.downloader.DescargaContainer;
import com.lansaza.downloader.DescargaDBAdapter;
import com.lansaza.downloader.DescargaRecyclerViewAdapter;
import com.lansaza.downloader.objects.Descarga;

import java.util.ArrayList;

/**
 * Connection to the download service
 */
public class DownloadConnector implements ServiceConnection {

    /**
     * Set in onServiceConnected and cleared to null in onServiceDisconnected.
     */
    FasterDownloadsService s;
    /**
     * Volatile so that a thread spinning in _wait sees the value written by onServiceConnected.
     */
    private volatile boolean connected = false;
    public DescargaRecyclerViewAdapter adapter = null;
    /**
     * Downloads requested before connecting; drained and cleared once the service connects.
     */
    ArrayList<Descarga> planned = new ArrayList<>();
    OnConfigurationNeededListener onConfigurationNeededListener;

    public static final String TAG = "DownloadConnector";

    public void setOnConfigurationNeededListener(OnConfigurationNeededListener onConfigurationNeededListener) {
        this.onConfigurationNeededListener = onConfigurationNeededListener;
    }

    public static abstract class OnConfigurationNeededListener {
        public abstract void onConfigurationNeeded(Descarga descarga);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
        s = ((FasterDownloadsService.FDBinder) ibinder).getService();
        // Must be set before the loop below, because isAdded calls _wait whenever connected is
        // false and would otherwise spin forever.
        connected = true;

        DescargaContainer.setConnector(this);
        if (planned.size() > 0) {
            for (Descarga d: planned) {
                if (!isAdded(d)) {
                    // The service itself serves as the Context here.
                    addSingleDownload(s, d);
                }
            }
            planned.clear();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        s = null;
        connected = false;
    }

    public void setOnUpdateListener(FasterDownloadsService.OnUpdateListener listener) {
        if (s != null) {
            s.setOnUpdateListener(listener);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Polls every 100 ms and swallows interruptions, so it returns only once connected becomes
     * true.
     */
    public void _wait() {
        while (!connected) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) { }
        }
    }

    public void cancelaDescarga(final Descarga descarga) {
        try {
            descarga.setEstado(Constants.STATE_CANCELLED);
            // The steps run in order: database removal, file deletion, then removal from the list.
            // An exception skips the remaining steps and falls back to a full list refresh.
            descarga.eliminaDescarga(s);
            descarga.borraArchivo();
            removeItem(descarga);
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage(), ex);
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception exe) {
                Log.e(TAG, "Error: " + exe.getLocalizedMessage(), exe);
            }
        }
    }

    public void paraDescarga(final Descarga descarga) {
        descarga.setEstado(Constants.STATE_STOPPED);
        // A time of zero is stored together with the stopped state.
        descarga.setTime(0);
        descarga.save(s);
    }

    public void reiniciaDescarga(final Descarga descarga) {
        Thread start = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread, so the 1.5 s delay before comienza never blocks the
                    // caller.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Download start: " + descarga.getSize());
                descarga.comienza(s);
            }
        });
        start.start();
    }

    public void cancelAll() {
        s.cancelAll();
    }

    public void stopAll() {
        for (Descarga d : DescargaContainer.getDescargas(s)) {
            try {
                // Finished downloads keep their state and notification.
                if (d.isComplete()) {
                    continue;
                }
                paraDescarga(d);
                d.removeNotification(s);
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            }
        }
    }

    public void resumeAll() {
        ArrayList<Descarga> descargas = DescargaContainer.getDescargas(s);
        for (Descarga d : descargas) {
            // Only stopped downloads restart, each through reiniciaDescarga on a separate thread.
            if (d.getEstado() == Constants.STATE_STOPPED) {
                reiniciaDescarga(d);
            }
        }
    }

    public void clean(Descarga d) {
        // The position is read before removal, while the adapter can still find the item.
        int index = adapter.getPosition(d);
        DescargaContainer.getDescargas(s).remove(d);
        d.eliminaDescarga(s);
        adapter.notifyItemRemoved(index);
    }

    public void cleanCompleted() {
        s.cleanCompleted();
    }

    public void removeItem(Descarga d) {
        int index = adapter.getPosition(d);
        DescargaContainer.getDescargas(s).remove(d);
        adapter.notifyItemRemoved(index);
    }

    public void addSingleDownload(Context context, Descarga d) {
        // The row id returned by the database insert becomes the download's id, narrowed to int.
        long id = FasterDownloadsService.getAdapter(context).addDescarga(d);
        d.setId((int) id);
        // Auto-start downloads go straight to the service. Otherwise the listener is asked to
        // configure the download, and if no listener is set, the download stays only in the
        // database.
        if (d.isAutoStart()) {
            s.resumeDownload(d);
        } else {
            if (onConfigurationNeededListener != null) {
                onConfigurationNeededListener.onConfigurationNeeded(d);
            }
        }
    }

    public void addSingleDownload(Context context, String url, String destino, String ua, long cl, String origin, String cookie, String username, String password, boolean show_dialog, boolean autoStart, String params) {
        int chunks = -1;
        Descarga d = new Descarga(0, url, destino, 0, "", cl, 0, 0, ua, cookie, username, password, chunks);
        d.setShow_dialog(show_dialog);

        if (origin != null) {
            d.setReferer(origin);
        }

        // Auto start overrides show_dialog to false and sets isConfig to 1. The service's onCreate
        // restarts downloads with isConfig 1 that are in the downloading state.
        if (autoStart) {
            d.setAutoStart(true);
            d.setShow_dialog(false);
            d.setIsConfig(1);
        }
        d.setParams(params);
        addSingleDownload(context, d);
    }

    public void updated() {
        if (s.getOnUpdate() != null) {
            // Passes null so the listener treats the call as a whole-list change.
            s.getOnUpdate().onUpdate(null);
        }
    }

    public boolean isAdded(Descarga d) {
        if (!isConnected()) {
            Log.w(TAG, "Not connected. Waiting.");
            _wait();
        }
        Log.i(TAG, "Service OK");
        // Matches by URL against both the waiting and running lists.
        return s.isAdded(d);
    }

    public DescargaDBAdapter getAdapter() {
        return FasterDownloadsService.getAdapter(s);
    }

    public void addPlannedDownload(Descarga d) {
        // The download is not submitted until the next onServiceConnected.
        planned.add(d);
    }
}
