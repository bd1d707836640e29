/*
 * Turns an add-download broadcast into a Descarga built from its extras and starts Main as a new
 * task with that Descarga as the PARAM_DESCARGA extra; a broadcast with any other action value is
 * dropped before anything is built.
 */
package com.lansaza.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lansaza.downloader.objects.Descarga;

/**
 * Receives the add-download broadcast (Constants.ACTION = ADD_SINGLE_DOWNLOAD with the PARAM_*
 * extras) and hands the new download to Main, which adds it.
 */
public class AddDownloadReceiver extends BroadcastReceiver {

	public static final String TAG = "AddDownloadReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing action reads as NO_ADD, so it is ignored like any other value, such as
		// ADD_BATCH_DOWNLOAD.
		if (intent.getIntExtra(Constants.ACTION, Constants.NO_ADD) != Constants.ADD_SINGLE_DOWNLOAD) {
			return;
		}
		// A missing content length becomes -1.
		Descarga d = new Descarga(0, intent.getStringExtra(Constants.PARAM_URL),
				intent.getStringExtra(Constants.PARAM_TARGET), 0, "",
				intent.getLongExtra(Constants.PARAM_CONTENT_LENGTH, -1), 0, 0,
				intent.getStringExtra(Constants.PARAM_USER_AGENT), intent.getStringExtra(Constants.PARAM_COOKIE),
				null, null, -1);
		String origin = intent.getStringExtra(Constants.PARAM_ORIGIN);
		// An empty origin is still set as the referer; only an absent one is skipped.
		if (origin != null) {
			d.setReferer(origin);
		}
		d.setShow_dialog(intent.getIntExtra(Constants.PARAM_SHOW_DIALOG, 1) == 1);
		// Autostart overrides the dialog extra: even with PARAM_SHOW_DIALOG 1 the dialog ends up
		// off.
		if (intent.getIntExtra(Constants.PARAM_AUTOSTART, 0) == 1) {
			d.setAutoStart(true);
			d.setShow_dialog(false);
			d.setIsConfig(1);
		}
		Log.i(TAG, "Add: " + d.getUrl());
		Intent main = new Intent(context, Main.class);
		// A receiver's context is not an activity, and starting an activity from such a context
		// needs this flag.
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		main.putExtra(Constants.PARAM_DESCARGA, d);
		context.startActivity(main);
	}
}
