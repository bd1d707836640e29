/*
 * Pulls every http or https link out of EXTRA_TEXT, then forwards one link as the data of a
 * Multipurpose start, or two or more as a string array to MultiDownload, and finishes in every
 * case.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lansaza.downloader.specific.Multipurpose;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes shared or typed text. One link opens in Multipurpose, several go to MultiDownload, and
 * text without links changes nothing. This screen never stays open.
 */
public class ShareReceiver extends Activity {

	public static final String TAG = "ShareReceiver";
	private static final Pattern LINK = Pattern.compile("https?://[^\\s'\"<>]+");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		String text = i.getStringExtra(Intent.EXTRA_TEXT);
		ArrayList<String> links = new ArrayList<>();
		// A null text leaves the list empty, so nothing is started.
		if (text != null) {
			Matcher m = LINK.matcher(text);
			while (m.find()) {
				links.add(m.group());
			}
		}
		Log.i(TAG, "Links: " + links.size());
		if (links.size() == 1) {
			Intent n = new Intent(this, Multipurpose.class);
			n.setData(Uri.parse(links.get(0)));
			// Only presence is checked: the forwarded flag is true whatever value came in.
			if (i.hasExtra(Multipurpose.PARAM_FORCE_ADD)) {
				n.putExtra(Multipurpose.PARAM_FORCE_ADD, true);
			}
			startActivity(n);
		} else if (links.size() > 1) {
			Intent n = new Intent(this, MultiDownload.class);
			n.putExtra(Constants.PARAM_DESCARGA, links.toArray(new String[0]));
			startActivity(n);
		}
		finish();
	}
}
