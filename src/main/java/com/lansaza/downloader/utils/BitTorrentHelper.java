package com.lansaza.downloader.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lansaza.downloader.AddDownloadReceiver;
import com.lansaza.downloader.Constants;
import com.lansaza.downloader.Main;

import java.io.File;

public class BitTorrentHelper {

	public static void addTorrent(Activity context, File torrent) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AddDownloadReceiver.class);
		
		intent.putExtra("com.example.sy.premium.action", 7);
		intent.putExtra("com.lansaza.downloader.url", torrent.getAbsolutePath());
		intent.putExtra("com.lansaza.downloader.destino", torrent.getAbsolutePath());
		intent.putExtra("com.lansaza.downloader.useragent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		intent.putExtra("com.lansaza.downloader.contentlength", torrent.length());
		intent.putExtra("com.lansaza.downloader.origin", "");
		intent.putExtra("com.lansaza.downloader.cookie", "");
		intent.putExtra("com.lansaza.downloader.show_dialog", 0);
		intent.putExtra("com.lansaza.downloader.autostart", 1);
		intent.setAction("actionstring"+System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+50, pi);
		context.startActivity(new Intent(context,Main.class));		
	}

}
