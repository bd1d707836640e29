/*
 * Handles a URI opened with the app. When the type derived from the URL string is "Image", a
 * background thread requests the URL to learn the target file name and size, schedules a broadcast
 * to AddDownloadReceiver carrying them, and opens Main. Any other type is forwarded to
 * Multipurpose, along with the optional "filename" extra. The activity finishes right after
 * dispatching either path.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.specific.Multipurpose;

import org.apache.http.HttpResponse;

public class FileLauncher extends Activity {

	public static final String TAG = "FileLauncher";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Uri uri = i.getData();
		Log.i(TAG, "Opening: " + uri.toString());
		try {
			// The type comes only from the URL text. An exception from type detection or from
			// starting Multipurpose is only logged, and the activity still finishes below.
			String type = Descarga.getFileTypeUrl(uri.toString());
			if (type.equals("Image")) {
				addNewDownload(uri);
			} else {
				Intent n = new Intent(this, Multipurpose.class);
				if (i.hasExtra("filename")) {
					n.putExtra("filename", i.getExtras().getString("filename"));
				}
				n.setData(uri);
				this.startActivity(n);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		// Runs as soon as the image branch has started its thread, so the download setup keeps
		// running on that thread after finish is requested.
		this.finish();
	}

	private void addNewDownload(final Uri uri) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle(R.string.espere);
		pd.setMessage(getString(R.string.connecting));
		pd.show();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = uri.toString();
				Log.i(TAG, "AddNewDownload: " + url);
				AndroidHttpClient client = AndroidHttpClient.newInstance(Downloader.sUserAgentDesktop);
				try {
					final Descarga d = new Descarga();
					d.setUrl(uri.toString());
					d.setUrlBuena(uri.toString());
					d.setUserAgent(Downloader.sUserAgentDesktop);
					d.setReferer(uri.toString());
					// This single request is made only to read the file name (derived from the
					// response and the URI) and the content length that are passed to the
					// receiver. An exception here skips scheduling and Main and is only logged.
					HttpResponse response = Downloader.getResponse(client, d, getApplicationContext(), 0);
					String destino = Downloader.getFileName(response, uri);
					long filesize = Downloader.getFileSize(response);

					//Programar alarma
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					Intent intent = new Intent(FileLauncher.this, AddDownloadReceiver.class);
					intent.putExtra(Constants.ACTION, Constants.ADD_SINGLE_DOWNLOAD);
					intent.putExtra(Constants.PARAM_URL, url);
					intent.putExtra(Constants.PARAM_TARGET, destino);
					intent.putExtra(Constants.PARAM_CONTENT_LENGTH, filesize);
					// A unique action per call matters because getBroadcast matches intents by
					// action, not extras. Without it, a second call with flags 0 would get back
					// the earlier PendingIntent with its old URL, target and size.
					intent.setAction("actionstring" + System.currentTimeMillis());
					PendingIntent pendingIntent = PendingIntent.getBroadcast(FileLauncher.this, 0, intent, 0);
					// Fires about 100 ms of elapsed realtime later, waking the device if it is
					// asleep.
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, pendingIntent);
					FileLauncher.this.startActivity(new Intent(FileLauncher.this, Main.class));

					// The dialog was created on the UI thread, so it is dismissed there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (pd != null) {
								try {
									pd.dismiss();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					});
					FileLauncher.this.finish();
				} catch (Exception ex) {
					Log.e(TAG, "Error adding download: " + ex.getLocalizedMessage());
				}
				// Reached after success and after a caught exception alike, so the client is
				// closed in both cases.
				if (client != null)
					client.close();
			}
		});
		t.start();
	}
}
