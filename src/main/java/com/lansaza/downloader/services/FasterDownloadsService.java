package com.lansaza.downloader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.lansaza.downloader.Constants;
import com.lansaza.downloader.DescargaContainer;
import com.lansaza.downloader.DescargaDBAdapter;
import com.lansaza.downloader.Downloader;
import com.lansaza.downloader.Prefs;
import com.lansaza.downloader.objects.Descarga;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service that handles downloads
 */
public class FasterDownloadsService extends Service {

    public final static String TAG = "FasterDownloadsService";
    /**
     * The queue is an unbounded LinkedBlockingQueue, so the pool never grows past its 8 core
     * threads. doSubmit limits the backlog to MAX_IN_QUEUE tasks.
     */
    static ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 20, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    static ExecutorCompletionService completionService = new ExecutorCompletionService(executor);
    private static final int MAX_IN_QUEUE = 1000;
    /**
     * queue holds downloads waiting for a slot. runningQueue holds the Descargas being downloaded,
     * and running holds the Downloader of each one.
     */
    private final ArrayList<Descarga> queue = new ArrayList<>();
    private final ArrayList<Downloader> running = new ArrayList<>();
    private final ArrayList<Descarga> runningQueue = new ArrayList<>();
    private OnUpdateListener onUpdate = null;
    public static DescargaDBAdapter adapter = null;

    /**
     * Matches by URL, while isDownloading matches by id.
     */
    public synchronized boolean isAdded(Descarga d) {
        boolean hecho = false;
        int i = 0;
        while (i<queue.size() && !hecho) {
            // Once a URL matches, hecho stays true and both loops stop.
            hecho = queue.get(i).getUrl().equals(d.getUrl());
            i++;
        }
        i = 0;
        while (i<runningQueue.size() && !hecho) {
            hecho = runningQueue.get(i).getUrl().equals(d.getUrl());
            i++;
        }
        return hecho;
    }

