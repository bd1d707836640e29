/*
 * Holds the integer codes and string keys shared across the downloader: action codes, two separate
 * sets of state codes, download operation codes, parameter keys, menu ids and an action string.
 */
package com.lansaza.downloader;

public class Constants {
	// Actions
	public static final int ACTION_START_DOWNLOAD = 0;
	public static final int ACTION_STOP_DOWNLOAD = 1;
	public static final int ACTION_STOP_ALL_DOWNLOADS = 2;
	public static final int ACTION_START_ALL_DOWNLOADS = 3;

	// Estados
	public static final int STATE_IDLE=1001;
	public static final int STATE_CONNECTING=1002;
	public static final int STATE_DOWNLOADING=1003;
	public static final int STATE_STOPPED=1004;
	public static final int STATE_ERROR=1005;

	/**
	 * Values 1, 2, 3 and 5 also coincide with action and operation codes, so compare them only
	 * against other state values.
	 */
	public static final int STATE_CANCELLED = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_DOWNLOAD_ERROR = 3;
	public static final int STATE_CREATING_FILE = 5;
	
	// Descargas
	public static final int RESUME_ALL_DOWNLOADS = 0;
	public static final int RESUME_SINGLE_DOWNLOAD = 1;
	public static final int DELETE_UNFINISHED_DOWNLOAD = 2;
	public static final int STREAM_DOWNLOAD = 3;
	public static final int DELETE_FINISHED_DOWNLOAD_KEEP_FILE = 4;
	public static final int DELETE_FINISHED_DOWNLOAD_AND_FILE = 5;
	public static final int CANCEL_ALL_DOWNLOADS = 6;
	public static final int ADD_SINGLE_DOWNLOAD = 7;
	public static final int ADD_BATCH_DOWNLOAD = 8;
	/**
	 * Sits far outside the 0 to 8 range of the operation codes, so it cannot be mistaken for a
	 * real operation.
	 */
	public static final int NO_ADD = -9999;
	
	// Otros
	public static final int MAX_TIME_AVG_SPEED = 5000;
	
	// Parametros
	public static final String PARAM_URL = "com.lansaza.downloader.url";
	public static final String PARAM_ORIGIN = "com.lansaza.downloader.origin";
	public static final String PARAM_PARAMS = "com.lansaza.downloader.params";
	public static final String PARAM_USER_AGENT = "com.lansaza.downloader.useragent";
	public static final String PARAM_COOKIE = "com.lansaza.downloader.cookie";
	public static final String PARAM_DESCARGA = "com.lansaza.downloader.descarga";
	public static final String PARAM_DESCARGAS = "com.lansaza.downloader.descargas";
	public static final String PARAM_TARGET = "com.lansaza.downloader.destino";
	public static final String PARAM_CONTENT_LENGTH = "com.lansaza.downloader.contentlength";
	public static final String PARAM_AUTOSTART = "com.lansaza.downloader.autostart";
	public static final String PARAM_USERNAME = "com.lansaza.downloader.username";
	public static final String PARAM_PASSWORD = "com.lansaza.downloader.password";
	public static final String PARAM_ID = "com.lansaza.downloader.id";
	public static final String PARAM_SHOW_DIALOG = "com.lansaza.downloader.show_dialog";
	public static final String PARAM_PORT = "com.lansaza.downloader.port";

	// Misc
	public static final int MENU_ADD_ALL = 1;
	public static final int MENU_DOWNLOAD = 2;

	// Acciones
	public static final String ACTION = "com.example.sy.premium.action";
}
