/*
 * Keeps one process-wide list of downloads in memory, loaded from the database on first use. As
 * downloads change, it swaps their entries in place and writes them back to the database on
 * background threads. It then notifies a connected DownloadConnector, at most once every mspf (500
 * ms) unless forced. The static list, connector and lastUpdate are shared by every caller.
 */
package com.lansaza.downloader;

import android.content.Context;
import android.util.Log;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.services.DownloadConnector;
import com.lansaza.downloader.services.FasterDownloadsService;

import java.util.ArrayList;

public class DescargaContainer {
	public static final String TAG = "DescargaContainer";

	private static ArrayList<Descarga> descargas = null;
	public static DownloadConnector connector = null;
	public static final int fps = 2;
	/**
	 * Two frames per second gives 500 ms per frame, and mspn is three frames, or 1500 ms.
	 */
	public static final int mspf = 1000 / fps;
	public static final int mspn = 3 * mspf;
	/**
	 * Time of the last connector notification; it starts at 0, so the first unforced call always
	 * passes.
	 */
	private static long lastUpdate = 0;
	
	public static void setConnector(DownloadConnector connector){
		DescargaContainer.connector = connector;
	}
	
	public static void removeConnector() {
		DescargaContainer.connector = null;
	}

	public static ArrayList<Descarga> getDescargas(Context context) {
		// Loads the list once, then numbers it 0..n-1 and saves each entry.
		if (descargas == null) {
			descargas = FasterDownloadsService.getAdapter(context).getDescargas();
			rewriteOrder(context);
		}
		return descargas;
	}

	private static void rewriteOrder(Context context) {
		// update() calls getDescargas() again, but the list is already set, so there is no
		// recursion. An entry updated less than 500 ms ago keeps its new order in memory only.
		for (int i = 0; i<descargas.size(); i++){
			descargas.get(i).setOrder(i);
			update(context, descargas.get(i));
		}
	}

	public static void reloadDescargas(Context context) {
		DescargaDBAdapter dba = new DescargaDBAdapter(context);
		dba.open();
		// Replaces the list without renumbering its order.
		descargas = dba.getDescargas();
		dba.close();

		updated(false);
	}

	public static void updated(boolean forced) {
		if (connector == null) {
			try {
				// With no connector set, falls back to Main.service.
				connector = Main.service;
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
		if (connector != null && connector.isConnected()) {
			try {
				// Example: after a notification at t=1000, an unforced call at 1400 is dropped,
				// and one at 1600 goes through.
				if (forced || ((System.currentTimeMillis() - lastUpdate) > mspf)){
					connector.updated();
					lastUpdate = System.currentTimeMillis();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (connector == null){
			Log.i(TAG, "Null connector");
		} else {
			Log.i(TAG, "Connector offline");
		}
	}

	public static void update(final Context c, final Descarga d) {
		boolean encontrado = false; 
		boolean update = false;
		// Each download carries its own 500 ms throttle.
		if ((System.currentTimeMillis()-d.getLastUpdate())>=mspf){
			ArrayList<Descarga> tmp = getDescargas(c);
	
			for (int i = 0; i<tmp.size() && !encontrado; i++){
				encontrado = d.equals(tmp.get(i));
				if (encontrado) {
					// Keeps the stored size when the caller's copy has none yet.
					if (d.getSize()<=0) d.setSize(tmp.get(i).getSize());
					tmp.set(i, d);
					update = true;
				}
			}
	
			// The database write runs off the calling thread, and lastUpdate is stamped as it
			// starts, so updates within the next 500 ms start no other write.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					DescargaDBAdapter.updateDescarga(c, d, false);
				}
			});
			d.setLastUpdate(System.currentTimeMillis());
			t.start();
			if (update){
				updated(false);
			}
		}
	}

	public static void update(final Context c, final Descarga d, boolean cls) {
		boolean encontrado = false; 
		// cls skips the time gate and forces the notification; d's lastUpdate is not stamped here.
		if ((System.currentTimeMillis()-d.getLastUpdate())>=mspf || cls){
			ArrayList<Descarga> tmp = getDescargas(c);
	
			for (int i = 0; i<tmp.size() && !encontrado; i++){
				encontrado = d.equals(tmp.get(i));
				if (encontrado) {
					if (d.getSize()<=0) d.setSize(tmp.get(i).getSize());
					tmp.set(i, d);
					updated(cls);
				}
			}
	
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					DescargaDBAdapter.updateDescarga(c, d, false);
				}
			});
			t.start();
		}
	}

	public static void update(Context mContext,
			Descarga descarga, String progreso) {
		boolean encontrado = false;
		descarga.setProgreso(progreso);
		ArrayList<Descarga> tmp = getDescargas(mContext);
		for (int i = 0; i<tmp.size() && !encontrado; i++){
			encontrado = descarga.equals(tmp.get(i));
			if (encontrado) {
				tmp.set(i, descarga);
				updated(false);
			}
		}
		if (!encontrado){
			descarga.setEstado(Constants.STATE_CANCELLED);
		}
	}
}