    /**
     * Blocks the caller while the executor backlog is at or above 1000, polling the completion
     * service for up to 100 ms per pass. Polled results are discarded, and so are those already
     * completed when a task is submitted.
     */
    public static void doSubmit(Runnable r) {
        while (completionService.poll() != null) { }
        while (executor.getQueue().size() >= MAX_IN_QUEUE) {
            try {
                Log.i(TAG, "Executor");
                completionService.poll(100, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        }
        completionService.submit(r, null);
    }

    public static abstract class OnUpdateListener {
        /*
        * Called from the service when a download changes
        */
        public abstract void onUpdate(Descarga d);
    }

    @Override
    public void onCreate() {
        DescargaContainer.reloadDescargas(getBaseContext());

        // On creation, downloads in state 1003 with config 1 are restarted from the reloaded
        // container.
        if (queue.size() == 0) {
            final ArrayList<Descarga> descargas = DescargaContainer.getDescargas(getBaseContext());
            for (Descarga d : descargas) {
                if (d.getEstado() == Constants.STATE_DOWNLOADING && d.getIsConfig() == 1) {
                    startDownload(d);
                }
            }
        }

        update(null);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    /**
     * Queues a download and starts it in a low-priority thread
     * @param d Descarga
     */
    private synchronized void startDownload(final Descarga d) {
        if (isDownloading(d)) {
            Log.i(TAG, "Descarga repetida!: " + d.getId());
        } else {
            // The download joins queue before its thread starts, so a repeated request for the
            // same id is rejected while it waits for a slot.
            queue.add(d);

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        // With more than one chunk, the ranges run as executor tasks. Otherwise
                        // this thread downloads the whole file.
                        if (d.getChunks() > 1) {
                            downloadChunked(d);
                        } else {
                            download(d);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error: " + ex.getLocalizedMessage());
                        ex.printStackTrace();
                    }
                }
            };

            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Cancels downloaders that have not reported activity in the last 30 seconds
     */
    private synchronized void checkRunning() {
        // Stale downloaders are collected first and removed afterwards, because removing from
        // running while iterating it would throw ConcurrentModificationException.
        final ArrayList<Downloader> stale = new ArrayList<>();
        for (Downloader d: running) {
            // A downloader that never reported activity (alive 0) counts as stale too. The limit
            // is 30000 ms.
            if (d.getAlive() == 0 || System.currentTimeMillis() - d.getAlive() > 30000) {
                stale.add(d);
            }
        }

        for (Downloader d : stale) {
            d.cancel();
            running.remove(d);
            Log.i(TAG, "Matador! " + d + ". Ole!");
        }
        update(null);
    }

    /**
     * Downloads an Descarga item with one thread using the Downloader class.
     * @param des Descarga to download
     */
    private void download(Descarga des) {
        // Download errors are caught, so the slot is always released afterwards.
        Downloader d = takeSlot(des);
        try {
            d.downloadBinaryNotification(getBaseContext(), des, FasterDownloadsService.this);
        } catch (Exception ex) {
            Log.e(TAG, "Error Downloading: " + ex.getLocalizedMessage());
        }
        des.save(getBaseContext(), true);
        releaseSlot(d, des);
        update(des);
    }

    /**
     * Waits for a free slot and moves the download from queue to the running lists. max_downloads
     * defaults to 2, and each 150 ms pass may cancel stale downloaders to free one. The lists are
     * shared by every download thread, so the slot is checked and taken under the service's lock,
     * which the wait releases.
     */
    private synchronized Downloader takeSlot(Descarga des) {
        while (running.size() >= Prefs.getInt(getBaseContext(), "max_downloads", 2)) {
            try {
                wait(150);
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getLocalizedMessage(), ex);
            }
            checkRunning();
        }
        queue.remove(des);
        Downloader d = new Downloader();
        running.add(d);
        runningQueue.add(des);
        return d;
    }

    private synchronized void releaseSlot(Downloader d, Descarga des) {
        running.remove(d);
        runningQueue.remove(des);
    }

    /**
     * Downloads a Descarga item using several threads.
     * Every thread has an assigned "hilo" covering one chunk of the file.
     * @param des Descarga to download
     */
    private void downloadChunked(Descarga des) {
        Downloader d = takeSlot(des);
        // Chunks are processed before the hilo count is compared with getChunks().
        des.processChunks(getBaseContext());
        try {
            // A single "rws" file is shared by every chunk task. Each write and metadata change is
            // synced to the device.
            RandomAccessFile file = new RandomAccessFile(des.getFile(), "rws");
            boolean once = false;
            // An empty file means a fresh start. Only the first submitted task gets once = true.
            if (des.getFile().length() == 0) {
                des.setEstado(Constants.STATE_CREATING_FILE);
                des.save(getBaseContext());
                update(des);
                once = true;
            }
            // When the hilo count differs from the chunk count, the file is split anew. Otherwise
            // the existing hilos resume from their downloaded offsets.
            if (des.getChunks() != des.getHilos().size()) {
                // Integer division, with the last chunk taking the remainder. For example, 1000
                // bytes in 3 chunks gives ranges 0–333, 333–666 and 666–1000.
                long size = des.getSize() / des.getChunks();
                Log.i(TAG, des.getSize() + " / " + des.getChunks() + " = " + size);
                long start = 0;
                long finish = 0;
                size = Math.round(size);
                for (int i = 0; i < des.getChunks(); i++) {
                    finish = start + size;
                    if (finish > des.getSize() || i+1 == des.getChunks()) {
                        finish = des.getSize();
                    }
                    Descarga.Hilo h = des.addHilo(getBaseContext(), start, finish, 0, finish-start);
                    Runnable r = new ChunkDownloader(d, file, des, h, start, finish, 0, "Thread #" + i, once);

                    doSubmit(r);

                    once = false;
                    start = finish;
                    update(des);
                }
            } else {
                int i = 0;
                for (Descarga.Hilo h : des.getHilos()) {
                    // Hilos that are already finished are marked dead and not resubmitted.
                    if (h.getDownloaded()>=h.getTarget()) {
                        h.die();
                    } else {
                        Runnable r = new ChunkDownloader(d, file, des, h, h.getStart(), h.getFinish(), h.getDownloaded(), "Thread #" + i, once);
                        doSubmit(r);
                        once = false;
                    }
                    i++;
                    update(des);
                }
            }

            // Checks once a second until no hilo is active, saving progress with a timestamp each
            // time.
            while (des.getHilosOn() > 0) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    Log.e(TAG, "Error: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
                des.procesaHilos();
                des.setTime(System.currentTimeMillis());
                des.save(this);
            }
            des.save(getBaseContext());
            file.close();

        } catch (Exception ex) {
            // On failure, the partial file is deleted and the same download runs through the
            // single-stream Downloader.
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            des.borraArchivo();
            d.downloadBinaryNotification(getBaseContext(), des, FasterDownloadsService.this);
        } finally {
            // Runs on every path, so the slot and the running entries are always released.
            Log.i(TAG, "Finally!");
            releaseSlot(d, des);
            update(des);
        }
    }

    public void resumeDownload(Descarga d) {
        // Checks if the download was already started
        if (!isDownloading(d)) {
            // Makes sure the download directory exists before the thread writes to it.
            File dir = new File(Downloader.getDownloadPath(this));
            dir.mkdirs();
            startDownload(d);
        } else {
            Log.i(TAG, "Repeated download requested --- ignored");
        }
        update(d);
    }

    /**
     * Checks if a Descarga is already in the queue/running queue
     * @param d Descarga to evaluate
     * @return true if it is in queue, false otherwise
     */
    public synchronized boolean isDownloading(Descarga d) {
        boolean enColaoDes = false;
        int i = 0;

        while (i < queue.size() && !enColaoDes) {
            enColaoDes = d.getId() == queue.get(i).getId();
            i++;
        }
        i = 0;
        while (i < runningQueue.size() && !enColaoDes) {
            enColaoDes = d.getId() == runningQueue.get(i).getId();
            i++;
        }
        return enColaoDes;
    }


    public void update(Descarga d) {
        if (getOnUpdate() != null) {
            getOnUpdate().onUpdate(d);
        }
    }

    public class FDBinder extends Binder {
        public static final String TAG = "FDBinder";
        FasterDownloadsService getService()  {
            return FasterDownloadsService.this;
        }
    }

    /**
     * Downloads the range from offset to limit for one hilo, resuming at downloaded. shouldBlock
     * is true only for the first task of a fresh file.
     */
    private class ChunkDownloader implements Runnable {
        private final Downloader mDownloader;
        private final RandomAccessFile mFile;
        private final long mOffset;
        private final Descarga mDescarga;
        private final long mLimit;
        private final long mDownloaded;
        private final Descarga.Hilo mHilo;
        private final String mTag;
        private final boolean mShouldBlock;

        public ChunkDownloader(Downloader d, RandomAccessFile file, Descarga descarga, Descarga.Hilo hilo,
                               long offset, long limit, long downloaded, String tag, boolean shouldBlock) {
            mFile = file;
            mDescarga = descarga;
            mOffset = offset;
            mLimit = limit;
            mDownloader = d;
            mDownloaded = downloaded;
            mHilo = hilo;
            mTag = tag;
            mShouldBlock = shouldBlock;
            Log.i(TAG, "CD created");
        }

        public void run() {
            // The only variations between threads in this case are the start and finish, and the hilo
            mDownloader.downloadBinaryChunked(FasterDownloadsService.this, mDescarga, mHilo, mFile,
                    mOffset, mLimit, mDownloaded, mTag, mShouldBlock);
            mDescarga.save(getBaseContext(), true);
            update(mDescarga);
        }
    }

    @Override
    public FDBinder onBind(Intent intent) {
        // A new binder is returned on every bind, and each one gives back this service instance.
        return new FDBinder();
    }

    /**
     * Cancels the download, removing it from the Descarga container, its notification and the database, and deleting the file
     * @param d  Descarga to cancel
     */
    public void cancel(Descarga d) {
        // Downloads in state 2 are left untouched. The others are removed from the container
        // before their record and file are deleted.
        if (d.getEstado() != Constants.STATE_COMPLETE) {
            try {
                DescargaContainer.getDescargas(this).remove(d);
                d.removeNotification(this);
                d.setEstado(Constants.STATE_CANCELLED);
                d.eliminaDescarga(this);
                d.borraArchivo();
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Cancels every queued and running download
     */
    public synchronized void cancelAll() {
        for (Descarga d: queue) {
            cancel(d);
        }
        for (Descarga d: runningQueue) {
            cancel(d);
        }
        update(null);
    }

    /**
     * Cleans a completed download, removing it from the Descarga container, the database and its notification
     * @param d Descarga to delete
     * @param adapter DescargaDBAdapter
     * @return true if the Descarga was deleted, false otherwise
     */
    public boolean clean(Descarga d, DescargaDBAdapter adapter) {
        // Only complete downloads are cleaned. Any exception makes this return false.
        if (d.isComplete()) {
            try {
                DescargaContainer.getDescargas(this).remove(d);
                adapter.removeDescarga(d);
                d.removeNotification(this);
                return true;
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Cleans all the completed downloads in the Descarga container
     */
    public void cleanCompleted() {
        DescargaDBAdapter adapter = new DescargaDBAdapter(this);
        adapter.open();
        ArrayList<Descarga> descargas = DescargaContainer.getDescargas(this);
        int max = descargas.size();
        // Iterates backwards because clean removes from this same list. Going forward would skip
        // the element after each removal.
        for (int i = max - 1; i >= 0; i--) {
            Descarga d = descargas.get(i);
            if (d.isComplete()) {
                update(d);
                clean(d, adapter);
            }
        }
        adapter.close();
        update(null);
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        setOnUpdate(listener);
    }

    public OnUpdateListener getOnUpdate() {
        return onUpdate;
    }

    public void setOnUpdate(OnUpdateListener onUpdate) {
        this.onUpdate = onUpdate;
    }

    public static DescargaDBAdapter getAdapter(Context c) {
        // A single static adapter is created on first use, and open() is called on every request.
        if (adapter==null) {
            adapter = new DescargaDBAdapter(c);
        }
        adapter.open();
        return adapter;
    }
}
