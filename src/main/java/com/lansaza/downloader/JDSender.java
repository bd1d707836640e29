/*
 * Receives shared text, takes the first space-separated token as a link, and asks JDownloader to
 * pick a server. It then sends the link to the chosen server. On success a toast confirms it and
 * the screen closes. On failure the server choice is shown again, and this repeats until a send
 * succeeds. Errors while parsing the shared text show a toast and close the screen.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lansaza.downloader.utils.jdownloader.JDownloader;

import java.util.ArrayList;

public class JDSender extends Activity {

	public static final String TAG = "JDSender";

	@Override
	protected void onCreate(Bundle savedInstState) {
		super.onCreate(savedInstState);
		setContentView(R.layout.trans);
		try {
			Intent i = getIntent(); //The intent that called this activity
			Bundle extras = i.getExtras(); //Extras from the intent
			if (extras != null) {
				// Set url
				String url = extras.getString(Intent.EXTRA_TEXT);
				// Missing text throws here; the error is shown and the screen closes.
				ArrayList<Uri> uris = parseUrls(url);
				// Only the first token is used, even when the text holds several.
				final Uri uri = uris.get(0);
				setupChooseServer(uri);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			Toast.makeText(this, R.string.error_handling_url, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void setupChooseServer(final Uri uri) {
		try {
			// The runnable runs after a server is chosen and reads the choice from
			// JDownloader.chosen.
			JDownloader.chooseServer(JDSender.this, new Runnable() {
				@Override
				public void run() {
					JDownloader jd = new JDownloader();
					boolean ok = jd.sendLink(getBaseContext(), uri.toString(), null, JDownloader.chosen);
					if (ok) {
						Toast.makeText(JDSender.this, JDSender.this.getString(R.string.link_sent), Toast.LENGTH_SHORT).show();
						JDSender.this.finish();
					} else {
						Toast.makeText(JDSender.this, JDSender.this.getString(R.string.link_not_sent), Toast.LENGTH_SHORT).show();
						// Reopens the server choice for the same link, so the user can retry with
						// another server.
						setupChooseServer(uri);
					}
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			Toast.makeText(this, getString(R.string.error_handling_url) + " " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}

	}

	private ArrayList<Uri> parseUrls(String text) {
		ArrayList<Uri> res = new ArrayList<>();
		String tmp = text.replace("'", " ").replace("\"", " ");
		String[] l = tmp.split(" ");
		for (String s : l) {
			try {
				Uri u = Uri.parse(s);
				res.add(u);
			} catch (Exception ex) {
				Log.i(TAG, "Error: " + ex.getLocalizedMessage());
			}
		}
		return res;
	}
}
