/*
 * Holds one download's state and the logic around it: the URL and destination path, a Constants
 * state code, byte counters, request data (user agent, referer, cookie, credentials, params) and
 * display strings for speed, sizes and progress. A transfer can be split into Hilo chunks. Each
 * chunk keeps its own byte range and counter, adds to the parent total through addDownloaded, and
 * serializes to a "start-finish-downloaded-target" string that getChunkInfo joins with ";" and
 * processChunks parses back. Speed samples pass through getVelocidad, a running average over a
 * TimeSpeed stack, and procesa and procesaHilos turn that average into progress text, size labels
 * and a time estimate. save writes through DescargaContainer and then refreshes the status-bar
 * notification, which notify limits to one update per 1.5 s while the download is active.
 */
package com.lansaza.downloader.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansaza.downloader.Constants;
import com.lansaza.downloader.DescargaContainer;
import com.lansaza.downloader.DescargaDBAdapter;
import com.lansaza.downloader.DescargaRecyclerViewAdapter;
import com.lansaza.downloader.FolderPick;
import com.lansaza.downloader.Main;
import com.lansaza.downloader.Prefs;
import com.lansaza.downloader.R;
import com.lansaza.downloader.services.FasterDownloadsService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Descarga implements Serializable {
	
	private static final String TAG = "Descarga";
	/**
	 * Fixed so that serialized instances keep matching this class across changes to its body.
	 */
	private static final long serialVersionUID = -6892808563466955723L;
	/**
	 * Timestamp in milliseconds. comienza does nothing while less than 10 s have passed since it,
	 * and getProgreso blanks "|" progress text 5 s after it. inicializaDescarga and
	 * eliminaDescarga reset it to 0, which lets comienza start again.
	 */
	private long time = 0;
	private int id;
	private String url;
	/**
	 * Alternative URL. On its first read it falls back to url when unset.
	 */
	private String urlBuena;
	private String destino;
	/**
	 * One of the Constants.STATE_* codes. setDownloaded, setComplete and isComplete keep it in
	 * step with complete.
	 */
	private int estado;
	private String progreso;
	/**
	 * Total size in bytes. A value of 0 means unknown. procesa stores 1 as a placeholder when the
	 * size is unknown, so the display code treats any value of 1 or less as unknown.
	 */
	private long size;
	private long downloaded;
	/**
	 * Completion flag, 1 or 0. isComplete resets it to 1 whenever estado is STATE_COMPLETE, so the
	 * state code decides in the end.
	 */
	private int complete;
	private String userAgent="";
	private String referer="";
	private String cookie="";
	private String username="";
	private String password="";
	/**
	 * Set to 1 once the configuration dialog has been saved; isConfig() checks it.
	 */
	private int isConfig=0;
	private String averageSpeed="";
	private String currentSpeed="";
	private String downloadedSize="";
	private String totalSize="";
	private String extraData="";
	/**
	 * Request parameters stored as "name:::value" pairs joined by ";;;". setParams(List) writes
	 * this format and stringToList reads it.
	 */
	private String params="";
	/**
	 * When false, runConfig skips the dialog and restarts the download directly. Cancelling the
	 * dialog sets it back to true.
	 */
	private boolean show_dialog = true;
	/**
	 * Number of chunks chosen on the dialog's seek bar. configThreadViews draws per-thread rows
	 * only when it is above 1.
	 */
	private int chunks = 1;
	/**
	 * Serialized chunk list that processChunks reads. getChunkInfo does not return this field; it
	 * rebuilds the text from hilos.
	 */
	private String chunkInfo;
	private ArrayList<Hilo> hilos = new ArrayList<Descarga.Hilo>();
	private boolean waiting = false;
	/**
	 * Averaged speed in KB/s, set by procesa. -1 means it has not been set, and getSpeed then sums
	 * the live threads instead.
	 */
	private double speed = -1;
	private boolean errorResume = false;
	private int order = -1;
	private boolean autoStart = false;
	private long lastUpdate = 0;
	private String name = null;
	/**
	 * One NotificationManager cached for every instance. getNotificationManager fills it on first
	 * use.
	 */
	private static NotificationManager mNotificationManager;
	/**
	 * Builder reused for each update of this download's notification. prepareNotification creates
	 * it once.
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Time of the last posted notification, used by notify's 1.5 s throttle.
	 */
	private long lastNot = 0;
	
	/**
	 * Caches the system service on first call. Every later call returns the same manager, whatever
	 * Context it is given.
	 */
	private static NotificationManager getNotificationManager(Context mContext) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}
	
	/**
	 * Taken from the destination's file name on first call and cached. setDestino does not clear
	 * the cache, so a later change of destination is not reflected here.
	 */
	public String getName() {
		if (name == null) {
			name = getFile().getName();
		}
		return name;
	}
	
	/**
	 * Order matters here. setSize runs before setDownloaded so that the completion check sees the
	 * real size. setComplete then overwrites the flag: with size 1000, downloaded 1000 and
	 * complete 0, estado is still STATE_COMPLETE, and isComplete later sets the flag back to 1.
	 */
	public Descarga(int _id, String _url, String _destino, int _estado, String _progreso, long _size, long _downloaded, int complete, String ua, String cookie, String username, String password, int order) {
		setId(_id);
		setUrl(_url);
		setDestino(_destino);
		setEstado(_estado);
		setProgreso(_progreso);
		setSize(_size);
		setDownloaded(_downloaded);
		setComplete(complete);
		setUserAgent(ua);
		setCookie(cookie);
		setUsername(username);
		setPassword(password);
		setOrder(order);
	}
	
	/**
	 * Copies only the persisted fields, assigning them directly so setDownloaded's completion
	 * check does not run. hilos, speeds, display strings, referer, urlBuena, time and the cached
	 * name stay as they were.
	 */
	public void copia(Descarga d) {
		this.id = d.getId();
		this.url = d.getUrl();
		this.destino = d.getDestino();
		this.estado = d.getEstado();
		this.progreso = d.getProgreso();
		this.size = d.getSize();
		this.downloaded = d.getDownloaded();
		this.complete = d.getComplete();
		this.userAgent = d.getUserAgent();
		this.cookie = d.getCookie();
		this.username = d.getUsername();
		this.password = d.getPassword();
		this.chunks = d.getChunks();
		this.order = d.getOrder();
	}
	
	public boolean isCancelled() {
		return getEstado() == Constants.STATE_CANCELLED;
	}

	/**
	 * Cancelled, stopped and failed downloads all count as stopped. Only isCancelled tells
	 * cancelled apart.
	 */
	public boolean isStopped() {
		return getEstado() == Constants.STATE_CANCELLED ||
				getEstado() == Constants.STATE_STOPPED ||
				getEstado() == Constants.STATE_DOWNLOAD_ERROR;
	}
	
	/**
	 * Same as the full constructor without a user agent, so userAgent keeps its "" default.
	 * setComplete(0) runs after setDownloaded, so a size equal to the downloaded count still
	 * leaves estado at STATE_COMPLETE.
	 */
	public Descarga(int _id, String _url, String _destino, int _estado, String _progreso, long _size, long _downloaded, String cookie, String username, String password, int order) {
		setId(_id);
		setUrl(_url);
		setDestino(_destino);
		setEstado(_estado);
		setProgreso(_progreso);
		setSize(_size);
		setDownloaded(_downloaded);
		setComplete(0);
		setCookie(cookie);
		setUsername(username);
		setPassword(password);
		setOrder(order);
	}
	
	/**
	 * Leaves every field at its default. url and destino stay null until they are set.
	 */
	public Descarga() {
		
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setDestino(String destino) {
		this.destino = destino;
	}
	
	public String getDestino() {
		return destino;
	}
	
	public void setEstado(int estado) {
		this.estado = estado;
	}
	
	public int getEstado() {
		return estado;
	}
	
	public void setProgreso(String progreso) {
		this.progreso = progreso;
	}
	
	public String getProgreso() {
		// Progress text built by procesa holds "|". Once more than 5 seconds have passed since
		// time, it is cleared on read so an old percentage or time estimate is not shown. A null
		// progreso reads as "".
		if (progreso == null) {
			progreso = "";
		}
		if (progreso.contains("|")) {
			if (System.currentTimeMillis()-time > 5000) {
				setProgreso("");
			}
		}
		return progreso;
	}
	
	public void setUrlBuena(String url) {
		this.urlBuena = url;
	}
	
	/**
	 * Falls back to url on first read and stores that value, so a later setUrl does not change it.
	 */
	public String getUrlBuena() {
		if (urlBuena == null) {
			urlBuena = this.url;
		}
		return urlBuena;
	}
	
	/**
	 * Offsets the id so notification ids stay apart from small ids used elsewhere: id 7 posts as
	 * 5007. removeNotification and updateNotification both use this value.
	 */
	public int getIdNotificacion() {
		return getId()+5000;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public long getSize() {
		return this.size;
	}
	
	/**
	 * Completion is decided only when the size is known (above 0). A counter equal to the size
	 * sets complete to 1 and estado to STATE_COMPLETE. Any other counter clears the flag but
	 * leaves estado alone. With size 0 neither the flag nor the state changes.
	 */
	public void setDownloaded(long _downloaded) {
		this.downloaded = _downloaded;
		if (Descarga.this.size > 0) { //Si no sabemos el tamaño no podemos saber cuando está completa
			if (_downloaded == size) {
				complete = 1;
				setEstado(Constants.STATE_COMPLETE);
			} else {
				complete = 0;
			}
		}
	}
	
	public long getDownloaded() {
		return this.downloaded;
	}
	
	/**
	 * The 10 s guard on time stops a second start while a start may already be under way; inside
	 * that window it only logs. Otherwise an incomplete download is reset by inicializaDescarga,
	 * which saves it as STATE_DOWNLOADING with a zero counter, and then handed to the service. Any
	 * exception is logged, not thrown.
	 */
	public void comienza(FasterDownloadsService s) {
		if (System.currentTimeMillis()-time < 10000) {
			Log.i(TAG, "STOP! Parece que ya esta descargando... - "+System.currentTimeMillis()+" / "+time+" ==> "+(System.currentTimeMillis()-time));
		} else {
			if (!isComplete()) {
				try {
					inicializaDescarga(s);
					Log.i(TAG, "Starting download: "+getSize());
					s.resumeDownload(this);
				} catch (Exception ex) {
					Log.e(TAG, "Error adding download: "+ex.getLocalizedMessage());
				}
			}
		}
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public long getTime() {
		return this.time;
	}
	
	/**
	 * A null destino makes the File constructor throw NullPointerException. That is caught and
	 * logged, and null is returned.
	 */
	public File getFile() {
		File file=null;
		try {
			file = new File(this.destino);
		} catch (Exception ex) {
			Log.e(TAG, "Error getFile: "+ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return file;
	}
	
	/**
	 * Deletes the file if it exists, then zeroes the download's counter and each chunk's counter
	 * and blanks chunkInfo. The counters are zeroed even when getFile returned null or the delete
	 * threw.
	 */
	public void borraArchivo() {
		File archivo = getFile();
		if (archivo!=null) {
			if (archivo.exists()) {
				try {
					archivo.delete();
				} catch (Exception ex) {
					Log.e(TAG, "Error borrarArchivo: "+ex.getLocalizedMessage());
				}
			}
		}
		this.setDownloaded(0);
		for (Hilo h:hilos) {
			h.setDownloaded(0);
		}
		this.setChunkInfo("");
	}
	
	/**
	 * Cancels the notification before the database record is removed. Resetting time lets comienza
	 * run at once if the same object is started again.
	 */
	public void eliminaDescarga(Context a) {
		removeNotification(a);
		FasterDownloadsService.getAdapter(a).removeDescarga(this);
		this.time = 0;
	}
	
	/**
	 * setDownloaded(0) runs first so that a known size clears the completion flag. The state then
	 * becomes DOWNLOADING and save persists it and posts a notification. time and complete are
	 * reset after the save.
	 */
	public void inicializaDescarga(Context a) {
		setDownloaded(0);
		setEstado(Constants.STATE_DOWNLOADING);
		this.save(a);
		this.time = 0;
		this.complete = 0;
	}
	
	/**
	 * Only a value of 1 changes estado. Passing 0 clears the flag but leaves a STATE_COMPLETE
	 * estado in place, and isComplete would then report complete again.
	 */
	public void setComplete(int complete) {
		this.complete = complete;
		if (complete == 1) {
			setEstado(Constants.STATE_COMPLETE);
		}
	}
	
	public int getComplete() {
		return this.complete;
	}
	
	/**
	 * A STATE_COMPLETE estado forces the flag to 1 as a side effect, so this read can change
	 * complete.
	 */
	public boolean isComplete() {
		if (this.estado == Constants.STATE_COMPLETE) {
			complete = 1;
		}
		return (complete == 1);
	}
	
	/**
	 * Any error from the container update or from the notification is logged, not thrown. The
	 * notification update is throttled because forced is false.
	 */
	public void save(Context a) {
		try {
			DescargaContainer.update(a, this);
			notify(a, false);
		} catch (Exception ex) {
			Log.e(TAG, "Error saving: "+ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Passes forced through to both the container update and notify. With forced true the
	 * notification is posted even inside the 1.5 s window.
	 */
	public void save(Context a, boolean forced) {
		try {
			DescargaContainer.update(a, this, forced);
			notify(a, forced);
		} catch (Exception ex) {
			Log.e(TAG, "Error saving: "+ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Copies the stored fields from the database record. setDownloaded runs before setSize, so its
	 * completion check uses the old size, and the setEstado that follows overwrites any state it
	 * set. If the lookup or copy throws, the download is marked cancelled and false is returned. A
	 * STATE_CREATING_FILE record whose file length already equals size is moved to DOWNLOADING and
	 * stored again.
	 */
	public boolean reload(Context a) {
		DescargaDBAdapter adapter = FasterDownloadsService.getAdapter(a);
		boolean ok = true;
		try {
			Descarga tmp = adapter.getDescarga(id);
			setComplete(tmp.getComplete());
			setDestino(tmp.getDestino());
			setDownloaded(tmp.getDownloaded());
			setEstado(tmp.getEstado());
			setProgreso(tmp.getProgreso());
			setSize(tmp.getSize());
			setTime(tmp.getTime());
			setUrl(tmp.getUrl());
			setUrlBuena(tmp.getUrlBuena());
		} catch (Exception ex) {
			Log.e(TAG, "Error Reload: "+ex.getLocalizedMessage());
			ex.printStackTrace();
			ok = false;
			estado = Constants.STATE_CANCELLED;
		}
		if (estado == Constants.STATE_CREATING_FILE) {
			if (size == getFile().length()) {
				estado = Constants.STATE_DOWNLOADING;
				DescargaContainer.update(a, this);
				Log.i(TAG, "Download updated. File created correctly.");
			}
		}
		return ok;
	}
	
	/**
	 * The extension comes from MimeTypeMap, or from the text after the last dot when MimeTypeMap
	 * yields nothing, so "/x/file.tar.gz" gives "gz". A null MIME type falls back to the local
	 * table using the lower-cased extension. If starting the viewer throws, a toast is shown, and
	 * for a video extension a player is suggested.
	 */
	@SuppressLint("DefaultLocale")
	public void open(Activity a) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String extension = MimeTypeMap.getFileExtensionFromUrl(this.destino);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Log.i(TAG, "Abriendo "+Uri.fromFile(getFile())+" - "+extension+" - "+mimeType);
			if (extension == null || "".equals(extension)) {
				String[] tmp = destino.split("\\.");
				extension = tmp[tmp.length-1];
			}
			if (mimeType == null) {
				mimeType = mimeDeExtension(extension.toLowerCase());
			}
			intent.setDataAndType(Uri.fromFile(getFile()), mimeType);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			a.startActivity(intent);
		} catch (Exception e) {
			try {
				Toast.makeText(a, a.getString(R.string.no_app_available), Toast.LENGTH_SHORT).show();
				if ("Video".equals(getFileType(MimeTypeMap.getFileExtensionFromUrl(destino)))) {
					recommendPlayer(a);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error Open: "+ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The tapped index selects the same position in R.array.video_players_url, so that array must
	 * stay in the same order as R.array.video_players.
	 */
	public static void recommendPlayer(final Activity a) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.need_video_player);
		builder.setItems(R.array.video_players, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				String[] array = a.getResources().getStringArray(
						R.array.video_players_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(array[which]));
				a.startActivity(intent);
			}
		});
		builder.create().show();
		
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Null reads as "" and is stored back as "". The getters for referer, cookie, username and
	 * password follow the same rule.
	 */
	public String getUserAgent() {
		if (userAgent == null) {
			userAgent = "";
		}
		return userAgent;
	}
	
	/**
	 * Takes the text after the last dot. A URL with no dot yields the whole string, which
	 * classifies as "Other".
	 */
	public static String getFileTypeUrl(String url) {
		String[] tmp = url.split("\\.");
		return getFileType(tmp[tmp.length-1]);
	}
	
	/**
	 * Matches are exact and case-sensitive, so "MP4" classifies as "Other". The returned labels
	 * also form preference keys elsewhere ("folder"+type, with "Other" mapped to ""), so renaming
	 * a label changes which folder preference is read.
	 */
	public static String getFileType(String e) {
		if (compara(e, new String[]{"flv","avi","mkv","mp4","wmv","ogg","ogm","dm","m4v","mov"})) {
			return "Video";
		} else if (compara(e, new String[]{"mp3","wav","wma"})) {
			return "Audio";
		} else if (compara(e, new String[]{"jpg","jpeg","bmp","png","gif","tiff","jpe","mpo","jps"})) {
			return "Image";
		} else if (compara(e, new String[]{"cbr","cbz","cbt","cba","cb7"})) {
			return "Comic";
		} else if (compara(e, new String[]{"apk"})) {
			return "Android application";
		}
		return "Other";
	}
	/**
	 * Used by open only when MimeTypeMap found no type. Returns null for any extension outside
	 * these lists.
	 */
	private String mimeDeExtension(String e) {
		if (compara(e, new String[]{"flv","avi","mkv","mp4","wmv","ogg","ogm","dm","m4v"})) {
			return "video/*";
		} else if (compara(e, new String[]{"mp3","wav","wma"})) {
			return "audio/*";
		} else if (compara(e, new String[]{"jpg","jpeg","bmp","png","gif","tiff","jpe","mpo","jps"})) {
			return "image/*";
		} else if (compara(e, new String[]{"cbr","cbz","cbt","cba","cb7"})) {
			return "application/x-cbr";
		} else if (compara(e, new String[]{"apk"})) {
			return "application/vnd.android.package-archive";
		}
		return null;
	}
	
	/**
	 * Linear scan that stops at the first equal entry. A null s throws on the first comparison
	 * unless the array is empty.
	 */
	private static boolean compara(String s, String[] array) {
		boolean encontrado = false;
		for (int i=0; i<array.length && !encontrado; i++) {
			encontrado = s.equals(array[i]);
		}
		return encontrado;
	}
	
	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	public String getReferer() {
		if (referer == null) {
			referer = "";
		}
		return referer;
	}
	
	/**
	 * Opens the stored referer in whatever app handles it. An empty referer only shows a toast,
	 * and a failure to start the activity shows the error text.
	 */
	public void origin(Activity a) {
		try {
			if (getReferer() != null && getReferer().length() > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getReferer()));
				a.startActivity(i);
			} else {
				Toast.makeText(a, a.getString(R.string.no_reference_found), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error Origin: "+ex.getLocalizedMessage());
			Toast.makeText(a, a.getString(R.string.error_handling_url)+" "+ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	public String getCookie() {
		if (this.cookie == null) {
			cookie="";
		}
		return this.cookie;
	}
	
	/**
	 * This overloads equals rather than overriding equals(Object), so collections and other
	 * callers that use Object's signature still compare by identity. Only calls made with a
	 * Descarga argument compare ids.
	 */
	public boolean equals(Descarga o) {
		return this.getId() == o.getId();
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		if (username == null) {
			username = "";
		}
		return username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		if (this.password == null) {
			password = "";
		}
		return this.password;
	}
	
	/**
	 * First of two chained prompts. Ok saves the username and then opens the password prompt,
	 * while Cancel ends the chain with nothing saved.
	 */
	public void auth(final Activity a) {
		AlertDialog.Builder alert = new AlertDialog.Builder(a);

		alert.setTitle(a.getString(R.string.set_username));
		alert.setMessage("");

		// Set an EditText view to get user input 
		final EditText input = new EditText(a);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  setUsername(value);
		  save(a);
		  auth_password(a);
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();	
	}
	
	/**
	 * Ok saves whatever was typed, including an empty string.
	 */
	public void auth_password(final Activity a) {
		AlertDialog.Builder alert = new AlertDialog.Builder(a);

		alert.setTitle(a.getString(R.string.set_password));
		alert.setMessage("");

		// Set an EditText view to get user input 
		final EditText input = new EditText(a);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  setPassword(value);
		  save(a);
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();	
	}

	public void setIsConfig(int isConfig) {
		this.isConfig = isConfig;
	}
	
	public int getIsConfig() {
		return this.isConfig;
	}
	
	public boolean isConfig() {
		return (isConfig == 1);
	}
	
	/**
	 * Does nothing while Main reports a config dialog already shown. The dialog is registered with
	 * Main.setConfigShown only after show() succeeds. Each exit clears the registration: the
	 * back-cancel listener, Save and Cancel all call setConfigShown(null). Save builds the
	 * destination, optionally deletes an existing file, marks the download configured and restarts
	 * it. Cancel removes the download entirely.
	 */
	public void runConfig(final Main c) {
		if (!Main.isConfigShown()) {
			if (!show_dialog) {
				c.restart(Descarga.this);
			} else {
				
				final Dialog d = new Dialog(c, R.style.FondoTransparente);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							show_dialog = true;
							Main.setConfigShown(null);
						} catch (Exception e) {
							Log.e(TAG, "Error: " + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				});
				d.setContentView(R.layout.config_download);

				final EditText fileName = d.findViewById(R.id.fileName);
				final TextView path = d.findViewById(R.id.path);

				final TextView fileType = d.findViewById(R.id.filetype);

				final TextView fileSize = d.findViewById(R.id.fileSize);

				final Button editFolder = d.findViewById(R.id.edit_filetype);
				final Button save = d.findViewById(R.id.btnSave);
				final Button cancel = d.findViewById(R.id.btnCancel);
				
				final TextView numThreads = d.findViewById(R.id.numThreads);
				SeekBar threads = d.findViewById(R.id.threads);
				// The listener is attached after this call, so this initial value does not reach
				// chunks; chunks keeps its current value until the user moves the bar.
				threads.setProgress(1);
				threads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Zero threads is not allowed: on release the bar snaps to 1, and that
						// setProgress also fires onProgressChanged, which sets chunks to 1.
						if (seekBar.getProgress() == 0) {
							seekBar.setProgress(1);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						//nothing
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						numThreads.setText(""+progress);
						chunks = progress;
					}
				});
				
				// Sizes of 1 or less are treated as unknown, matching the placeholder procesa
				// stores. Otherwise the size is shown in whole KB by integer division: 1,572,864
				// bytes shows "1536 KB".
				if (size <= 1) {
					fileSize.setText(c.getString(R.string.file_size_unknown));
				} else {
					fileSize.setText(Math.round(size / (1024)) + " KB");
				}
				Log.i(TAG, "File: "+destino);
				fileName.setText(new File(destino).getName());
				// Each edit re-derives the file type, the target folder and the "file exists"
				// options from the typed name.
				fileName.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						calculaFileType(d, c, fileName.getText().toString(), fileType, path);
					}
				});

				editFolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String type = fileType.getText().toString();
						if ("Other".equals(type)) {	type = ""; }
						// The folder picker works on the same "folder"+type preference key that
						// calculaFileType and Save read. The callback refreshes the path shown
						// afterwards.
						FolderPick.pickFolder(c, "folder"+type, new Runnable() {
							@Override
							public void run() {
								calculaFileType(d, c, fileName.getText().toString(), fileType, path);
							}
						});
					}
				});

				save.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// destino is set twice. First it holds the bare typed name, then the
						// folder preference for its type is put in front of it, with external
						// storage plus "/download" as the default. For example "a.mp4" uses the
						// "folderVideo" key. The path is read from preferences, not from the path
						// TextView.
						setDestino(fileName.getText().toString());
						String type = fileType.getText().toString();
						if (type.equals("Other")) { type = ""; }
						setDestino(Prefs.getString(c, "folder" + type, Environment.getExternalStorageDirectory().getAbsolutePath() + "/download")+"/"+getDestino());
						// The restart option is visible only when checkExists found an existing
						// file. Choosing it deletes that file before restart is called.
						if (((RadioButton) d.findViewById(R.id.restart)).isChecked()) {
							File f = new File(getDestino());
							f.delete();
						}
						setIsConfig(1);
						save(c);
						Main.setConfigShown(null);
						c.restart(Descarga.this);
						c.update(Descarga.this);
						d.dismiss();
					}
				});

				// Cancelling here deletes the download's record and notification, not just the
				// dialog.
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.setConfigShown(null);
						eliminaDescarga(c);
						d.dismiss();
					}
				});

				calculaFileType(d, c, fileName.getText().toString(), fileType, path);
				
				// If show() throws, setConfigShown is never reached, so isConfigShown stays false
				// and the dialog can be built again on the next call.
				try {
					d.show();
					save.requestFocus();
					Main.setConfigShown(d);
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getLocalizedMessage());
					e.printStackTrace();
					Toast.makeText(c, "Error: " + e.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Without an existing file the options row is hidden and "resume" is selected, so Save's
	 * restart check is false and nothing is deleted.
	 */
	protected void checkExists(Dialog d, File f) {
		if (f.exists()) {
			d.findViewById(R.id.linearExists).setVisibility(View.VISIBLE);
		} else {
			d.findViewById(R.id.linearExists).setVisibility(View.GONE);
			((RadioGroup) d.findViewById(R.id.radioOpcionExists)).check(R.id.resume);
		}
	}

	/**
	 * The path comes from the displayed folder text, so calculaFileType must set that text before
	 * calling this.
	 */
	protected void checkExists(Dialog d, String string, TextView path) {
		File f = new File(path.getText().toString()+"/"+string);
		this.checkExists(d, f);
	}

	public boolean getShow_dialog() {
		return show_dialog;
	}
	
	public void setShow_dialog(boolean show_dialog) {
		this.show_dialog = show_dialog;
	}
	
	/**
	 * Finds the extension the same way as open. With size 0 or less the thread row is hidden and
	 * chunks is forced to 1. A folder preference without "/" is treated as relative to external
	 * storage: the absolute path is written back to the same key and shown. For example "Movies"
	 * becomes the external storage path plus "/Movies". Finally the exists options are refreshed.
	 */
	private void calculaFileType(Dialog d, Context c, String filename, TextView fileType, TextView path) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
		if (extension == null || "".equals(extension)) {
			String[] tmp = filename.split("\\.");
			extension = tmp[tmp.length-1];
		}
		if (size <= 0) {
			d.findViewById(R.id.linearThreads).setVisibility(View.GONE);
			chunks = 1;
		} else {
			d.findViewById(R.id.linearThreads).setVisibility(View.VISIBLE);
		}
		String type = getFileType(extension);
		fileType.setText(type);
		if (type.equals("Other")) {
			type = "";
		}
		String folder = Prefs.getString(c, "folder"+type, Environment.getExternalStorageDirectory().getAbsolutePath()+"/download");
		if (!folder.contains("/")) {
			folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+folder;
			Prefs.put(c, "folder"+type, folder);
		}
		path.setText(folder);
		checkExists(d, filename, path);
	}
	
	public void setAverageSpeed(String currentSpeed) {
		this.averageSpeed = currentSpeed;
	}
	
	/**
	 * Blank once the download is complete. getDownloadedSize and getCurrentSpeed follow the same
	 * rule.
	 */
	public String getAverageSpeed() {
		if (this.isComplete()) {
			return "";
		} else {
			return averageSpeed;
		}
	}

	public void setDownloadedSize(String downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
	
	public String getDownloadedSize() {
		if (this.isComplete()) {
			return "";
		} else {
			return downloadedSize;
		}
	}
	
	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}
	
	public String getTotalSize() {
		return totalSize;
	}
	
	/**
	 * A sample of -9999 only re-averages the stack. With 200 entries or fewer, a sample of 1 or
	 * less, or above 5000, returns 1 without being pushed. Above 200 entries the oldest is dropped
	 * and the sample is pushed whatever its value. The average walks down from the newest entry
	 * until the first whose isOk() is false: kept speeds 100, 200 and 300 give 600/3 = 200, using
	 * integer division. A result of 0 becomes 1.
	 */
	private static int getVelocidad(Stack<TimeSpeed> stack, int nuevo) {
		int res = 1;
		boolean ok = true;
		int count = 0, total = 0, in;
		if (nuevo != -9999) {
			if (stack.size() > 200) {
				try {
					stack.remove(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (nuevo <= 1 || nuevo > 5000) {
				return res;
			}
			stack.push(new TimeSpeed(nuevo));
		}
		in = stack.size()-1;
		while (ok && in >= 0) {
			TimeSpeed ts = stack.get(in);
			if (ts.isOk()) {
				count++;
				total += ts.getSpeed();
				in--;
			} else {
				ok = false;
			}
		}
		res = 0;
		if (count > 0) {
			res = Math.round(total / count);
		}
		if (res == 0) {
			res = 1;
		}
		return res;
	}
	
	/**
	 * Each live thread re-averages its own stack (procesa with -9999 adds no sample) and the
	 * averages are summed. The remaining bytes use the sum of every thread's counter, dead ones
	 * included, while the percentage uses this download's own counter. For example 10,485,760
	 * bytes in total with 5,242,880 done at 512 KB/s gives 5,242,880/(1024*512) = 10 s, shown as
	 * "50% | 10s".
	 */
	public void procesaHilos() {
		double speed = 0;
		long downloaded = 0;
		setAverageSpeed("");
		for (Hilo h : getHilos()) {
			if (h.isAlive()) {
				h.procesa(0, -9999);
				speed += h.getNumAvgSpeed();
			}
			downloaded += h.getDownloaded();
		}
		this.setCurrentSpeed(Math.round(speed)+" KB/s");
		long tiempoEstimado = Math.round((getSize() - downloaded)
				/ (1024d * speed));
		this.setAverageSpeed(Math.round(speed) + " KB/s");
		int porc = Math.round((100 * getDownloaded()) / getSize());
		String tmpTxt = porc + "% | " + ( corrigeTiempo(tiempoEstimado));
		setProgreso(tmpTxt);
		setExtraData(tmpTxt);
	}
	
	/**
	 * Here time is the sample interval in milliseconds and shadows the field; 0 or less counts as
	 * 1000 ms. 524,288 new bytes over 2000 ms is 262,144 B/s, or 256 KB/s, clamped to at least 1
	 * in both units. The smoothed value from getVelocidad drives the average speed, the speed
	 * field and the time estimate, while the raw value is shown as the current speed. An fSize of
	 * -1 means the total is unknown.
	 */
	public void procesa(Stack<TimeSpeed> stack, long rSize, long fSize, long time, long ultimoReadBytes) {
		double speed = (rSize - ultimoReadBytes)
				/ ((time <= 0 ? 1000d : time) / 1000d);
		if (speed <= 1) { speed = 1; }
		speed = (speed / 1024d);
		if (speed <= 1) { speed = 1; }
		String currentSpeed = Math.round(speed) + " KB/s";
		int tmpSpd = (int)Math.round(speed);
		speed = getVelocidad(stack, tmpSpd);
		this.setAverageSpeed(Math.round(speed) + " KB/s");
		this.setCurrentSpeed(currentSpeed);
		this.setSpeed(speed);
		String tmpTxt;
		if (fSize == -1) {
			this.setTotalSize("Total file size unknown");
			// The size becomes 1 so that the unknown-size checks elsewhere (size of 1 or less)
			// apply and the later division cannot be by zero.
			if (this.getSize() == 0) {
				this.setSize(1);
			}
			float tam = (float)rSize;
			tam = (float) (tam / 1024d);
			String tamT = "KB";
			// The unit is raised once past 1200 of the current one. 3,145,728 bytes is 3072 KB,
			// shown as "3.0MB".
			if (tam>1200) { tam = (float) (tam / 1024d); tamT = "MB"; }
			if (tam>1200) { tam = (float) (tam / 1024d); tamT = "GB"; }
			tam = Math.round(tam*100)/100f;
			tmpTxt = tam+tamT;
			setDownloadedSize(tmpTxt);
			setProgreso("");
			setExtraData("");
		} else {
			long tiempoEstimado = Math.round((fSize - rSize)
					/ (1024d * speed));
			this.setAverageSpeed(Math.round(speed) + " KB/s");
			if (this.getSize() == 0) {
				this.setSize(1);
			}
			// Integer percentage of this download's own counter, not of rSize: 2,500 of 10,000
			// bytes gives 25.
			int porc = Math.round((100 * this.getDownloaded()) / this.getSize());

			tmpTxt = porc + "% | " + ( corrigeTiempo(tiempoEstimado));
			setProgreso(tmpTxt);
			setExtraData(tmpTxt);
			
			float tam = (float)rSize, tot=(float)fSize;
			tam = (float) (tam / 1024d); tot = (float) (tot / 1024d);
			String tamT = "KB";
			// The total takes the unit chosen for the downloaded amount, so both labels always
			// share one unit: 3 MB of 10 MB shows "3.0MB" and "10.0MB".
			if (tam>1200) { tam = (float) (tam / 1024d); tot = (float) (tot / 1024d); tamT = "MB"; }
			if (tam>1200) { tam = (float) (tam / 1024d); tot = (float) (tot / 1024d); tamT = "GB"; }
			tam = Math.round(tam*100)/100f;
			tot = Math.round(tot*100)/100f;
			setDownloadedSize(tam + tamT);
			setTotalSize(tot + tamT);
		}
	}
	
	/**
	 * Splits seconds using integer division. 3725 gives 1 hour, 125 seconds left, 2 minutes and 5
	 * seconds, "1h, 2m, 5s". 75 gives "1m, 15s" and 59 stays "59s".
	 */
	private String corrigeTiempo(long tiempoEstimado) {
		String tiempo = tiempoEstimado + "s";
		if (tiempoEstimado >= 3600) {
			int horas = Math.round(tiempoEstimado / 3600);
			long l = tiempoEstimado - (horas * 3600);
			int minutos = Math.round(l / 60);
			tiempo = horas+"h, "+minutos+"m, "+(l-(minutos*60))+"s";
		} else if (tiempoEstimado>=60) {
			int minutos = Math.round(tiempoEstimado/60);
			tiempo = minutos+"m, "+(tiempoEstimado-(minutos*60))+"s";
		} 
		return tiempo;
	}
	
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	/**
	 * Checked in order: complete, waiting, creating the file, then the last extraData. An empty or
	 * null extraData falls back to getProgreso, which may already have been cleared as stale.
	 */
	public String getExtraData(Context c) {
		if (isComplete()) {
			return c.getString(R.string.descargaCompletada);
		} else if (waiting) {
			return c.getString(R.string.esperando);
		} else if (estado == Constants.STATE_CREATING_FILE) {
			return c.getString(R.string.creating_file);
		} else {
			if (extraData == null) {
				return progreso;
			}
			if (extraData.length() == 0) {
				return progreso;
			}
			return extraData;
		}
	}
	
	/**
	 * A complete download shows a full 1-of-1 bar. A size of 1 or less, meaning unknown, shows an
	 * indeterminate bar.
	 */
	public void configProgressBar(ProgressBar pb) {
		if (pb.getVisibility() != View.VISIBLE) {
			pb.setVisibility(View.VISIBLE);
		}
		if (isComplete()) {
			pb.setIndeterminate(false);
			pb.setMax(1);
			pb.setProgress(1);
		} else {
			if (size <= 1) {
				pb.setIndeterminate(true);
				pb.setMax(1);
				pb.setProgress(0);
			} else {
				pb.setIndeterminate(false);
				// While the file is being created (estado 5), progress comes from the file's
				// current length on disk, not the byte counter. The bar runs in per mille of the size,
				// so sizes past 2 GB fit in its int range.
				pb.setMax(1000);
				if (estado == Constants.STATE_CREATING_FILE) {
					pb.setProgress((int) (getFile().length() * 1000 / getSize()));
				} else {
					// For example 2,500,000,000 of 5,000,000,000 bytes gives 500 of 1000. The
					// product is computed in long before the cast.
					pb.setProgress((int) (this.downloaded * 1000 / this.size));
				}
			}
		}
	}
	
	public void setParams(String params) {
		this.params = params;
	}
	
	public String getParams() {
		return this.params;
	}
	
	/**
	 * For example the pairs a=1 and b=2 are stored as "a:::1;;;b:::2". An empty list stores "".
	 */
	public void setParams(List<NameValuePair> lista) {
		StringBuffer temp = new StringBuffer();
		for (NameValuePair nvp:lista) {
			if (temp.length()>0) {
				temp.append(";;;");
			}
			temp.append(nvp.getName()+":::"+nvp.getValue());
		}
		this.setParams(temp.toString());
	}
	
	public List<NameValuePair> getParamsList() {
		return stringToList(this.params);
	}
	
	/**
	 * Each entry is split on ":::" and needs a second part. Entries without one, such as "a:::" or
	 * "", are logged and skipped, so an empty string returns an empty list. A null input is caught
	 * by the outer handler and also returns an empty list.
	 */
	public static List<NameValuePair> stringToList(String s) {
		List<NameValuePair> lista = new ArrayList<NameValuePair>();
		try {
			String[] temp = s.split(";;;");
			for (String s1:temp) {
				try {
					String[] temporal = s1.split(":::");
					lista.add(new BasicNameValuePair(temporal[0], temporal[1]));
				} catch (Exception e) {
					Log.e(TAG, "Error: "+e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return lista;
	}
	
	public boolean hasParams() {
		return this.params!=null && this.params.length()>0;
	}

	public void setCurrentSpeed(String currentSpeed) {
		this.currentSpeed = currentSpeed;
	}
	
	public String getCurrentSpeed() {
		if (this.isComplete()) {
			return "";
		} else {
			return currentSpeed;
		}
	}
	
	/**
	 * Adds straight to the counter, so unlike setDownloaded it never marks the download complete.
	 * Hilo.addDownloaded feeds it.
	 */
	public void addDownloaded(int count) {
		downloaded += count;
	}
	
	public void setChunks(int chunks) {
		this.chunks = chunks;
	}
	
	public int getChunks() {
		return this.chunks;
	}
	
	public void setHilos(ArrayList<Hilo> hilos) {
		this.hilos = hilos;
	}
	
	public ArrayList<Hilo> getHilos() {
		return this.hilos;
	}
	
	/**
	 * Counts only chunks still marked alive. checkHilos treats 0 as "transfer finished".
	 */
	public int getHilosOn() {
		int i = 0;
		for (Hilo h : hilos) {
			if (h.isAlive()) {
				i++;
			}
		}
		return i;
	}

	public void addHilo(Hilo h) {
		hilos.add(h);
	}
	
	/**
	 * Adds a thread for the chunk described by the stored DB info
	 * (start-finish-downloaded-target).
	 */
	public Hilo addHilo(Context context, long start, long finish, long downloaded, long target) {
		Hilo h = new Hilo(context);
		// The chunk keeps its full length, while the next read position moves past the bytes
		// already fetched. Start 0, finish 1,000,000 and 250,000 downloaded give chunkLength
		// 1,000,000 and start 250,000. The parent counter also grows by 250,000, so processChunks
		// must zero it before rebuilding.
		h.setChunkLength(finish-start);
		h.setStart(start+downloaded);
		h.setFinish(finish);
		h.setDownloaded(downloaded);
		h.setTarget(target);
		this.downloaded += downloaded;
		addHilo(h);
		return h;
	}
	
	/**
	 * Non-static, so each chunk can add its bytes to the enclosing download's counter.
	 */
	public class Hilo {
		private boolean alive = true;
		private long target=0;
		private long start;
		private long finish;
		private long downloaded;
		private long chunkLength;
		private View view;
		private ProgressBar pb;
		private TextView tv;
		private String avgSpeed;
		private int numAvgSpeed;
		/**
		 * Each chunk averages its own speed samples, separately from the stack passed to the outer
		 * procesa.
		 */
		private final Stack<TimeSpeed> stack = new Stack<TimeSpeed>();
		private int state;
		
		public Hilo(Context c) {
			this.state = Constants.STATE_IDLE;
			downloaded = 0;
			chunkLength = 0;
			start = 0;
			finish = 0;
			setNumAvgSpeed(0);
		}
		
		@Override
		public String toString() {
			return "Hilo{" +
					"alive=" + alive +
					", start=" + start +
					", finish=" + finish +
					", downloaded=" + downloaded +
					'}';
		}
		
		public ProgressBar getPb() {
			return pb;
		}
		
		public void setPb(ProgressBar pb) {
			this.pb = pb;
		}
		
		public TextView getTv() {
			return tv;
		}
		
		public void setTv(TextView tv) {
			this.tv = tv;
		}
		
		/**
		 * The bar found in the view gets the chunk length as its maximum. configView updates the
		 * bar set through setPb, which configThreadViews takes from this same view.
		 */
		public void setView(View v) {
			this.view = v;
			ProgressBar pb = view.findViewById(R.id.threadProgress);
			pb.setMax((int)getChunkLength());
		}
		
		/**
		 * An ultimoReadBytes of -9999 leaves speed at -9999, which getVelocidad treats as "no new
		 * sample". Otherwise bytes since the last read are divided by the seconds elapsed. 300,000
		 * bytes in 1000 ms is about 292.97 KB/s, which the int cast cuts to 292 before averaging.
		 */
		public void procesa(long time, long ultimoReadBytes) {
			double speed = -9999;
			if (ultimoReadBytes != -9999) {
				speed = (downloaded-ultimoReadBytes) / (time/1000d);
				if (speed == 0) { speed = 1; }
				speed = (speed / 1024d);
				if (speed == 0) { speed = 1; }
			}
			setNumAvgSpeed(getVelocidad(stack, (int) speed));
			String currentSpeed = Math.round(getNumAvgSpeed()) + " KB/s";
			setAvgSpeed(currentSpeed);
		}
		
		public long getDownloaded() {
			return downloaded;
		}
		
		public void setDownloaded(long downloaded) {
			this.downloaded = downloaded;
		}
		
		/**
		 * Both counters grow together. The amount is cast to int when passed to the parent.
		 */
		public void addDownloaded(long downloaded) {
			this.downloaded += downloaded;
			Descarga.this.addDownloaded((int)downloaded);
		}
		
		public long getChunkLength() {
			return chunkLength;
		}
		
		public void setChunkLength(long chunkLength) {
			this.chunkLength = chunkLength;
		}
		
		public void die() {
			this.setAlive(false);
		}
		
		public View getView() {
			return view;
		}
		
		/**
		 * setPb and setTv must have been called first. A chunk that has fetched its whole length
		 * shows no text. States not listed here leave the text unchanged.
		 */
		public void configView(Context c) {
			pb.setProgress((int)this.getDownloaded());
			switch (getState()) {
				case Constants.STATE_IDLE:
					tv.setText(R.string.esperando);
					break;
				case Constants.STATE_CONNECTING:
					tv.setText(R.string.connecting);
					break;
				case Constants.STATE_DOWNLOADING:
					if (this.getDownloaded() == this.getChunkLength() && this.getDownloaded()>0) {
						tv.setText("");
					} else {
						if (this.getDownloaded()>0) {
							tv.setText(getAvgSpeed());
						} else {
							tv.setText(R.string.esperando);
						}
					}
					break;
				case Constants.STATE_STOPPED:
					tv.setText(R.string.esperando);
					break;
			}
		}
		
		public void setAlive(boolean alive) {
			this.alive = alive;
		}
		
		public boolean isAlive() {
			return alive;
		}
		
		public String getAvgSpeed() {
			return avgSpeed;
		}
		
		public void setAvgSpeed(String avgSpeed) {
			this.avgSpeed = avgSpeed;
		}
		
		public int getNumAvgSpeed() {
			return numAvgSpeed;
		}
		
		public void setNumAvgSpeed(int numAvgSpeed) {
			this.numAvgSpeed = numAvgSpeed;
		}
		
		/**
		 * The chunk made by addHilo(ctx, 0, 1,000,000, 250,000, t) writes "0-1000000-250000-t",
		 * which processChunks turns back into an equal chunk.
		 */
		public String getDBInfo() {
			// start has moved past the bytes already fetched, so the chunk's own start is stored.
			return (finish-chunkLength)+"-"+finish+"-"+downloaded+"-"+target;
		}
		
		public long getStart() {
			return start;
		}
		
		public void setStart(long start) {
			this.start = start;
		}
		
		public long getFinish() {
			return finish;
		}
		
		public void setFinish(long finish) {
			this.finish = finish;
		}
		
		/**
		 * Same effect as die.
		 */
		public void setOff() {
			this.setAlive(false);
		}
		
		public void setTarget(long target) {
			this.target = target;
		}
		
		public long getTarget() {
			return target;
		}
		public void setState(int state) {
			this.state = state;
		}
		
		public int getState() {
			return state;
		}
	}

	public void setErrorResume(boolean b) {
		this.errorResume = b;
	}
	
	public boolean isErrorResume() {
		return errorResume;
	}

	/**
	 * While true, getExtraData shows the waiting text ahead of any progress.
	 */
	public void setWaiting(boolean b) {
		this.waiting = b;
	}
	
	public boolean isWaiting() {
		return waiting;
	}

	public void removeNotification(Context c) {
		cancelNotification(getIdNotificacion(), c);
	}
	
	/**
	 * A speed above -1, as procesa sets it, wins. Otherwise the speed is the sum of the live
	 * threads' averages.
	 */
	public double getSpeed() {
		if (speed>-1) {
			return speed;
		}
		double speed = 0;
		for (Hilo h:hilos) {
			if (h.isAlive()) {
				speed += h.getNumAvgSpeed();
			}
		}
		return speed;
	}
	
	public void setSpeed(double spd) {
		this.speed = spd;
	}

	/**
	 * Acts only once no chunk is alive. A stopped or failed download has its counter reset. A
	 * complete one gets its counter set to the size, and setComplete(1) also covers an unknown
	 * size where setDownloaded cannot decide. The forced save is not held back by the 1.5 s
	 * throttle.
	 */
	public void checkHilos(Context mContext) {
		if (getHilosOn() == 0) {
			switch (estado) {
				case Constants.STATE_STOPPED:
					setDownloaded(0);
					setProgreso(mContext.getString(R.string.esperando));
					setExtraData(mContext.getString(R.string.esperando));
					setAverageSpeed("");
					setCurrentSpeed("");
					break;
				case Constants.STATE_DOWNLOAD_ERROR:
					setDownloaded(0);
					setAverageSpeed("");
					setCurrentSpeed("");
					break;
				case Constants.STATE_COMPLETE:
					setDownloaded(getSize());
					setProgreso(mContext.getString(R.string.download_complete));
					setExtraData(mContext.getString(R.string.download_complete));
					setAverageSpeed("");
					setCurrentSpeed("");
					setComplete(1);
					break;
			}
			save(mContext, true);
		}
	}
	
	/**
	 * Rebuilt from the live chunk list on every call, so two chunks give text such as
	 * "0-500-500-0;500-1000-200-0". An empty list returns "".
	 */
	public String getChunkInfo() {
		StringBuffer info = new StringBuffer();
		try {
			for (Hilo h:hilos) {
				if (info.length()>0) {
					info.append(";");
				}
				info.append(h.getDBInfo());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return info.toString();
	}

	public void setChunkInfo(String s) {
		chunkInfo = s;
	}

	/**
	 * The chunk list is replaced outright. One entry that does not parse as four numbers drops
	 * every chunk and zeroes the counter, and so does an empty or null chunkInfo.
	 */
	public void processChunks(Context context) {
		hilos = new ArrayList<Hilo>();
		// addHilo adds each chunk's bytes to the total again.
		this.downloaded = 0;
		try {
			String[] tmp = chunkInfo.split(";");
			for (String s:tmp) {
				String[] temp = s.split("-");
				long start = Long.parseLong(temp[0]);
				long finish = Long.parseLong(temp[1]);
				long downloaded = Long.parseLong(temp[2]);
				long target = Long.parseLong(temp[3]);
				addHilo(context, start, finish, downloaded, target);
			}
		} catch (Exception e) {
			hilos.clear();
			this.downloaded = 0;
		}
	}

	public void setOrder(int _order) {
		this.order = _order;
	}
	
	public int getOrder() {
		return order;
	}

	/**
	 * Does nothing for a null holder. Errors are logged so that one bad row does not stop the list
	 * from drawing. The speed widgets are hidden whenever there is no average-speed text or the
	 * download is complete.
	 */
	public void pinta(final Context c, final DescargaRecyclerViewAdapter.ViewHolder holder) {
		if (holder != null) {
			try {
				holder.nombre.setText(this.getDestino());
				holder.descripcion.setText(this.getExtraData(c));
				holder.downloaded.setText(this.getDownloadedSize());
				holder.speed.setText(this.getAverageSpeed());
				holder.currentSpeed.setText(this.getCurrentSpeed());
				if (getAverageSpeed().length() == 0 || isComplete()) {
					holder.currentSpeed.setVisibility(View.GONE);
					holder.avgSpeedLabel.setVisibility(View.GONE);
					holder.curSpeedLabel.setVisibility(View.GONE);
					holder.speed.setVisibility(View.GONE);
					holder.linearSpeed.setVisibility(View.GONE);
				} else {
					holder.currentSpeed.setVisibility(View.VISIBLE);
					holder.avgSpeedLabel.setVisibility(View.VISIBLE);
					holder.curSpeedLabel.setVisibility(View.VISIBLE);
					holder.speed.setVisibility(View.VISIBLE);
					holder.linearSpeed.setVisibility(View.VISIBLE);
				}
				
				holder.total.setText(this.getTotalSize());
				
				this.configProgressBar(holder.pb);
				
				try {
					configThreadViews(c, holder);
				} catch (Exception e) {
					Log.e(TAG, "Error: "+e.getLocalizedMessage());
					e.printStackTrace();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error: "+e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The thread rows are rebuilt from scratch on each draw, with a freshly inflated layout for
	 * each live chunk. A single-chunk download shows no rows.
	 */
	private void configThreadViews(Context context, DescargaRecyclerViewAdapter.ViewHolder holder) {
		try {
			LinearLayout linearThreads = holder.linearThreads;
			linearThreads.removeAllViews();
			if (this.chunks>1) {
				for (Hilo h : this.hilos) {
					if (h.isAlive()) {
						try {
							h.setView(View.inflate(context, R.layout.thread, null));
							ProgressBar pb = h.getView().findViewById(R.id.threadProgress);
							TextView tv = h.getView().findViewById(R.id.threadSpeed);
							h.setPb(pb);
							h.setTv(tv);
							h.configView(context);
							linearThreads.addView(h.getView());
						} catch (Exception ex) {
							Log.e(TAG, "Error: "+ex.getLocalizedMessage(), ex);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: "+e.getLocalizedMessage(), e);
		}
	}

	/**
	 * While downloading, the percentage from getPorc picks one of the 101 progress icons, and -1
	 * picks the "unknown" one. Any other value keeps the default icon.
	 */
	public int getNotificationIcon() {
		int i = R.drawable.notification;
		switch (estado) {
			case Constants.STATE_DOWNLOADING:
				int porc = getPorc();
				switch (porc) {
					case -1: 	i = R.drawable.notification_unknown; break;
					case 0: 	i = R.drawable.notification000; break;
					case 1: 	i = R.drawable.notification001; break;
					case 2: 	i = R.drawable.notification002; break;
					case 3: 	i = R.drawable.notification003; break;
					case 4: 	i = R.drawable.notification004; break;
					case 5: 	i = R.drawable.notification005; break;
					case 6: 	i = R.drawable.notification006; break;
					case 7: 	i = R.drawable.notification007; break;
					case 8: 	i = R.drawable.notification008; break;
					case 9: 	i = R.drawable.notification009; break;
					case 10: 	i = R.drawable.notification010; break;
					case 11: 	i = R.drawable.notification011; break;
					case 12: 	i = R.drawable.notification012; break;
					case 13: 	i = R.drawable.notification013; break;
					case 14: 	i = R.drawable.notification014; break;
					case 15: 	i = R.drawable.notification015; break;
					case 16: 	i = R.drawable.notification016; break;
					case 17: 	i = R.drawable.notification017; break;
					case 18: 	i = R.drawable.notification018; break;
					case 19: 	i = R.drawable.notification019; break;
					case 20: 	i = R.drawable.notification020; break;
					case 21: 	i = R.drawable.notification021; break;
					case 22: 	i = R.drawable.notification022; break;
					case 23: 	i = R.drawable.notification023; break;
					case 24: 	i = R.drawable.notification024; break;
					case 25: 	i = R.drawable.notification025; break;
					case 26: 	i = R.drawable.notification026; break;
					case 27: 	i = R.drawable.notification027; break;
					case 28: 	i = R.drawable.notification028; break;
					case 29: 	i = R.drawable.notification029; break;
					case 30: 	i = R.drawable.notification030; break;
					case 31: 	i = R.drawable.notification031; break;
					case 32: 	i = R.drawable.notification032; break;
					case 33: 	i = R.drawable.notification033; break;
					case 34: 	i = R.drawable.notification034; break;
					case 35: 	i = R.drawable.notification035; break;
					case 36: 	i = R.drawable.notification036; break;
					case 37: 	i = R.drawable.notification037; break;
					case 38: 	i = R.drawable.notification038; break;
					case 39: 	i = R.drawable.notification039; break;
					case 40: 	i = R.drawable.notification040; break;
					case 41: 	i = R.drawable.notification041; break;
					case 42: 	i = R.drawable.notification042; break;
					case 43: 	i = R.drawable.notification043; break;
					case 44: 	i = R.drawable.notification044; break;
					case 45: 	i = R.drawable.notification045; break;
					case 46: 	i = R.drawable.notification046; break;
					case 47: 	i = R.drawable.notification047; break;
					case 48: 	i = R.drawable.notification048; break;
					case 49: 	i = R.drawable.notification049; break;
					case 50: 	i = R.drawable.notification050; break;
					case 51: 	i = R.drawable.notification051; break;
					case 52: 	i = R.drawable.notification052; break;
					case 53: 	i = R.drawable.notification053; break;
					case 54: 	i = R.drawable.notification054; break;
					case 55: 	i = R.drawable.notification055; break;
					case 56: 	i = R.drawable.notification056; break;
					case 57: 	i = R.drawable.notification057; break;
					case 58: 	i = R.drawable.notification058; break;
					case 59: 	i = R.drawable.notification059; break;
					case 60: 	i = R.drawable.notification060; break;
					case 61: 	i = R.drawable.notification061; break;
					case 62: 	i = R.drawable.notification062; break;
					case 63: 	i = R.drawable.notification063; break;
					case 64: 	i = R.drawable.notification064; break;
					case 65: 	i = R.drawable.notification065; break;
					case 66: 	i = R.drawable.notification066; break;
					case 67: 	i = R.drawable.notification067; break;
					case 68: 	i = R.drawable.notification068; break;
					case 69: 	i = R.drawable.notification069; break;
					case 70: 	i = R.drawable.notification070; break;
					case 71: 	i = R.drawable.notification071; break;
					case 72: 	i = R.drawable.notification072; break;
					case 73: 	i = R.drawable.notification073; break;
					case 74: 	i = R.drawable.notification074; break;
					case 75: 	i = R.drawable.notification075; break;
					case 76: 	i = R.drawable.notification076; break;
					case 77: 	i = R.drawable.notification077; break;
					case 78: 	i = R.drawable.notification078; break;
					case 79: 	i = R.drawable.notification079; break;
					case 80: 	i = R.drawable.notification080; break;
					case 81: 	i = R.drawable.notification081; break;
					case 82: 	i = R.drawable.notification082; break;
					case 83: 	i = R.drawable.notification083; break;
					case 84: 	i = R.drawable.notification084; break;
					case 85: 	i = R.drawable.notification085; break;
					case 86: 	i = R.drawable.notification086; break;
					case 87: 	i = R.drawable.notification087; break;
					case 88: 	i = R.drawable.notification088; break;
					case 89: 	i = R.drawable.notification089; break;
					case 90: 	i = R.drawable.notification090; break;
					case 91: 	i = R.drawable.notification091; break;
					case 92: 	i = R.drawable.notification092; break;
					case 93: 	i = R.drawable.notification093; break;
					case 94: 	i = R.drawable.notification094; break;
					case 95: 	i = R.drawable.notification095; break;
					case 96: 	i = R.drawable.notification096; break;
					case 97: 	i = R.drawable.notification097; break;
					case 98: 	i = R.drawable.notification098; break;
					case 99: 	i = R.drawable.notification099; break;
					case 100: 	i = R.drawable.notification100; break;
				}
				break;
			case Constants.STATE_COMPLETE: 	i = R.drawable.notification100; break;
			case Constants.STATE_STOPPED: 	i = R.drawable.notification_waiting; break;
			case Constants.STATE_CANCELLED: 	i = R.drawable.notification_warning; break;
			case Constants.STATE_DOWNLOAD_ERROR: 	i = R.drawable.notification_warning; break;
			case Constants.STATE_CREATING_FILE: 	i = R.drawable.notification_waiting; break;
		}
		return i;
	}
	
	/**
	 * The division is in double, so a zero size throws nothing. With bytes downloaded it gives
	 * Infinity, Math.round returns Long.MAX_VALUE, and the int cast keeps its low 32 bits, giving
	 * -1. With nothing downloaded it gives NaN, which rounds to 0.
	 */
	private int getPorc() {
		int p = -1;
		try {
			p = (int) Math.round(this.getDownloaded() * 100.0 / this.getSize());
		} catch (Exception e) {}
		return p;
	}
	
	/**
	 * Posts when forced, when 1.5 s have passed since the last post, or whenever the state is
	 * neither downloading nor creating the file, so final states are never held back.
	 */
	public void notify(Context c, boolean forced) {
		if (forced || System.currentTimeMillis()-lastNot>1500 || (estado!=Constants.STATE_DOWNLOADING && estado!=Constants.STATE_CREATING_FILE)) {
			lastNot = System.currentTimeMillis();
			updateNotification(c);
		}
	}
	
	/**
	 * Builds this instance's builder once, filled with the initial "connecting" text for the file.
	 */
	private void prepareNotification(Context c) {
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(c);
			initializeNotification(c, mBuilder, this);
		}
	}
	
	/**
	 * A cancelled or stopped download has its notification removed and nothing is posted. Every
	 * other state rewrites the builder's texts, and the notification is re-posted under the same
	 * id, replacing the earlier one.
	 */
	private void updateNotification(Context c) {
		prepareNotification(c);
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(c);
		}
		switch (estado) {
			case Constants.STATE_CANCELLED: 
			case Constants.STATE_STOPPED:
				cancelNotification(getIdNotificacion(), c);
				return;
			case Constants.STATE_CREATING_FILE:
				String title = c.getString(R.string.creating_file_for)+getFile().getName();
				initializeNotification(c, mBuilder, title, title, c.getString(R.string.creating_file_for)+getFile().getName());
				break;
			case Constants.STATE_DOWNLOADING:
				initializeNotification(c, mBuilder, this.getName(), this.getName(), this.getAverageSpeed()+" "+this.getExtraData(c));
				break;
			case Constants.STATE_COMPLETE:
				initializeNotification(c, mBuilder, this.getName(), this.getName(), "");
				break;
			case Constants.STATE_DOWNLOAD_ERROR:
				initializeNotification(c, mBuilder, c.getString(R.string.error_downloading)+" "+this.getName(), c.getString(R.string.error_downloading)+" "+this.getName(), "");
				break;
		}
		notifica(getIdNotificacion(), mBuilder.build(), c);
	}

	/**
	 * Each call gives the Intent a new action based on the current time. It then does not match an
	 * earlier Intent, so PendingIntent.getActivity with request code 0 returns a new PendingIntent
	 * instead of an existing one. The notification is ongoing and not auto-cancelled, in every
	 * state.
	 */
	private static NotificationCompat.Builder initializeNotification(Context c, NotificationCompat.Builder builder, String ticker, String title, String body) {
		int drawable = R.drawable.notification;
		Intent notiIntent = new Intent(c, Main.class);
		notiIntent.setAction("actionstring" + System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notiIntent, 0);
		builder.setContentIntent(contentIntent)
	            .setSmallIcon(drawable)
	            .setOngoing(true)
				.setOnlyAlertOnce(true)
	            .setTicker(ticker)
	            .setContentTitle(title)
	            .setContentText(body)
				.setAutoCancel(false)
	            .build();
		return builder;
	}
	
	/**
	 * Initial texts for a new builder: ticker and title show the file name after the "downloading"
	 * text, and the body shows the connecting text.
	 */
	private static NotificationCompat.Builder initializeNotification(Context c, NotificationCompat.Builder builder, Descarga descarga) {
		String ticker = c.getString(R.string.descargando)+" "+descarga.getFile().getName();
		String title = ticker;
		String text = c.getString(R.string.connecting);
		return initializeNotification(c, builder, ticker, title, text);
	}
	
	/**
	 * Posts through the cached manager. cancelNotification looks the service up again instead.
	 */
	private static void notifica(int id, Notification not, Context mContext) {
		getNotificationManager(mContext).notify(id, not);
	}
	
	private static void cancelNotification(int id, Context mContext) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
		mNotificationManager.cancel(id);
	}

	public void setLastUpdate(long lastUp) {
		lastUpdate = lastUp;
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public boolean isAutoStart() {
		return autoStart;
	}
	
	public void setAutoStart(boolean b) {
		this.autoStart = b;
	}
	
}
