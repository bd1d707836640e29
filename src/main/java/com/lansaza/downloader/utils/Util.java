package com.lansaza.downloader.utils;

import android.content.res.Resources;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	/**
	 * The whole raw resource as UTF-8 text.
	 */
	public static String getRawString(Resources res, int id) throws IOException {
		InputStream in = res.openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The URL's last path segment as a file name, or "download" when the URL has no path.
	 */
	public static String fileName(Uri uri) {
		return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "download";
	}
}
