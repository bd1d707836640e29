/*
 * Downloads over HTTP for a download manager. Small text fetches and form posts are read into
 * memory, whole files are copied to disk, and a Descarga can be fetched as one resumable stream or
 * as ranged chunks, one per thread, into a shared RandomAccessFile. Static helpers build Apache
 * HttpClient requests that carry the download's user agent, referer, Basic credentials, POST
 * parameters, WebView cookies and a Range header. Instance fields such as cancelled, failed and
 * the shared buffer are reset by each transfer method and checked by the read loops, so cancel()
 * stops whichever transfer the instance is running. The long transfers save progress to the
 * Descarga at intervals and refresh the alive timestamp as a heartbeat.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.objects.FileWrapper;
import com.lansaza.downloader.objects.TimeSpeed;
import com.lansaza.downloader.services.FasterDownloadsService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class Downloader {

	/**
	 * Fixed user-agent strings; the desktop one is sent by the text and POST helpers and is stored
	 * into a Descarga that has an empty user agent.
	 */
	public static final String sUserAgentiPhone = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543 Safari/419.3";
	public static final String sUserAgentAndroid = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static final String sUserAgentDesktop = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0a2) Gecko/20110613 Firefox/6.0a2";
	private static final int HTTP_STATUS_OK = 200;
	/**
	 * Read and write chunk size for every stream loop here, and the BufferedReader size in
	 * convertStreamToString.
	 */
	public static final int BUFFER_SIZE = 8192;
	private static String TAG = "Downloader";
	public Activity activity;
	private ProgressDialog pd;
	/**
	 * inputStream, content, sBuffer and readBytes are working state for descargaNormal, set up by
	 * getUrlContent, sp and sendPost right before they run it. Overlapping calls on one instance
	 * would share them.
	 */
	private InputStream inputStream;
	private ByteArrayOutputStream content;
	private byte[] sBuffer = new byte[BUFFER_SIZE];
	private int readBytes = 0;
	/**
	 * Set by descargaNormal on an IOException and reset only by getUrlContent and sendPost; sp
	 * never reads it.
	 */
	private boolean failed = false;
	private boolean hasNewDialog = true;
	/**
	 * Polled between reads by every loop in this class and set by cancel(). Each transfer method
	 * clears it on entry, so a cancel issued before a call has no effect on it.
	 */
	private boolean cancelled = false;
	/**
	 * Heartbeat in epoch milliseconds, refreshed during the long downloads.
	 * downloadBinaryNotification sets it to 0 when it ends.
	 */
	private long alive = System.currentTimeMillis();

	/**
	 * The preference value gets a trailing "/" so file names can be appended directly, as
	 * downloadBinaryChunked does. A value with no "/" is taken as relative to external storage.
	 */
	public static String getDownloadPath(Context c) {
		String val = Prefs.getString(c, "folder",
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/download");
		if (!val.contains("/")) {
			val = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + val;
		}
		return val + "/";
	}
	
	/**
	 * Same resolution as getDownloadPath but without the trailing "/", for callers that need the
	 * directory itself.
	 */
	public static String getDownloadPathDirectory(Context c) {
		String val = Prefs.getString(c, "folder",
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/download");
		
		if (!val.contains("/")) {
			val = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + val;
		}
		return val;
	}

	/**
	 * Drops every reference the instance holds, including the activity and dialog. Any later
	 * transfer call that uses sBuffer or content would then fail, so call this only when the
	 * instance is done.
	 */
	public void clean() {
		sBuffer = null;
		pd = null;
		inputStream = null;
		content = null;
		activity = null;
	}

	/**
	 * Intentionally empty logging hook; downloadBinaryChunked calls it for trace messages, which
	 * are therefore discarded.
	 */
	private void dlog(Descarga d, String s) {
	}
	
	/**
	 * Copies inputStream into content in BUFFER_SIZE pieces until end of stream. The read happens
	 * before cancelled is tested, so after a cancel one more buffer is read and dropped. An
	 * IOException only sets failed; the caller decides what the partial content means.
	 */
	private final Runnable descargaNormal = new Runnable() {		
		@Override
		public void run() {
			try {
				while ((readBytes = inputStream.read(sBuffer)) != -1 && !cancelled) {
					content.write(sBuffer, 0, readBytes);
				}
			} catch (IOException e) {				
				failed = true;
			}
		}
	};
	
	/**
	 * Hands out the current dialog once, clearing hasNewDialog so a poller of isHasNewDialog does
	 * not pick it up again.
	 */
	public ProgressDialog getNewDialog() {
		setHasNewDialog(false);
		return pd;
	}
	
	public String getRedirection(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpContext localContext = new BasicHttpContext();
			
			HttpResponse resp = client.execute(httpget, localContext);
			if (resp.getStatusLine().getStatusCode() != HTTP_STATUS_OK) throw new IOException( resp.getStatusLine().toString() );
			
			HttpUriRequest currentReq = (HttpUriRequest)localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
			HttpHost currentHost = (HttpHost)localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			url = currentHost.toURI() + currentReq.getURI();
		} catch (Exception ex) {
			Log.e(TAG, "Error getRedirection: "+ex.getLocalizedMessage());
		}
		return url;
	}
	
	/**
	 * Returns the response body as a String in the platform charset, or "" on a non-200 status, a
	 * read failure, cancellation or any exception. The dialog argument is only stored for
	 * getNewDialog; silent and context are not used.
	 */
	public String getUrlContent(String url, ProgressDialog _pd, Context context,
			boolean silent) {
		pd = _pd;
		cancelled = false;
		failed = false;
		String s = "";
		if (Downloader.sUserAgentDesktop == null)
			return "";
		// Create client and set our specific user-agent string
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", Downloader.sUserAgentDesktop);
			try {
				HttpResponse response = client.execute(request);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() != HttpURLConnection.HTTP_OK)
					return "";
				
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				content = new ByteArrayOutputStream();
				readBytes = 0;	
				// Runs synchronously on the calling thread, not as a new thread; the Runnable only
				// packages the shared read loop.
				descargaNormal.run();
				s = (failed || cancelled)?"":new String(content.toByteArray());
			} catch (IOException e) {
				Log.e(TAG, "Error getUrlContent: " + e.getLocalizedMessage());
			}

		} catch (Exception e) {
			Log.e(TAG, "Error creating client");
		}
		
		return s;
	}

	public String download(String uri) {
		return download(uri, 0);
	}

	/**
	 * A timeout of 0 means HttpURLConnection waits without a limit. Only a 200 response yields
	 * text; any other status, an exception or cancellation gives "".
	 */
	public String download(String uri, int timeout) {
		URL url;
		String resultado = "";
		cancelled = false;
		try {
			url = new URL(uri);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setConnectTimeout(timeout);
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = httpConnection.getInputStream();
				resultado = convertStreamToString(in);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Error download: " + ex.getMessage());
			resultado = "";
		}
		if (cancelled) {
			resultado = "";
		}
		return resultado;
	}

	/**
	 * Streams the URL straight into destino with no status check, so an error page would be saved
	 * as the file. Every exception is swallowed, and on an exception the streams opened so far are
	 * not closed here. The activity only triggers cookie-manager setup; the request goes through
	 * URL.openStream and does not send those cookies.
	 */
	public void downloadBinarySilent(Activity activity, String uri,
			String destino) {
		InputStream in = null;
		if (activity != null) {
			CookieSyncManager.createInstance(activity);
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.setAcceptCookie(true);
		}
		cancelled = false;
		try {
			in = new BufferedInputStream(new URL(uri).openStream(), BUFFER_SIZE);
			FileOutputStream fos = new FileOutputStream(destino);
			BufferedOutputStream bout = new BufferedOutputStream(fos, BUFFER_SIZE);
			readBytes = 0;
			int count = 0;
			byte data[] = new byte[BUFFER_SIZE];
			// count starts at 0 so the loop runs at least once; it ends when read returns -1 or
			// when cancelled is seen before the next read.
			while (count >= 0) {
				if (cancelled)
					break;
				count = in.read(data, 0, BUFFER_SIZE);
				if (count != -1) {
					bout.write(data, 0, count);
				}
			}
			bout.close();
			fos.close();
			in.close();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Takes the file name from Content-Disposition: the text after the last "filename=", then
	 * after the last "/", with quotes and apostrophes removed and "+" turned to a space. For
	 * example, attachment; filename="a+b.zip" gives "a b.zip". Returns "" for a non-200 status, a
	 * missing header or an I/O error.
	 */
	public String getFileName(Uri url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url.toString());
		request.setHeader("User-Agent", Downloader.sUserAgentDesktop);
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpURLConnection.HTTP_OK)
				return "";
			Header h = response.getFirstHeader("Content-Disposition");
			if (h != null) {
				try {
					Log.i(TAG, "D: " + h.getValue());
					String[] tmp;
					tmp = h.getValue().split("filename=");
					tmp = tmp[tmp.length - 1].split("/");
					return tmp[tmp.length - 1].replace("\"", "")
							.replace("'", "").replace("+", " ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (IOException e) {

		}
		return "";
	}
	
	/**
	 * Parses an already-received response the same way as the instance version, but falls back to
	 * the URL's last path segment instead of "" on a non-200 status, a missing header or any
	 * error.
	 */
	public static String getFileName(HttpResponse response, Uri url) {
		try {
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpURLConnection.HTTP_OK)
				return url.getLastPathSegment();
			Header h = response.getFirstHeader("Content-Disposition");
			if (h != null) {
				try {
					String[] tmp;
					tmp = h.getValue().split("filename=");
					tmp = tmp[tmp.length - 1].split("/");
					return tmp[tmp.length - 1].replace("\"", "")
							.replace("'", "").replace("+", " ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return url.getLastPathSegment();
			
		} catch(Exception e) {
			Log.e(TAG, "Error: "+e.getLocalizedMessage());
			e.printStackTrace();
			return url.getLastPathSegment();
		}		
	}
	
	/**
	 * Requests bytes offset through offset+limit of the download, as a POST with the form
	 * parameters when it has any and as a GET otherwise. For example, offset 100 and limit 50 send
	 * "bytes=100-150". A 416 status sets the download's error-resume flag, which
	 * downloadBinaryChunked checks right after connecting. Any exception returns null.
	 */
	public static HttpResponse getChunkResponse(Descarga d, Context mContext, long offset, long limit) {
		HttpResponse response;
		try {
			// CookieSyncManager must be created before CookieManager.getInstance can be used on
			// older platform versions; this client does not attach those cookies to the request.
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			
			String url = d.getUrlBuena();
			HttpClient client = new DefaultHttpClient();
			if (d.hasParams()) {				
				HttpPost request = new HttpPost(url);
				long newOffset = offset+limit;
				request.setHeader("Range", "bytes=" + offset + "-"+newOffset);
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				if (d.hasParams()) {
					// Add your data
					List<NameValuePair> params = d.getParamsList();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							params.size());
					for (NameValuePair p : params) {
						nameValuePairs.add(new BasicNameValuePair(p.getName(), p
								.getValue()));
					}

					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				}
				setAuth(d, request);
				response = client.execute(request);
			} else {
				HttpGet request = new HttpGet(url);
				long newOffset = offset+limit;
				request.setHeader("Range", "bytes=" + offset + "-"+newOffset);
				
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				setAuth(d, request);
				response = client.execute(request);
			}
			switch(response.getStatusLine().getStatusCode()){
			case 416:
				d.setErrorResume(true);
				
			break;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
			response = null;
		}
		
		return response;
	}
	
	/**
	 * Sends the download's credentials as HTTP Basic authorization when it has a username.
	 */
	private static void setAuth(Descarga d, HttpUriRequest request) {
		if (d.getUsername().length() > 0) {
			request.setHeader("Authorization", "Basic " + BasicAuth.encode(d.getUsername(), d.getPassword()));
		}
	}

	/**
	 * Plain GET with default headers, used by getFileSize(String). Returns null instead of
	 * throwing when the request fails.
	 */
	public static HttpResponse getResponse(String url) {
		HttpResponse response;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			response = client.execute(request);
		} catch (Exception e) {
			Log.e(TAG,"Error getResponse: "+e.getLocalizedMessage());
			e.printStackTrace();
			response = null;
			Log.i(TAG, "/getResponse: null");
		}
		return response;
	}
	
	/**
	 * Opens the download from byte `downloaded` onward, after copying the WebView cookies for its
	 * URL into the client's cookie store. The result is used by getInputStream and by
	 * downloadBinaryNotification for resuming. Returns null on any failure.
	 */
	public static HttpResponse getResponse(Descarga d, Context mContext, long downloaded) {
		HttpResponse response;
		try {
			CookieSyncManager.createInstance(mContext);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			
			String url = d.getUrlBuena();
			// Square brackets are escaped because the request constructors parse the string as a
			// java.net.URI, which rejects them unescaped.
			url = url.replace("[", "%5B");
			url = url.replace("]", "%5D");
			
			DefaultHttpClient client = new DefaultHttpClient();
			CookieStore store = new BasicCookieStore();
			try {
				// The cookie header is split into name=value pairs; split with limit 2 keeps any
				// "=" inside a value. Each cookie is bound to the URL's host with path "/". If no
				// cookie exists, the resulting exception is caught and the store stays empty.
				String[] keyValueSets = CookieManager.getInstance().getCookie(
						d.getUrlBuena()).split(";");
				String domain = Uri.parse(url).getHost();
				for (String cookie : keyValueSets) {
					String[] keyValue = cookie.split("=", 2);
					String key = keyValue[0];

					String value = "";
					if (keyValue.length > 1)
						value = keyValue[1];
					BasicClientCookie ck = new BasicClientCookie(key, value);
					ck.setDomain(domain);
					ck.setPath("/");
					store.addCookie(ck);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			client.setCookieStore(store);
			if (d.hasParams()) {
				
				HttpPost request = new HttpPost(url);

				// The POST branch always sends a Range header, "bytes=0-" on a fresh start, while
				// the GET branch adds it only when resuming.
				request.setHeader("Range", "bytes=" + downloaded + "-");
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				if (d.hasParams()) {
					// Add your data
					List<NameValuePair> params = d.getParamsList();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							params.size());
					for (NameValuePair p : params) {
						nameValuePairs.add(new BasicNameValuePair(p.getName(), p
								.getValue()));
					}

					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				}
				Log.i(TAG, "Method: " + request.getMethod());
				setAuth(d, request);
				response = client.execute(request);
			} else {
				HttpGet request = new HttpGet(url);
				if (downloaded > 0) {
					request.setHeader("Range", "bytes=" + downloaded + "-");
				}
				request.setHeader("User-Agent", d.getUserAgent());
				if (d.getReferer() != null) {
					request.setHeader("Referer", d.getReferer());
				}
				Log.i(TAG, "Method: " + request.getMethod());
				setAuth(d, request);
				response = client.execute(request);
			}
		} catch (Exception e) {
			Log.e(TAG,"Error getResponse: "+e.getLocalizedMessage());
			e.printStackTrace();
			response = null;
			Log.i(TAG, "/getResponse: null");
		}
		
		return response;
	}
	/**
	 * Returns the body stream of getResponse, or null when the request failed, because the null
	 * response raises an exception that is caught here.
	 */
	public static InputStream getInputStream(Descarga d, Context mContext, long downloaded) {
		InputStream is;
		try {
			HttpEntity entity = getResponse(d, mContext, downloaded).getEntity();
			is = entity.getContent();
		} catch(Exception e) {
			Log.e(TAG, "Error getInputStream: "+e.getLocalizedMessage());
			e.printStackTrace();
			is = null;
		}
		return is;
	}
	
	/**
	 * Chunked counterpart of getInputStream; null when getChunkResponse failed.
	 */
	public static InputStream getChunkedInputStream(Descarga d, Context mContext, long offset, long limit) {
		InputStream is;
		try {
			HttpEntity entity = getChunkResponse(d, mContext, offset, limit).getEntity();
			is = entity.getContent();
		} catch(Exception e) {
			Log.e(TAG, "Error getInputStream: "+e.getLocalizedMessage());
			e.printStackTrace();
			is = null;
		}
		return is;
	}
	
	/**
	 * The client argument is ignored; this only widens downloaded from int to long and delegates.
	 */
	public static HttpResponse getResponse(AndroidHttpClient client, Descarga d, Context applicationContext,
			int downloaded) {
		return getResponse(d, applicationContext, downloaded);
	}
	
	/**
	 * Content-Length of the entity, which HttpEntity reports as a negative number when unknown.
	 * Any exception, including a null response, also gives -1.
	 */
	public static long getFileSize(HttpResponse response) {
		long size;
		try {
			HttpEntity entity = response.getEntity();
			size = entity.getContentLength();
		} catch(Exception e) {
			Log.e(TAG, "Error: "+e.getLocalizedMessage());
			e.printStackTrace();
			size = -1;
		}
		return size;
	}
	
	public static long getFileSize(String url) {
		return getFileSize(getResponse(url));
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so CRLF line ends become LF and the
	 * result ends with a newline. Cancellation stops between lines. The stream is always closed in
	 * the finally block.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				BUFFER_SIZE);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null && !cancelled) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public void setHasNewDialog(boolean hasNewDialog) {
		this.hasNewDialog = hasNewDialog;
	}

	public boolean isHasNewDialog() {
		return hasNewDialog;
	}

	/**
	 * Dismisses and forgets the dialog if one is held, and always clears the new-dialog flag.
	 */
	public void destroyNewDialog() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		hasNewDialog = false;
	}

	/**
	 * Only raises the flag; running loops notice it at their next check, and the next transfer
	 * call on this instance clears it.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Posts the form and returns the body, but reports failures as text: "Status: N" for a non-200
	 * response and "Error: message" for an exception, unlike sendPost, which returns "".
	 */
	public String sp(String url, List<NameValuePair> parametros,
			Context mContext) {
		cancelled = false;
		hasNewDialog = false;
		String s = "";
		if (Downloader.sUserAgentDesktop == null)
			return "";

		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);

		try {
			request.setEntity(new UrlEncodedFormEntity(parametros));
			request.setHeader("User-Agent", Downloader.sUserAgentDesktop);
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpURLConnection.HTTP_OK) {
				s = "Status: " + status.getStatusCode();
			} else {

				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				content = new ByteArrayOutputStream();
				readBytes = 0;

				descargaNormal.run();
				// ByteArrayOutputStream.toString decodes with the platform charset, the same as
				// new String(bytes) in the other methods.
				s = content.toString();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error SP: " + e.getLocalizedMessage() + " :: " + url
					+ " :: " + parametros);
			s = "Error: " + e.getLocalizedMessage();
		}
		return s;
	}

	/**
	 * Posts URL-encoded parameters and returns the body as text, or "" on a non-200 status, a read
	 * failure, cancellation or an exception. The activity argument is not used. The I, T and TF
	 * log lines give milliseconds spent waiting for the response, getting the entity stream and
	 * reading the body.
	 */
	public String sendPost(String url, List<NameValuePair> parametros,
			Activity _activity) {
		cancelled = false;
		failed = false;
		hasNewDialog = false;
		String s = "";
		if (Downloader.sUserAgentDesktop == null)
			return "";

		long time = System.currentTimeMillis();

		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);

		try {
			request.setEntity(new UrlEncodedFormEntity(parametros));
			request.setHeader("User-Agent", Downloader.sUserAgentDesktop);
			HttpResponse response = client.execute(request);

			Log.i(TAG, "I:" + (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();

			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpURLConnection.HTTP_OK) {
				s = "";
				Log.e(TAG, "Status: " + status.getStatusCode());
			} else {

				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				content = new ByteArrayOutputStream();

				Log.i(TAG, "T:" + (System.currentTimeMillis() - time));
				time = System.currentTimeMillis();
				readBytes = 0;

				descargaNormal.run();
				Log.i(TAG, "TF:" + (System.currentTimeMillis() - time));
				if (failed || cancelled) {
					s = "";
					Log.e(TAG, "F:[" + failed + "]C:[" + cancelled + "]");
				} else
					s = new String(content.toByteArray());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error sendPost: " + e.getLocalizedMessage());
			s = "";
		}
		return s;
	}

	/**
	 * Opens an HttpURLConnection set for both input and output, without connecting. Returns null
	 * if the URL is malformed or opening fails.
	 */
	public static HttpURLConnection createConnection(String urlStr) {
		Log.i(TAG, "Creating Connection to " + urlStr);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
		} catch (Exception e) {
			Log.e(TAG, "Error creating Connection: " + e.getLocalizedMessage());
		}
		return conn;
	}

	/**
	 * Runs one worker thread h of download d: it writes the thread's byte range into the shared
	 * file f and returns how many bytes this thread has downloaded. The caller with wait true
	 * sizes the file and marks the download as running; the other threads block until that is
	 * done. mContext must be the FasterDownloadsService, because progress updates cast it.
	 * Otherwise the cast throws and the download is marked as an error.
	 */
	public long downloadBinaryChunked(Context mContext, Descarga d,
			Descarga.Hilo h, RandomAccessFile f, long offset, long limit, long fileDownloaded, String TAG, boolean wait) {
		
		h.setState(Constants.STATE_IDLE);
		if (wait) {
			try {
				f.setLength(d.getSize());
			} catch(Exception e) {
				Log.e(TAG, "Error: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
			d.setEstado(Constants.STATE_DOWNLOADING);
			d.save(mContext);
		} else {
			// No se espera..., pero si hay que esperar se espera...
			while (d.getEstado() == Constants.STATE_CREATING_FILE) {
				try {
					DescargaContainer.updated(true);
					try {
						Thread.sleep(2000);
					} catch(Exception e) {
						Log.e(TAG, "WTF", e);
					}
					if (d.getEstado() == Constants.STATE_CREATING_FILE) d.reload(mContext);
				} catch(Exception e) {
					Log.e(TAG, "Error waiting while blocked: "+e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			
			d.notify(mContext, true);
		}
		
		long start, finish, downloaded, target;
		// start is the next file offset to write and target is the byte count this thread must
		// reach; both come from h so a resumed thread continues where it stopped.
		start = h.getStart();
		finish = h.getFinish();
		downloaded = h.getDownloaded();
		target = h.getTarget();

		InputStream in = null;
		int count = 0;
		cancelled = false;
		long timeUI = 0;
		long timeDB = 0;
		
		byte[] sBuffer = new byte[BUFFER_SIZE];
		long ultimoReadBytes = 0;
		int errorCount = 0;
		int maxErrorCount = 5;
		if (d.getUserAgent().equals("")) {
			d.setUserAgent(Downloader.sUserAgentDesktop);
			d.save(mContext);
		}		
		try {
			// A bare file name is placed in the download folder, and a destination ending in "/"
			// is treated as a folder and given a " tmp_<millis>" file name.
			if (!d.getDestino().contains("/")) {
				d.setDestino(getDownloadPath(mContext) + d.getDestino());
				dlog(d, "Destino: "+d.getDestino());
			}
			String destino = d.getDestino();
			if (destino.endsWith("/")) {
				dlog(d, "Carpeta? [" + destino + "]");
				d.setDestino(destino + " tmp_" + System.currentTimeMillis());
				dlog(d, "Ahora: " + d.getDestino());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			h.die();
			d.checkHilos(mContext);
			d.setEstado(Constants.STATE_DOWNLOAD_ERROR);
			d.notify(mContext, true);
			return downloaded;
		}
		
		try {
			h.setState(Constants.STATE_CONNECTING);
			d.setProgreso(mContext.getString(R.string.connecting));
			d.setWaiting(false);
			d.save(mContext);
			in = getChunkedInputStream(d, mContext, start, finish);
			
			// The server answered the range request with 416, so the download is reset to a single
			// chunk, its file is deleted and this thread ends, reporting 0 bytes.
			if (d.isErrorResume()) {
				Log.e(TAG, "ErrorResume: "+d.isErrorResume());
				d.setChunks(1);
				d.setEstado(Constants.STATE_STOPPED);
				d.setExtraData(mContext.getString(R.string.error_downloading_thread));
				d.save(mContext);
				try {
					d.getFile().delete();
				} catch(Exception e) {
					
				}
				h.die();
				d.checkHilos(mContext);
				d.setEstado(Constants.STATE_DOWNLOAD_ERROR);
				return 0;
			}
			
	        readBytes = 0;
	        
	        d.setProgreso(mContext.getString(R.string.starting_download));
			d.save(mContext);
			
			dlog(d, "Comenzando descarga de "+d.getFile());
			h.setState(Constants.STATE_DOWNLOADING);
			while (downloaded < target && !cancelled) {
				// The read size is capped at what the thread still needs so it never writes past
				// its range. For example, target 20000 with 15000 done gives max 5000, which is
				// below 8192.
				int max = (int) (target - downloaded);
				int sinConexionErr = 0;
				boolean continua = false;
				// Retry loop for one read. A read that throws counts twice, once in the catch and
				// once in the !continua block, so about six failures with 2-second sleeps and
				// reconnects end the loop. Setting the counter to 50 is how completion exits it.
				while (sinConexionErr <= 10 && !continua) {	
					try {
						if (sBuffer.length < max) {
							max = sBuffer.length;
						}
						count = in.read(sBuffer, 0, max);
						continua = count > -1;
						
						if (continua) {
							// Each read lands at start, which then moves by the bytes written, so
							// any reconnect below requests the range from the first byte not yet
							// written.
							// All threads of one download share this RandomAccessFile and its
							// single file pointer, so the seek and the write must stay together
							// under the lock; otherwise another thread could move the pointer
							// between them and bytes would land at its offset.
							synchronized (f) {
								f.seek(start);
								f.write(sBuffer, 0, count);
								start += count;
								downloaded += count;
								h.addDownloaded(count);
							}
						}
					} catch(Exception e) {
						Log.e(TAG, "Error descargando: "+e.getLocalizedMessage());
						if (in == null) {
							in = getChunkedInputStream(d, mContext, start, finish);
						}
						sinConexionErr++;
					}
					
					if (!continua) {
						sinConexionErr++;
						try {
							Thread.sleep(2000);
							in = getChunkedInputStream(d, mContext, start, finish);
						} catch(Exception e) {
							Log.e(TAG, "Error downloadBinaryNotification: "+e.getLocalizedMessage());
						}
					}
					
					if (downloaded >= target || count == -1) {			
						Log.i(TAG, "Completado!");
						continua = false;
						sinConexionErr = 50;
					}
				}
				
				// Speed and service updates are throttled to about every 800 ms; ultimoReadBytes
				// keeps the thread's total from the previous update for the speed calculation.
				if (System.currentTimeMillis() - timeUI >= 800 ) {					
					h.procesa(System.currentTimeMillis() - timeUI, ultimoReadBytes);
					ultimoReadBytes = h.getDownloaded();
					((FasterDownloadsService) mContext).update(d);
					timeUI = System.currentTimeMillis();
				}
				
			    // Persisting and notifying happen at most every 5 seconds; this is also where the
			    // heartbeat is refreshed.
			    if (System.currentTimeMillis() - timeDB >= 5000) {
			    	dlog(d, "DB: "+d);
			    	d.save(mContext);
					timeDB = System.currentTimeMillis();
					d.notify(mContext, false);
					setAlive();
					dlog(d, "DBC");
			    }
			    
			    try {
					// Stored cancel or stop requests on the Descarga are folded into the local
					// flag. Five failures reading them cancel this instance.
					cancelled = cancelled || d.isCancelled() || d.isStopped();
				} catch(Exception ex) {
					Log.e(TAG, "Error consultando descarga: "+ex.getLocalizedMessage());
					errorCount++;
					if(errorCount >= maxErrorCount) {
						cancel();
					}
				}
			    if (cancelled) {
			    	h.setState(Constants.STATE_STOPPED);			    	
			    	h.die();
			    }		    
			    
			    dlog(d, "LoopEnd["+d.getId()+","+count+"]");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error Download Binary Notification: "
					+ ex.getLocalizedMessage());
			d.setEstado(Constants.STATE_DOWNLOAD_ERROR);
			d.setProgreso(d.getId() + ": "
					+ mContext.getString(R.string.error_downloading) + " "
					+ ex.getLocalizedMessage() + " (" + ex.getCause() + ")");
			d.save(mContext);
			ex.printStackTrace();
		}
		dlog(d, "/DBC");
		h.setState(Constants.STATE_STOPPED);
		d.save(mContext);
		// Completion is judged on the whole download, not this thread. When nothing is left, the
		// thread list is cleared and the download is marked complete before this thread is
		// switched off.
		long falta = d.getSize() - d.getDownloaded();
		dlog(d, "Descarga: " + d.getUrlBuena() + " - Completada: "
				+ d.getEstado() + " != 1004 - Downloaded: "
				+ downloaded + "/" + finish + " | Falta: " + falta
				+ " de " + d.getSize());
		if (falta==0) {
			d.getHilos().clear();
			d.setComplete(1);
			d.save(mContext);
		}
		h.setOff();
		dlog(d, "Removed: "+h);
		dlog(d, "Threads: "+d.getHilosOn());
		d.checkHilos(mContext);
		return downloaded;
	}
	
	/**
	 * Downloads d as a single stream, appending to the partial file held by FileWrapper and
	 * resuming from its current length. Progress is pushed to the service s and saved as it goes.
	 * At the end the Descarga is marked complete, stopped or, if cancelled, deleted together with
	 * its file.
	 */
	public void downloadBinaryNotification(Context mContext, Descarga d,
			FasterDownloadsService s) {
		try {
			setAlive();
			int count = 0;
			byte[] data = new byte[BUFFER_SIZE];
			cancelled = false;
			long timeUI = 0;
			Stack<TimeSpeed> velocidades = new Stack<TimeSpeed>();
			d.notify(mContext, true);
			setAlive();
			if (d.getUserAgent().equals("")) {
				d.setUserAgent(Downloader.sUserAgentDesktop);
				d.save(mContext);
			}

			try {
				if (d.getDestino().contains("/")) {
					Log.i(TAG, "Destino: " + d.getDestino());
				} else {
					d.setDestino(getDownloadPath(mContext) + d.getDestino());
					Log.i(TAG, "Destino: " + d.getDestino());
				}
				String destino = d.getDestino();
				if (destino.endsWith("/")) {
					Log.i(TAG, "Carpeta? [" + destino + "]");
					d.setDestino(destino + " tmp_" + System.currentTimeMillis());
					Log.i(TAG, "Ahora: " + d.getDestino());
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				return;
			}

			long fSize = d.getSize();
			setAlive();
			FileWrapper wrapper;
			try {
				d.setProgreso(mContext.getString(R.string.connecting));
				d.setWaiting(false);
				d.save(mContext);
				s.update(d);
				wrapper = new FileWrapper(d);
				HttpResponse response = getResponse(d, mContext, wrapper.getFileSize());				
				// When the stored size is unknown, the response's Content-Length is used. With a
				// resume Range this is the length of the remaining part, not of the whole file.
				if (fSize <= 0) {
					fSize = getFileSize(response);
					Log.i(TAG, "ContentLength: " + fSize);
				}
				InputStream in = response.getEntity().getContent();
				// For URLs that do not contain any of the three listed host names, Content-Length
				// is taken again when the size is still unknown; it only replaces fSize when it is
				// positive.
				if (!d.getUrl().contains("megaupload") && fSize <= 0 && !d.getUrl().contains("filesonic") && !d.getUrl().contains("fileserve")) {
					long tmpfSize = getFileSize(response);
					Log.i(TAG, "FileSize: " + tmpfSize);
					if (tmpfSize > 0)
						fSize = tmpfSize;
				}
				setAlive();
				readBytes = 0;
				long ultimoReadBytes = 0;
				int errorCount = 0;
				int maxErrorCount = 5;

				// Hay ocasiones en las que no se conoce el tamaño
				d.setSize(fSize);
				d.setDownloaded(wrapper.getFileSize());

				d.setProgreso(mContext.getString(R.string.starting_download));
				d.save(mContext);

				while (count >= 0 && !cancelled && !d.isStopped()) {
					setAlive();
					if (in == null) {
						in = getInputStream(d, mContext,
								wrapper.getFileSize());
					}

					// Once the file grows past the expected size, that size is treated as wrong
					// and becomes -1 (unknown), so completion then depends on end of stream only.
					if (wrapper.getFileSize() > fSize) {
						fSize = -1;
						if (d.getSize() > 1) {
							d.setSize(fSize);
							d.save(mContext);
						}
					}
					int sinConexionErr = 0;
					boolean continua = false;

					// Up to about 31 attempts per read. A reconnect with a 2-second pause only
					// happens while the file is known to be short, so with an unknown size a
					// failing read is retried without reconnecting. Completion or end of stream
					// forces the counter to 50 to leave the loop.
					while (sinConexionErr <= 30 && !continua) {
						setAlive();
						try {

							count = in.read(data, 0, BUFFER_SIZE);
							continua = count > -1;

						} catch (Exception e) {
							Log.e(TAG,
									"Error descargando: "
											+ e.getLocalizedMessage());
							// A failed read reads nothing, so the last buffer is not written again.
							count = 0;
							if (in == null) {
								in = getInputStream(d, mContext,
										wrapper.getFileSize());
							}
							sinConexionErr++;
						}
						if (wrapper.getFileSize() < fSize && !continua) {
							sinConexionErr++;
							try {
								Thread.sleep(2000);
								in = getInputStream(d, mContext,
										wrapper.getFileSize());
							} catch (Exception ex) {
								Log.e(TAG,
										"Error downloadBinaryNotification: "
												+ ex.getLocalizedMessage());
							}
						}
						if (wrapper.getFileSize() >= fSize && fSize > 0
								|| count == -1) {
							Log.i(TAG, "Completado!");
							continua = false;
							sinConexionErr = 50;
						}
					}

					// After 31 failed attempts count is 0, so nothing is written and the outer
					// loop tries again.
					if (count != -1) {
						wrapper.write(data, count);
					}

					long rSize = wrapper.getFileSize();

					d.setDownloaded(rSize);

					try {
						cancelled = cancelled || d.isCancelled();
					} catch (Exception ex) {
						Log.e(TAG, "Error consultando descarga: "
								+ ex.getLocalizedMessage());
						errorCount++;
						if (errorCount >= maxErrorCount) {
							cancel();
						}
					}

					if (!cancelled && !d.isStopped()) {
						// UI and storage updates are throttled to every 500 ms and skipped once a
						// cancel or stop is seen.
						if (System.currentTimeMillis() - timeUI >= 500) {
							d.procesa(velocidades, rSize, fSize,
									System.currentTimeMillis() - timeUI,
									ultimoReadBytes);
							ultimoReadBytes = rSize;
							d.setEstado(Constants.STATE_DOWNLOADING);
							d.setDownloaded(rSize);
							timeUI = System.currentTimeMillis();
							d.save(mContext);
							DescargaContainer.update(mContext, d);
							s.update(d);
						}
					}
					d.setTime(timeUI);
				}
				Log.i(TAG, "/DBN");
				s.update(d);

				/*
				 * Acciones cuando acaba el hilo de descarga
				 */
				long rSize = wrapper.getFileSize();
				d.reload(mContext);
				d.setDownloaded(rSize);
				d.procesa(velocidades, rSize, fSize, timeUI, ultimoReadBytes);
				d.setExtraData("");
				d.setAverageSpeed("");
				setAlive();
				s.update(d);
				wrapper.finish();
				final InputStream fin = in;						
				
				// The input stream is closed on a separate thread so the close runs without
				// blocking the rest of this method.
				new Thread(new Runnable() {									
					@Override
					public void run() {						
						try {
							fin.close();
						} catch (Exception e) {
							Log.e(TAG, "Error cerrando InputStream: "+ e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}).start();
				setAlive();
				if (d.isCancelled()) {
					wrapper.delete();
					if (d != null && d.isCancelled()) {
						d.save(mContext);
						d.eliminaDescarga(mContext);
					}
				} else {
					if (fSize <= 0) {
						fSize = d.getDownloaded();
					} else {
						// With a known size, downloaded is set to a percentage here, for example
						// 50 of 200 bytes gives 25. The block below sets it again to bytes.
						d.setDownloaded((int) ((rSize * 100) / fSize));
					}
					d.save(mContext);
				}

			} catch (Exception ex) {
				Log.e(TAG, "Error Download Binary Notification: "
						+ ex.getLocalizedMessage());
				d.setEstado(Constants.STATE_DOWNLOAD_ERROR);
				d.setProgreso(d.getId() + ": "
						+ mContext.getString(R.string.error_downloading) + " "
						+ ex.getLocalizedMessage() + " (" + ex.getCause() + ")");
				d.save(mContext);
				ex.printStackTrace();
				return;
			}
			Log.i(TAG, "Fin de la descarga: " + d.getUrl());
			try {
				long rSize = wrapper.getFileSize();
				Log.i(TAG, "Descarga: " + d.getUrlBuena() + " - Completada: "
						+ d.getEstado() + " != 1004"
						+ " - Downloaded: " + rSize + "/" + fSize);
				
				// Complete only when the download was not stopped and the file reached the
				// expected size. With an unknown size of -1, any length counts as complete.
				// Otherwise the byte count and size are kept so the download can resume later.
				if (!d.isStopped() && rSize >= fSize) {
					d.setEstado(Constants.STATE_COMPLETE);
					d.setDownloaded(fSize);
					d.setProgreso(mContext.getString(R.string.download_complete));										
					d.setComplete(1);
					d.save(mContext);
				} else {
					d.setDownloaded(rSize);
					d.setSize(fSize);
					d.setProgreso(mContext.getString(R.string.esperando));
					d.setEstado(Constants.STATE_STOPPED);
					d.save(mContext);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG, "Critical error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		// Resetting to 0 instead of a current time lets a caller of getAlive tell a finished
		// download from a live heartbeat.
		alive = 0;

	}

	/**
	 * True when the active network reports itself connected; roaming does not change the result.
	 */
	public static boolean haveInternet(Context ctx) {

		boolean connected = false;

		ConnectivityManager connec = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connec.getActiveNetworkInfo();

		if (ni != null && ni.isConnected()) {

			connected = true;

			if (ni.isRoaming()) {
				// roaming..
			}

		}

		return connected;

	}
	
	public long getAlive() {
		return alive;
	}

	public void setAlive() {
		alive = System.currentTimeMillis();
	}

}
