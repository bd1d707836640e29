/*
 * Queues a local torrent file as a single download by scheduling a broadcast to
 * AddDownloadReceiver 50 ms later and then opening Main. The file's absolute path is used as both
 * URL and target, its length as the content length, with empty origin and cookie, no dialog and
 * autostart enabled.
 */
package com.lansaza.downloader.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lansaza.downloader.AddDownloadReceiver;
import com.lansaza.downloader.Constants;
import com.lansaza.downloader.Downloader;
import com.lansaza.downloader.Main;

import java.io.File;

public class BitTorrentHelper {

	public static void addTorrent(Activity context, File torrent) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AddDownloadReceiver.class);
		
		intent.putExtra(Constants.ACTION, Constants.ADD_SINGLE_DOWNLOAD);
		intent.putExtra(Constants.PARAM_URL, torrent.getAbsolutePath());
		intent.putExtra(Constants.PARAM_TARGET, torrent.getAbsolutePath());
		intent.putExtra(Constants.PARAM_USER_AGENT, Downloader.sUserAgentAndroid);
		intent.putExtra(Constants.PARAM_CONTENT_LENGTH, torrent.length());
		intent.putExtra(Constants.PARAM_ORIGIN, "");
		intent.putExtra(Constants.PARAM_COOKIE, "");
		intent.putExtra(Constants.PARAM_SHOW_DIALOG, 0);
		intent.putExtra(Constants.PARAM_AUTOSTART, 1);
		// A distinct action per call stops this PendingIntent from matching an earlier one with
		// request code 0.
		intent.setAction("actionstring"+System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+50, pi);
		// The calling activity is not finished here, unlike the web download path.
		context.startActivity(new Intent(context,Main.class));		
	}

}
