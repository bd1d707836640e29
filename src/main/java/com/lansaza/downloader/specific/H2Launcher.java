/*
 * Opens the URL carried by the launching intent in a web view and waits for the page to start a
 * download. Before the page loads, a cookie saved by an earlier download is set on that URL. Page
 * callbacks drive the status message and the progress bar, and each page start records the two
 * most recent URLs in lastUrl and antUrl. When a download starts, the listener works out a target
 * file name, saves the page cookie, chooses the referring page, and passes everything to
 * addNewDownload, which schedules a broadcast to AddDownloadReceiver, opens Main and closes this
 * activity.
 */
package com.lansaza.downloader.specific;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lansaza.downloader.AddDownloadReceiver;
import com.lansaza.downloader.Constants;
import com.lansaza.downloader.Main;
import com.lansaza.downloader.Prefs;
import com.lansaza.downloader.R;
import com.lansaza.downloader.objects.MyWebView;
import com.lansaza.downloader.utils.Util;

public class H2Launcher extends Multipurpose {
	public static final String TAG = "H2Launcher";
	private static final String COOKIE = "h2cookie";
	/**
	 * Two-step history of started pages, updated on every page start; both begin empty, so a
	 * download caught before any page start gets an empty origin.
	 */
	private String lastUrl = "";
	private String antUrl = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);        
        Intent intent = getIntent();
    	// The intent's data URI is the page that is opened and watched.
    	Uri iniciador=intent.getData();
    	getDownloadUrl(iniciador.toString());
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	private void getDownloadUrl(String url) 
	{
		CookieSyncManager.createInstance(this);
	    final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
    			
		final MyWebView webView = getWebView();
		webView.setMapTrackballToArrowKeys(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLightTouchEnabled(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.clearCache(true);
		// The starting URL is kept as the view's tag.
		webView.setTag(url);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			}
			@Override
			public void onPageFinished(WebView view, String url) {
				setMessage(R.string.esperando);
				progressVisible(false);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setMessage(R.string.descargando);
				progressVisible(true);
				// The old value moves back before the new one is written: after pages A then B,
				// antUrl is A and lastUrl is B.
				antUrl=lastUrl;
				lastUrl=url;
				super.onPageStarted(view, url, favicon);
			}
			
		});

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				setWebProgress(progress);				
			}
		});
	    // The cookie restored here was stored by the download listener during an earlier launch,
	    // so it is set before loadUrl for the first request to carry it.
	    String cookie=getCookie();
	    if (cookie.length()>0)
	    {
		    cookieManager.setCookie(url, cookie);
	    }
		webView.loadUrl(url);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String laUrl, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				setMessage(R.string.starting_download);
				// Once a download is caught, the page is hidden and only the status message stays
				// visible.
				webView.setVisibility(View.GONE);
				
				Uri url=Uri.parse(laUrl);
				String destino=Util.fileName(url);
				// Square brackets are stripped from the URL-derived name, which is then handed to
				// sacaFileName together with contentDisposition; its result becomes the target.
				destino=destino.replace("[", "").replace("]", "");
				destino=sacaFileName(contentDisposition, destino);
				// This must come before addNewDownload, which reads the cookie back through
				// getCookie and sends it with the download.
				Prefs.put(H2Launcher.this, COOKIE, cookieManager.getCookie(laUrl));
				// A download started from the page just loaded is referred by the page before it
				if (laUrl.equals(lastUrl))
				{
					lastUrl=antUrl;						
				}
				addNewDownload(laUrl, destino, userAgent, contentLength, lastUrl);
			}
		});		
		setMessage(R.string.opening_url);
	}

		
	private String getCookie() 
	{
	    // Returns an empty string when nothing has been stored, which makes the length check
	    // before loading skip setCookie.
	    return Prefs.getString(getBaseContext(), COOKIE, "");
	}
	/**
	 * Shown while a page loads and hidden when it finishes.
	 */
	private void progressVisible(boolean v) {
		if (v) findViewById(R.id.progressBarWebView).setVisibility(View.VISIBLE);
		else findViewById(R.id.progressBarWebView).setVisibility(View.GONE);		
	}
	
	private void setWebProgress(int progress) 
	{
		ProgressBar bar=findViewById(R.id.progressBarWebView);
		bar.setProgress(progress);
	}
	
	/**
	 * Packs the download details into a broadcast intent, schedules it, switches to Main and
	 * finishes this activity.
	 */
	private void addNewDownload(String url, String destino, String userAgent, long contentLength, String origin) {
		try{
			AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, AddDownloadReceiver.class);
			intent.putExtra(Constants.ACTION, Constants.ADD_SINGLE_DOWNLOAD);
			intent.putExtra(Constants.PARAM_URL, url);
			intent.putExtra(Constants.PARAM_TARGET, destino);
			intent.putExtra(Constants.PARAM_COOKIE, getCookie());
			intent.putExtra(Constants.PARAM_USER_AGENT, userAgent);
			intent.putExtra(Constants.PARAM_CONTENT_LENGTH, contentLength);
			intent.putExtra(Constants.PARAM_ORIGIN, origin);
			// PendingIntents whose intents differ only in extras count as the same, so a
			// timestamped action keeps each scheduled download separate.
			intent.setAction("actionstring"+System.currentTimeMillis());
			// The receiver gets the download shortly after this activity has closed
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+500, pi);
			startActivity(new Intent(this,Main.class));
			finish();
		}catch (Exception ex) {
			Log.e(TAG,"Error adding download: "+ex.getLocalizedMessage());
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
	}

}
