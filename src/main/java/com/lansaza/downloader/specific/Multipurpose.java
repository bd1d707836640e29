/*
 * Runs an in-app browser around a WebView that turns pages into download jobs. config reads the
 * launching intent, loads the start URL through getDownloadUrl, and wires the address bar,
 * back/forward buttons and long-press menu. When the WebView starts a download, or a page begins
 * loading with a .mp4 URL or with force_add set, addNewDownload builds a Descarga and hands it to
 * Main on the UI thread. After each page finishes, OilCanClient injects the active scripts from
 * ScriptDatabase, wrapped by prepareScript so that their intentHelper calls carry magickey.
 * IntentHelper.startActivityForResult blocks on resultWait until onActivityResult stores the
 * result and releases it.
 */
package com.lansaza.downloader.specific;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaza.downloader.Constants;
import com.lansaza.downloader.Downloader;
import com.lansaza.downloader.FDActivity;
import com.lansaza.downloader.Main;
import com.lansaza.downloader.MultiDownload;
import com.lansaza.downloader.R;
import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.objects.MyWebView;
import com.lansaza.downloader.utils.ScriptDatabase;
import com.lansaza.downloader.utils.Util;
import com.lansaza.downloader.utils.jdownloader.JDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.security.SecureRandom;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Multipurpose extends FDActivity {

	public static final String TAG = "Multipurpose";
	public static final String LAST_VIEWED = "lastviewed";
	private static final int MENU_CLOSE = 0;
	private static final int MENU_DOWNLOAD_ALL = 1;
	private static final int MENU_DISGUISE = 2;

	public static final String USERSCRIPT_EXTENSION = ".user.js";

	// Markers for intent calls in user scripts; prepareScript inserts the
	// magic key right after them.
	public static final String MATCH = "intentHelper.startActivity(";
	public static final String MATCH_RESULT = "intentHelper.startActivityForResult(";

	/**
	 * Extra key. When it is present in the launching intent, config sets force_add, so every page
	 * start is queued as a download.
	 */
	public static final String PARAM_FORCE_ADD = "force_add";

	/**
	 * First URL loaded by getDownloadUrl. It is sent as the referer of each download and as the
	 * origin of link-grabber batches.
	 */
	public String urlOriginal;

	String lastUrl = "";
	String antUrl = "";

	/**
	 * Cookie string for the page being loaded. It is refreshed on each page start and download
	 * start, and passed into Descarga and the link-grabber intent.
	 */
	String cookie = "";
	private int visibility_back = View.GONE;
	private int visibility_forward = View.GONE;

	/**
	 * Only the presence of the autoClose key counts, not its value. When set, downloads are queued
	 * without a dialog, and the activity finishes instead of opening Main.
	 */
	protected boolean autoClose = false;
	/**
	 * Key-only flag. When set, the dialog flag on each new Descarga is cleared.
	 */
	private boolean noPrompt = false;

	/**
	 * URLs already queued by this activity. A repeat URL is logged and ignored.
	 */
	private final ArrayList<String> downloaded = new ArrayList<>();

	/**
	 * Optional name from the "filename" extra. It overrides the derived file name of every
	 * download.
	 */
	private String filename;
	private boolean force_add = false;

	/**
	 * User agent currently applied to the WebView. It is copied into each Descarga so the download
	 * uses the same identity as the page.
	 */
	private String mUAString;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retorno;

		// Goes back in WebView history only on the first press (not on key repeats) and only when
		// history exists. Otherwise the default handling runs, which may close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& getWebView().canGoBack()) {
			getWebView().goBack();
			calcBackForward();
			retorno = true;
		} else {
			retorno = super.onKeyDown(keyCode, event);
		}

		return retorno;
	}

	/**
	 * Reuses the running activity. The URL comes from the intent data, or failing that from the
	 * EXTRA_TEXT string, and is loaded via goTo. autoClose and noPrompt are re-read, but filename
	 * and force_add keep their earlier values.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Uri i = intent.getData();
		if (null == i) {
			try {
				// A missing extras bundle throws here; the error is logged and i stays null, so
				// nothing is loaded.
				i = Uri
						.parse(intent.getExtras().getString(
								Intent.EXTRA_TEXT));
			} catch (Exception ee) {
				Log.e(TAG, "Error: "+ee.getLocalizedMessage());
			}
		}

		if (null != i) {
			goTo(i.toString());
		}

		Bundle extras = intent.getExtras();
		if (extras != null) {
			autoClose = extras.containsKey("autoClose");
			noPrompt = extras.containsKey("noPrompt");
		}

	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item ID added here maps to a branch in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_DISGUISE, Menu.NONE,
				R.string.select_user_agent)
				.setIcon(R.drawable.ic_action_disguise)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		
		
		menu.add(Menu.NONE, MENU_DOWNLOAD_ALL, Menu.NONE,
				R.string.download_all_links)
				.setIcon(R.drawable.ic_download_everything)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.close)
				.setIcon(R.drawable.ic_action_cancel)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLOSE:

			finish();
			break;
		case MENU_DOWNLOAD_ALL:

			download_all_links();
			break;
		case MENU_DISGUISE:
			change_user_agent();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Run an injected Javascript to grab all links' URL on sight and hand them
	 * to the LinkGrabber
	 */
	private void download_all_links() {
		// Two loads run in order. The first pushes every document.links href into
		// LinkGrabber.links; the second sends the batch to MultiDownload and empties the list.
		getWebView()
				.loadUrl(
						"javascript:var allLinks=document.links; for(var i=0; i<allLinks.length; i++){linkGrabber.addLink(allLinks[i].href);}");
		getWebView().loadUrl("javascript:linkGrabber.execute();");

	}

	@Override
	protected View getRoot() {
		return findViewById(R.id.container);
	}

	@SuppressLint("CutPasteId")
	protected void config() {

		Intent intent = getIntent();
		Uri i;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			autoClose = extras.containsKey("autoClose");
			noPrompt = extras.containsKey("noPrompt");
			filename = extras.getString("filename");
			force_add = extras.containsKey(PARAM_FORCE_ADD);
		}

		i = intent.getData();
		if (null == i) {

			try {
				i = Uri
						.parse(intent.getExtras().getString(
								Intent.EXTRA_TEXT));
			} catch (Exception ee) {
				Log.e(TAG, "Error: "+ee.getLocalizedMessage());
			}

		}

		setContentView(R.layout.webview);
		mUAString = getWebView().getSettings().getUserAgentString();
		
		scriptdb = new ScriptDatabase(this);
		scriptdb.onUpgrade(scriptdb.getWritableDatabase(), -10, 10);
		
		// With no URL from the intent, the browser starts at the Google home page.
		if (null == i) {
			final String url = "http://www.google.com";
			getDownloadUrl(url);
		} else {
			try {
				getDownloadUrl(i.toString());
			} catch (Exception ee) {
				Log.e(TAG, "Error: "+ee.getLocalizedMessage());
				ee.printStackTrace();
			}
		}

		final EditText url = findViewById(R.id.url);

		final Button go = findViewById(R.id.go);

		final Button back = findViewById(R.id.back);
		final Button forward = findViewById(R.id.forward);

		url.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				url.selectAll();
			}
		});

		getWebView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "Click webview");
				escondeTeclado(url);
			}
		});

		final WebView webview = getWebView();
		webview.requestFocus(View.FOCUS_DOWN);
		// A touch down or up gives the WebView focus so page inputs can receive typing. Returning
		// false lets the WebView still handle the touch itself.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Exposed to pages as window.linkGrabber for the script that download_all_links injects.
		webview.addJavascriptInterface(new LinkGrabber(), "linkGrabber");
		
		// Any editor action, including Enter, navigates to the typed text. Returning true consumes
		// the action.
		url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				goTo(v.getText().toString());
				return true;
			}

		});

		go.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goTo(url.getText().toString());
			}
		});

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getWebView().goBack();
				calcBackForward();
			}
		});

		forward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getWebView().goForward();
				calcBackForward();
			}
		});

		// Handles the WebView's long-press menu. The target link is read from the hit-test result
		// at the moment of the click.
		getWebView().setMenuItemClickListener(new OnMenuItemClickListener() {

			public boolean onMenuItemClick(final MenuItem item) {

				final WebView.HitTestResult result = getWebView()
						.getHitTestResult();
				final String url = result.getExtra();

				switch (item.getItemId()) {

				// Item 0 runs addNewDownload with a file-size lookup on a worker thread while a
				// progress dialog shows. The dialog is then dismissed back on the UI thread.
				case 0:

					final ProgressDialog pd = new ProgressDialog(
							Multipurpose.this);
					pd.setTitle(R.string.espere);
					pd.setMessage(getString(R.string.connecting));
					pd.show();

					new Thread(new Runnable() {
						public void run() {
							addNewDownload(url, true);
							runOnUiThread(new Runnable() {
								public void run() {
									if (pd != null) {
										pd.dismiss();
									}
								}
							});
						}
					}).start();

					break;
				case 1:
					JDownloader.jd(Multipurpose.this, url);

					break;
				}

				return true;
			}
		});
	}

	/*
	 * Changes the user agent to something else to disguise the app.
	 */
	private void change_user_agent() {

		// Indexes 0, 1 and 2 of R.array.useragents map to the Android, iPhone and desktop agents
		// from Downloader, so the array's order must match these branches.
		AlertDialog alert = new AlertDialog.Builder(Multipurpose.this)
				.setTitle(R.string.select_user_agent)
				.setItems(R.array.useragents,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {

									Multipurpose.this
											.set_user_agent(Downloader.sUserAgentAndroid);
								} else if (which == 1) {

									Multipurpose.this
											.set_user_agent(Downloader.sUserAgentiPhone);
								} else if (which == 2) {
									Multipurpose.this
											.set_user_agent(Downloader.sUserAgentDesktop);
								}
							}
						}).create();

		alert.show();
	}

	@SuppressWarnings("deprecation")
	private void escondeTeclado(View myEditText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
		myEditText.clearFocus();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All view wiring and the first page load happen in config.
		config();
	}

	/**
	 * Also stores the agent in mUAString so later downloads use it, then reloads so the current
	 * page is fetched with the new agent.
	 */
	private void set_user_agent(String useragent) {
		getWebView().getSettings().setUserAgentString(useragent);
		mUAString = useragent;
	getWebView().reload();
	}

	/**
	 * Visibility is always recomputed, but it is applied to the buttons only while the URL bar is
	 * visible.
	 */
	private void calcBackForward() {

		if (getWebView().canGoBack()) {
			visibility_back = View.VISIBLE;
		} else {
			visibility_back = View.GONE;
		}

		if (getWebView().canGoForward()) {
			visibility_forward = View.VISIBLE;
		} else {
			visibility_forward = View.GONE;
		}

		if (findViewById(R.id.url).getVisibility() == View.VISIBLE) {
			findViewById(R.id.back).setVisibility(visibility_back);
			findViewById(R.id.forward).setVisibility(visibility_forward);
		}

	}

	/**
	 * Looked up on every call, so it returns null before setContentView has run.
	 */
	protected MyWebView getWebView() {
		return findViewById(R.id.webview);
	}

	private TextView getMessage() {
		return findViewById(R.id.tvEstado);
	}

	void setMessage(int s) {
		getMessage().setText(s);
	}

	private void goTo(String url) {

		if (!url.contains("://")) {
			url = googlify(url);
		}

		Log.i(TAG, "GoTo: " + url);
		getWebView().loadUrl(url);

	}

	/**
	 * Return the Google search url for the given text.
	 */
	private String googlify(final String url) {
		return "http://www.google.com/m?q=" + Uri.encode(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void getDownloadUrl(final String i) {
		urlOriginal = i;

		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		final WebView webView = getWebView();

		webView.setMapTrackballToArrowKeys(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLightTouchEnabled(true);
		// The desktop agent is the starting default. mUAString is re-read so it matches, replacing
		// the value config stored earlier.
		webView.getSettings().setUserAgentString(Downloader.sUserAgentDesktop);
		mUAString = webView.getSettings().getUserAgentString();
		webView.requestFocus(View.FOCUS_DOWN);
		// Passing true also clears disk-cached files, so each setup fetches pages fresh.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new OilCanClient());
		webView.setWebChromeClient(new OilCanChrome());
		// Called when the WebView reaches content it will not render. The name comes from the URL
		// path with [ ] * removed; a usable Content-Disposition name replaces it; the filename
		// extra overrides both.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String laUrl, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {

				setMessage(R.string.starting_download);

				// Cookie for the exact download URL, so the download reuses the browser session.
				cookie = cookieManager.getCookie(laUrl);
				

				Uri uri = Uri.parse(laUrl);

				String fileName = Util.fileName(uri)
						.replace("[", "").replace("]", "").replace("*", "");

				fileName = sacaFileName(contentDisposition, fileName);

				if (laUrl.equals(lastUrl)) {
					lastUrl = antUrl;
				}
				String destino = fileName;

				if (filename != null) {
					destino = filename;
				}

				// i, the first URL this browser loaded, is passed as the origin used for the
				// referer.
				addNewDownload(laUrl, destino, contentLength, i);
			}
		});
		// Scripts reach this bridge as window.intentHelper. prepareScript adds magickey to their
		// calls, and without it startActivity refuses them.
		webView.addJavascriptInterface(new IntentHelper(), "intentHelper");

		// Popups are allowed so that OilCanChrome.onCreateWindow can catch them and load their
		// URLs in this WebView.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.loadUrl(i);
		webView.requestFocus(View.FOCUS_DOWN);
		setMessage(R.string.opening_url);

	}

	
	/**
	 * Extracts a file name from a Content-Disposition value, or returns fn unchanged when datos is
	 * null or yields nothing usable.
	 */
	String sacaFileName(String datos, String fn) {
		try {

			if (datos != null) {

				// Prefixes, quotes, apostrophes, "UTF-8" and newlines are stripped in turn. For
				// example, attachment; filename*=UTF-8''a.zip becomes UTF-8''a.zip, then
				// UTF-8a.zip, then a.zip.
				String tmp = datos.replace("attachment; filename=", "");

				tmp = tmp.replace("attachment; filename*=", "");

				tmp = tmp.replace("\"", "");

				tmp = tmp.replace("'", "");
				tmp = tmp.replace("UTF-8", "");
				tmp = tmp.replace("\n", "");
				tmp = tmp.trim();

				// A bare "attachment", or a result of 3 characters or fewer, keeps the name taken
				// from the URL. So "a.b" is rejected and "a.zip" is accepted.
				if (!tmp.equals("attachment") && tmp.length() > 3) {
					fn = tmp;
				}

			}

		} catch (Exception ex) {
			Log.e(TAG, "Error: "+ex.getLocalizedMessage());
		}

		
		return fn;

	}

	/**
	 * Shows or hides the progress bar together with its container layout.
	 */
	private void progressVisible(boolean vis) {
		if (vis) {
			findViewById(R.id.progressBarWebView).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressBarWebView).setVisibility(View.GONE);
			findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		}

	}

	/**
	 * The bar hides once progress reaches 100.
	 */
	private void setWebProgress(int p) {
		final ProgressBar progressBar = findViewById(R.id.progressBarWebView);

		progressBar.setProgress(p);
		progressVisible(p < 100);
	}

	/**
	 * Queues a link that did not come through the download listener (long-press menu, .mp4 page
	 * start, force_add). The size is -1 unless getFileSize asks Downloader to look it up.
	 */
	void addNewDownload(String url, boolean getFileSize) {

		AndroidHttpClient myClient = AndroidHttpClient
				.newInstance(Downloader.sUserAgentDesktop);
		try {

			Uri uri = Uri.parse(url);

			String fileName = Util.fileName(uri)
					.replace("[", "").replace("]", "").replace("*", "");

			fileName = sacaFileName(null, fileName);

			if (filename != null) {
				fileName = filename;
			}
			if (url.equals(lastUrl)) {
				lastUrl = antUrl;
			}
			long fileSize = -1;
			if (getFileSize) {
				fileSize = Downloader.getFileSize(url);
			}
			// urlOriginal is passed as the origin, so the download's referer is the first page
			// this browser loaded.
			addNewDownload(url, fileName, fileSize, urlOriginal);

		} catch (final Exception ex) {
			Log.e(TAG, "Error: "+ex.getLocalizedMessage());
			ex.printStackTrace();

			runOnUiThread(new Runnable() {

				public void run() {

					Toast.makeText(Multipurpose.this,
							"Error: " + ex.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();

				}
			});

		}

		if (myClient != null) {
			myClient.close();
		}
	}

	long lastdownload = 0;

	/**
	 * Runs on the UI thread. A call within 1000 ms of the last accepted one is treated as a loop
	 * and finishes the activity. For example, calls at t=5000 and t=5800 differ by 800, which is
	 * at most 1000, so the second closes it. lastdownload changes only when a call passes this
	 * check.
	 */
	void addNewDownload(final String url, final String destino,
			final long contentLength, final String origin) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (System.currentTimeMillis() - lastdownload <= 1000) {
					Log.i(TAG, "Loop broken");
					finish();
				} else {
					lastdownload = System.currentTimeMillis();

					try {

						// Compruebo si ya se esta descargando.
						if (downloaded.contains(url)) {
							Log.i(TAG, "Dupe: " + url);

						} else {
							Log.i(TAG, "New: " + url);

							downloaded.add(url);

							// Constructor arguments are positional. Only url, destino,
							// contentLength, mUAString and cookie vary here.
							Descarga d = new Descarga(
									0,
									url,
									destino,
									0,
									"",
									contentLength,
									0,
									0,
									mUAString,
									cookie,
									null,
									null,
									-1);
							// The dialog shows unless noPrompt is set or calcInstant matches the
							// URL. autoClose, just below, turns it off regardless.
							d.setShow_dialog(!noPrompt && !calcInstant(url));

							if (origin != null) {
								d.setReferer(origin);
							}

							if (autoClose) {
								d.setShow_dialog(false);
								d.setIsConfig(1);
							}

							String params = null;

							d.setParams(params);

							Intent intent = new Intent(Multipurpose.this,
									Main.class);
							intent.putExtra(Constants.PARAM_DESCARGA, d);

							// Stops the load that produced the download. With history, the WebView
							// steps back, then either finishes (autoClose) or opens Main. Without
							// history, Main opens unless autoClose is set, and the activity
							// finishes either way.
							getWebView().stopLoading();
							if (getWebView().canGoBack()) {
								getWebView().goBack();

								if (autoClose) {
									finish();
								} else {

									startActivity(intent);
								}

							} else {
								if (!autoClose) {
									startActivity(intent);
								}

								finish();
							}

						}

					} catch (Exception ex) {

						Log.e(TAG,
								"Error adding download: "
										+ ex.getLocalizedMessage());
					}

				}
			}
		});
	}

	/**
	 * True when the URL contains this fixed host substring. Such downloads skip the confirmation
	 * dialog.
	 */
	private boolean calcInstant(final String e) {
		return e.contains("filesonic");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(LAST_VIEWED, getWebView().getUrl());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes the script database opened in config.
		scriptdb.close();
	}

	/**
	 * Keeps the address bar and cookie in step with navigation, queues some URLs as downloads as
	 * soon as they start, and injects user scripts when a page finishes.
	 */
	final class OilCanClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			Log.i(TAG, "PageStarted: " + url);
			cookie = CookieManager.getInstance().getCookie(url);

			// about:blank is never written into the address bar.
			if (!"about:blank".equals(url)) {
				((EditText) findViewById(R.id.url)).setText(url);

				escondeTeclado(findViewById(R.id.url));

			}
			calcBackForward();
			
			
			getWebView().requestFocus();

			
			// A URL ending in .mp4 is queued directly, without waiting for the download listener.
			// With force_add, every page start is queued, each with a size lookup.
			if (url.endsWith(".mp4") ) {
				addNewDownload(url,true);
				
			} else if ( force_add) {
			addNewDownload(url,true);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {

			progressVisible(false);
			setMessage(R.string.buscandoEnlace);
			Log.i(TAG, "PageFinished: " + url);
			setTitle(view.getTitle());

			// Without the database no scripts can be looked up, so the method stops after the UI
			// updates.
			if (scriptdb == null) {
				Log.e(TAG, "ScriptDatabase wasn't ready for finished page");
				return;
			}

			// Each script active for this URL is wrapped by prepareScript and run as a javascript:
			// URL, in list order.
			List<String> jss = scriptdb.getActive(url);
			Log.d(TAG,
					String.format("Found %d active scripts on url=%s",
							jss.size(), url));
			if (jss.size() == 0) {
				return;
			}

			for (String js : jss) {
				js = prepareScript(js);
				getWebView().loadUrl(js);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself rather than passing it to
			// other apps.
			return false;
		}
	}

	final class OilCanChrome extends WebChromeClient {

		/**
		 * Shows the page's alert as a native dialog and confirms it at once, so page scripts
		 * resume without waiting for the user.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(Multipurpose.this).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).create()
					.show();

			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			setWebProgress(newProgress);

		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			Log.i(TAG, "CreateWindow: " + view + ", " + dialog + ", "
					+ userGesture + ", " + resultMsg.toString());
			Log.i(TAG, view.getUrl());
			// The new window's page opens in this browser's WebView.
			WebView popup = new WebView(Multipurpose.this);
			popup.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
					getWebView().loadUrl(url);
					return true;
				}
			});
			((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
			resultMsg.sendToTarget();
			return true;
		}

	}

	/**
	 * JavaScript bridge for injected scripts. Submit and Finished collect links and show them as a
	 * chooser. The startActivity methods turn JSON into Intents once the caller's key equals
	 * magickey.
	 */
	final class IntentHelper {
		/**
		 * Parallel lists: name n labels the URL at index n of elemValues. Nothing here clears
		 * them, so entries accumulate across Finished calls.
		 */
		ArrayList<String> elemNames = new ArrayList<>();
		ArrayList<String> elemValues = new ArrayList<>();

		@JavascriptInterface
		private String[] AL2A(ArrayList<String> al) {
			String[] r = new String[al.size()];
			for (int i = 0; i < al.size(); i++) {
				r[i] = al.get(i);
			}
			return r;
		}

		@JavascriptInterface
		public void Log(String s) {
			Log.i(TAG, s);
		}

		@JavascriptInterface
		public void Submit(String elem) {
			try {
				String[] v = elem.split("---");

				elemValues.add(v[0]);
				elemNames.add(v[1]);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void Finished(final String title) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(Multipurpose.this)
							.setTitle(title)
							.setItems(AL2A(elemNames),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {

											getWebView().loadUrl(elemValues.get(which));
										}
									}).create().show();
				}
			});
		}

		/**
		 * Get a constant from a string, such as `EXTRA_SUBJECT`, `ACTION_VIEW`
		 * etc, from android.content.Intent specifically
		 */
		private String getConstant(String key) {
			try {

				// Reads a public static field of Intent by name. An unknown name throws, and the
				// key is returned unchanged; for example, "foo" stays "foo".
				key = (String) Intent.class.getField(key).get(null);
			} catch (Exception e) {
			}

			return key;
		}

		/**
		 * Keys action, category (an array), type, data and class set those parts of the Intent.
		 * Any other key becomes an extra whose name goes through getConstant. A category that is
		 * not an array, or any other exception, makes the whole result null.
		 */
		private Intent parse(final String jsonraw) {
			Intent intent = new Intent();
			Log.d(TAG, String.format("parse(jsonraw=%s)", jsonraw));
			try {
				JSONObject json = new JSONObject(jsonraw);
				for (Iterator<String> key = json.keys(); key.hasNext();) {

					final String k = key.next();

					if ("action".equals(k)) {
						intent.setAction(getConstant(json.optString(k)));
					} else if ("category".equals(k)) {

						JSONArray categ = json.optJSONArray(k);
						for (int x = 0; x < categ.length(); x++) {
							intent.addCategory(getConstant(categ.optString(x)));
						}

					} else if ("type".equals(k)) {
						intent.setType(json.optString(k));
					} else if ("data".equals(k)) {
						intent.setData(Uri.parse(json.optString(k)));
					} else if ("class".equals(k)) {
						intent.setClassName(Multipurpose.this,
								json.optString(k));
					} else {
						Object value = json.get(k);
						if (value instanceof Integer) {
							intent.putExtra(getConstant(k),
									json.optInt(k));
						} else if (value instanceof Double) {
							// Whole numbers become int extras, doubles are narrowed to float, and
							// everything else is stored as a string.
							intent.putExtra(getConstant(k),
									(float) json.optDouble(k));
						} else {
							intent.putExtra(getConstant(k),
									json.optString(k));
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Problem while parsing JSON into Intent", e);
				intent = null;
			}
			return intent;
		}

		@JavascriptInterface
		public void startActivity(String trykey, String json) {
			if (magickey != Long.parseLong(trykey)) {
				Log.e(TAG,
						"Magic key from caller doesn't match, so we might have a malicious caller.");
				return;
			}
			Intent i = parse(json);
			if (i != null) {
				try {
					Multipurpose.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG,
							"Couldn't find activity to handle the requested intent",
							e);
				}
			}
		}

		@JavascriptInterface
		public String startActivityForResult(String trykey, String json) {
			if (magickey != Long.parseLong(trykey)) {
				Log.e(TAG,
						"Magic key from caller doesn't match, so we might have a malicous caller.");
				return null;
			}
			Intent i = parse(json);
			String resultraw = null;
			if (i != null) {
				// Set to 0 (RESULT_CANCELED) before launching, so a failed launch reports a cancel
				// rather than an earlier call's code.
				resultCode = 0;
				synchronized (this) {
					try {
						Multipurpose.this.startActivityForResult(i, 1);

						// When no activity is found, the exception skips this acquire, and the
						// result carries the reset code.
						resultWait.acquire();
					} catch (ActivityNotFoundException e) {
						Log.e(TAG,
								"Couldn't find activity to handle the requested intent",
								e);
					} catch (Exception e) {
						Log.e(TAG,
								"Problem while waiting for activity result", e);
					}
				}
				JSONObject result = new JSONObject();
				try {
					result.put("resultCode", resultCode);
				} catch (JSONException e) {
					Log.e(TAG, "Problem while setting result code", e);
				}
				if (resultCode == RESULT_OK && resultData != null) {
					if (resultData.getExtras() != null) {
						try {
							JSONObject extras = new JSONObject();
							for (String key : resultData.getExtras().keySet()) {
								extras.put(key, resultData.getExtras().get(key));
							}
							result.put("extras", extras);
						} catch (JSONException e) {
							Log.e(TAG, "Problem while parsing extras", e);
						}
					}
					if (resultData.getData() != null) {
						try {
							// Queries the returned content URI and copies only the first row, as
							// column-name/value pairs.
							Cursor cur = Multipurpose.this.managedQuery(
									resultData.getData(), null, null, null,
									null);
							cur.moveToFirst();
							JSONObject data = new JSONObject();
							for (int i1 = 0; i1 < cur.getColumnCount(); i1++) {
								data.put(cur.getColumnName(i1),
										cur.getString(i1));
							}
							result.put("data", data);
						} catch (Exception e) {
							Log.e(TAG, "Problem while parsing data result", e);
						}
					}
				}
				resultraw = result.toString();
				Log.d(TAG, String.format("startActivityForResult() result=%s",
						resultraw));
			}
			return resultraw;
		}

	}

	/* Wait for activity result */
	private int resultCode = RESULT_CANCELED;
	private Intent resultData = null;
	/**
	 * Starts with zero permits, so acquire waits until onActivityResult releases one.
	 */
	private final Semaphore resultWait = new Semaphore(0);

	/* Result set, so release the waiting startActivityForResult */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result releases a permit, whatever its requestCode.
		this.resultCode = resultCode;
		this.resultData = data;
		this.resultWait.release();
	}

	/* Database of scripts */
	private ScriptDatabase scriptdb = null;

	/* Random number to avoid malicious users using the intents */
	private final long magickey = (new SecureRandom()).nextLong();

	/* Wrap a script so it has the project libraries included and handles intents correctly */
	private String prepareScript(final String script) {
		String jsonlib = "";
		try {
			jsonlib = Util.getRawString(getResources(), R.raw.json2);
		} catch (Exception e) {
			Log.e(TAG, "Problem loading raw json library", e);
		}
		// The json2 library and the script share one function wrapper. Each marker then gets the
		// key as its first argument: intentHelper.startActivity(obj) becomes
		// intentHelper.startActivity('<key>',obj). The two markers do not overlap, since
		// "ForResult" comes before the parenthesis.
		return String.format("javascript:(function() { %s %s })();", jsonlib, script).replace(
				MATCH, String.format("%s'%d',", MATCH, magickey)).replace(MATCH_RESULT,
				String.format("%s'%d',", MATCH_RESULT, magickey));
	}

	/* Use a 32-bit window format */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Collects hrefs from the injected script and sends them to MultiDownload, along with the
	 * current cookie and urlOriginal as origin.
	 */
	final class LinkGrabber {
		ArrayList<String> links = new ArrayList<>();

		@JavascriptInterface
		public void addLink(String s) {
			links.add(s);
		}

		@JavascriptInterface
		public void execute() {
			String[] l = new String[links.size()];
			int i = 0;
			for (String s : links) {
				l[i] = s;
				i++;
			}

			// Emptied after copying, so the next download-all batch starts fresh. The array keeps
			// page order, duplicates included.
			links.clear();

			Intent intent = new Intent(Multipurpose.this,
					MultiDownload.class);
			intent.putExtra(Constants.PARAM_DESCARGA, l);

			intent.putExtra(Constants.PARAM_COOKIE, cookie);
			intent.putExtra(Constants.PARAM_ORIGIN, urlOriginal);
			startActivity(intent);

		}
	}

	/**
	 * Passes the current page's original URL, as reported by WebView.getOriginalUrl, to
	 * JDownloader.jd.
	 */
	protected void jd() {
		JDownloader.jd(this, getWebView().getOriginalUrl());
	}
}
