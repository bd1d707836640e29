/*
 * Stores download records in an SQLite table named descargas and turns rows back into Descarga
 * objects. Instance methods each open the database, run their query and close it again. The static
 * updateDescarga instead writes through one shared instance and uses a static flag to make writers
 * wait their turn. After each insert or delete, DescargaContainer.reloadDescargas is called so
 * that the list held in memory follows the table. Upgrades add columns step by step from schema
 * version 4 up to 13.
 */
package com.lansaza.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lansaza.downloader.objects.Descarga;

import java.util.ArrayList;

/**
 * Map Interface with database.<br/>
 * Avoids multiple connections to database for the same list.
 *
 */
@SuppressWarnings({"WeakerAccess", "DanglingJavadoc", "unused"})
public class DescargaDBAdapter {

  private static final String TAG = "DescargaDBAdapter";
  // Column names, used both by the SQL in this class and as ContentValues keys. They must match
  // the names in DATABASE_DESCARGA_CREATE and in the ALTER TABLE steps.
  public static final String KEY_DESCARGA_ID	     = "_id",
		                             KEY_DESCARGA_URL    = "url",
		                             KEY_DESCARGA_DESTINO = "destino",
                                 KEY_DESCARGA_PROGRESO = "progreso",
                                 KEY_DESCARGA_ESTADO = "estado",
                                 KEY_DESCARGA_SIZE = "size",
                                 KEY_DESCARGA_DOWNLOADED = "downloaded",
                                 KEY_DESCARGA_TIME = "time",
		                             KEY_DESCARGA_COMPLETE = "complete",
                                 KEY_DESCARGA_USER_AGENT = "user_agent",
                                 KEY_DESCARGA_ORIGIN = "origin",
                                 KEY_DESCARGA_COOKIE = "cookie",
                                 KEY_DESCARGA_USERNAME = "username",
                                 KEY_DESCARGA_PASSWORD = "password",
                                 KEY_DESCARGA_PARAMS = "params",
                                 KEY_DESCARGA_ISCONFIG = "isconfig",
                                 KEY_DESCARGA_CHUNKS = "chunks",
                                 KEY_DESCARGA_CHUNKS_INFO = "chunk_info",
                                 KEY_DESCARGA_ORDEN = "download_order",
                                 KEY_DESCARGA_PORT = "port",
                                 KEY_DESCARGA_SHOW_DIALOG = "show_dialog";

  // Full schema at the current version. onUpgrade must produce the same columns, because fresh
  // installs use this string and upgraded ones do not.
  private static final String DATABASE_DESCARGA_CREATE =
		  "create table descargas (_id integer primary key autoincrement, "
		    + "url text, destino text, progreso text, estado integer, size integer, "
        + "downloaded integer, time integer, complete integer, user_agent text, "
        + "origin text, cookie text, username text, password text, params text, "
        + "isconfig integer, chunks integer, chunk_info text, download_order integer, "
        + "port integer, show_dialog integer)";
  public static final String DATABASE_DESCARGA_TABLE = "descargas";
  public static final String DATABASE_NAME = "descargas";
  // The end of onUpgrade checks that the steps reached this version, so raising it needs a new
  // step there, or old data is dropped.
  private static final int DATABASE_VERSION = 13;
  private static final boolean debug = false;

  // Context handed to each new DatabaseHelper and to DescargaContainer.reloadDescargas.
  private final Context mCtx;

  // True only between a successful open and the next close, so mDb can be used only while it is
  // set.
  private boolean isOpen = false;
  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mDb;
  // Shared instance used only by the static create, destroy and updateDescarga. Instance methods
  // act on whatever adapter they are called on.
  private static DescargaDBAdapter db = null;
  // Callers of updateDescarga poll this flag every 100 ms; the method is synchronized as well, so
  // updates through it run one after another.
  private static boolean isUpdating = false;

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Builds the complete current table in one step, so no upgrade steps run on a new install.
      db.execSQL(DATABASE_DESCARGA_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The checks are separate ifs in rising order and each one bumps oldVersion, so an older
      // database runs every later step. For example, starting at 9 adds chunks, chunk_info,
      // download_order and port and ends at 13, which keeps the data.
      if (oldVersion == 4) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN cookie text");
        oldVersion++;
      }
      if (oldVersion == 5) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN username text");
        db.execSQL("ALTER TABLE descargas ADD COLUMN password text");
        oldVersion++;
      }
      if (oldVersion == 6) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN isconfig integer");
        oldVersion++;
      }
      if (oldVersion == 7) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN show_dialog integer");
        oldVersion++;
      }
      if (oldVersion == 8) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN params text");
        oldVersion++;
      }
      if (oldVersion == 9) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN chunks integer");
        oldVersion++;
      }
      if (oldVersion == 10) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN chunk_info text");
        oldVersion++;
      }
      if (oldVersion == 11) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN download_order integer");
        oldVersion++;
      }
      if (oldVersion == 12) {
        db.execSQL("ALTER TABLE descargas ADD COLUMN port integer");
        oldVersion++;
      }
      // Any start that never reaches DATABASE_VERSION, such as 3 or anything above it, drops the
      // table and recreates it empty.
      if (oldVersion != DATABASE_VERSION) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS descargas");
        onCreate(db);
      }
    }
  }

  // Makes the shared instance if there is none yet and opens it in both cases.
  private static void create(Context c){
    if(DescargaDBAdapter.db==null)
      DescargaDBAdapter.db = new DescargaDBAdapter(c);
    DescargaDBAdapter.db.open();
  }

  // Closes and clears the shared instance. When there is none, close throws, the exception is
  // swallowed, and the field stays null.
  public static void destroy(){
    try{
      DescargaDBAdapter.db.close();
    }catch(Exception ex){    }
    DescargaDBAdapter.db = null;
  }

  public DescargaDBAdapter(Context ctx) {
    this.mCtx = ctx;
  }

  // Keeps building a new helper and retrying getWritableDatabase, with no pause, until one call
  // succeeds. A repeated call on an open adapter returns at once. Returns this so calls can be
  // chained.
  public DescargaDBAdapter open() throws SQLException {
    while(!this.isOpen) {
      this.mDbHelper = new DatabaseHelper(this.mCtx);
      try {
        this.mDb = this.mDbHelper.getWritableDatabase();
        this.isOpen = true;
      }catch(Exception ex){
        Log.e(TAG,"Error: "+ex.getLocalizedMessage());
      }
    }
      return this;
  }

  public void close() {
    if(this.isOpen) this.mDbHelper.close();
    this.isOpen = false;
  }

  // Wraps the value as an SQL string literal and doubles the quotes inside it, so it's becomes
  // 'it''s'. A null input makes replace throw, and then the literal '' is returned instead.
  private String escape(String entrada) {
    String salida = "''";
    try{
      salida = "'"+entrada.replace("'","''")+"'";
    }catch(Exception ex){
      Log.e(TAG, "Error escapando: " + ex.getLocalizedMessage());
    }
    return salida;
  }

  // The result comes straight from Auth.md5 applied to the given string.
  public String getHash(String string){
    return Auth.md5(string);
  }

  // Sends raw SQL to mDb, so the adapter must already be open. Most methods here close it when
  // they finish.
  public void beginTransaction() {
    this.mDb.execSQL("BEGIN");
  }

  public void commit() {
    this.mDb.execSQL("COMMIT");
  }

  // Reads every row, ordered by download_order from lowest to highest. An empty table gives an
  // empty list.
  public synchronized ArrayList<Descarga> getDescargas() {
    ArrayList<Descarga> descargas = new ArrayList<>();
    this.open();
    Cursor c =
            this.mDb.rawQuery("SELECT * FROM "+ DATABASE_DESCARGA_TABLE +" ORDER BY "+ KEY_DESCARGA_ORDEN+" ASC", null);
    for(c.moveToFirst();!c.isAfterLast();c.moveToNext())
      descargas.add(rowToDescarga(c));
    c.close();
    this.close();
    return descargas;
  }

  public synchronized Descarga getDescarga(int id) {
    Descarga d = null;
    Cursor c = null;
    try {
      this.open();
      // When no row matches, moveToFirst leaves the cursor without a row and rowToDescarga throws.
      // The catch then leaves d null, which callers read as not found.
      c = this.mDb.rawQuery("SELECT * FROM " + DATABASE_DESCARGA_TABLE + " WHERE " + KEY_DESCARGA_ID + " = " + id, null);
      c.moveToFirst();
      d = rowToDescarga(c);
    } catch (Exception ex) {
      Log.e(TAG, "Error GetDescarga Int: " + ex.getLocalizedMessage());
    }
    if(c!=null && !c.isClosed())
      c.close();
    this.close();
    return d;
  }

  // Matches the exact url; only the first row is used.
  public synchronized Descarga getDescarga(String url) {
    Descarga d = null;
    Cursor c = null;
    try{
      this.open();
      c = this.mDb.rawQuery("SELECT * FROM " + DATABASE_DESCARGA_TABLE + " WHERE " + KEY_DESCARGA_URL + " = "+escape(url), null);
      c.moveToFirst();
      d = rowToDescarga(c);
    } catch (Exception ex) {
      Log.e(TAG, "Error GetDescarga String: " + ex.getLocalizedMessage());
    }
    if(c!=null && !c.isClosed())
      c.close();
    this.close();
    return d;
  }

  // Inserts only when no row has the same url. Otherwise it returns -1 and changes nothing. The
  // insert returns the new row id, or -1 on failure.
  public synchronized long addDescarga(Descarga d) {
    Descarga des = this.getDescarga(d.getUrl());
    long l = -1;
    if (des == null) {
      this.open();
      // With no url match, this delete only clears an old row that has the same id. It also
      // reloads the container once.
      this.removeDescarga(d);
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_DESCARGA_URL, d.getUrl());
      initialValues.put(KEY_DESCARGA_DESTINO, d.getDestino());
      initialValues.put(KEY_DESCARGA_PROGRESO, d.getProgreso());
      initialValues.put(KEY_DESCARGA_ESTADO, d.getEstado());
      initialValues.put(KEY_DESCARGA_SIZE, d.getSize());
      initialValues.put(KEY_DESCARGA_DOWNLOADED, d.getDownloaded());
      initialValues.put(KEY_DESCARGA_TIME, d.getTime());
      initialValues.put(KEY_DESCARGA_COMPLETE, d.getComplete());
      initialValues.put(KEY_DESCARGA_USER_AGENT, d.getUserAgent());
      initialValues.put(KEY_DESCARGA_ORIGIN, d.getReferer());
      initialValues.put(KEY_DESCARGA_COOKIE, d.getCookie());
      initialValues.put(KEY_DESCARGA_USERNAME, d.getUsername());
      initialValues.put(KEY_DESCARGA_PASSWORD, d.getPassword());
      initialValues.put(KEY_DESCARGA_ISCONFIG, d.getIsConfig());
      initialValues.put(KEY_DESCARGA_SHOW_DIALOG, d.getShow_dialog());
      initialValues.put(KEY_DESCARGA_PARAMS, d.getParams());
      initialValues.put(KEY_DESCARGA_CHUNKS, d.getChunks());
      initialValues.put(KEY_DESCARGA_CHUNKS_INFO, d.getChunkInfo());
      initialValues.put(KEY_DESCARGA_ORDEN, d.getOrder());

      // Leaves out port, so new rows store NULL there, and rowToDescarga never reads that column.
      try {
        l = this.mDb.insert(DATABASE_DESCARGA_TABLE, null, initialValues);
      } catch (Exception ex) {
        Log.e(TAG, "Error AddDescarga: " + ex.getLocalizedMessage());
      }
      this.close();
      DescargaContainer.reloadDescargas(mCtx);
    }
    return l;
  }

  // Waits in 100 ms steps while another update holds isUpdating, then sets the flag itself.
  // Together with the class lock this runs updates one at a time. The shared instance stays open
  // afterwards.
  public static synchronized int updateDescarga(Context c, Descarga d, boolean forcedSize) {
    while(isUpdating) {
      try {
        Thread.sleep(100);
      } catch (Exception ex) {
      }
    }
    isUpdating = true;
    if(DescargaDBAdapter.db==null)
      DescargaDBAdapter.create(c);

    boolean done = false;
    int i = -1;
    // Retries the whole write every 100 ms until an update runs without an exception. If the open
    // fails, the shared instance is rebuilt first.
    while(!done){
      try{
        DescargaDBAdapter.db.open();
      }catch(Exception ex){
        DescargaDBAdapter.create(c);
      }
      ContentValues initialValues = new ContentValues();
      try {
        initialValues.put(KEY_DESCARGA_URL, d.getUrl());
        initialValues.put(KEY_DESCARGA_DESTINO, d.getDestino());
        // An empty progress string keeps the stored value, because the column is only put into the
        // update when it has text.
        if (d.getProgreso().length() != 0)
          initialValues.put(KEY_DESCARGA_PROGRESO, d.getProgreso());
        initialValues.put(KEY_DESCARGA_ESTADO, d.getEstado());
        // A size of 0 or less would overwrite a known total, so it is written only when it is
        // positive or forcedSize is set.
        if ((d.getSize() > 0) || (forcedSize))
          initialValues.put(KEY_DESCARGA_SIZE, d.getSize());
        initialValues.put(KEY_DESCARGA_DOWNLOADED, d.getDownloaded());
        // Stores the time of this write, not d.getTime().
        initialValues.put(KEY_DESCARGA_TIME, System.currentTimeMillis());
        initialValues.put(KEY_DESCARGA_COMPLETE, d.getComplete());
        initialValues.put(KEY_DESCARGA_USER_AGENT, d.getUserAgent());
        initialValues.put(KEY_DESCARGA_ORIGIN, d.getReferer());
        initialValues.put(KEY_DESCARGA_COOKIE, d.getCookie());
        initialValues.put(KEY_DESCARGA_USERNAME, d.getUsername());
        initialValues.put(KEY_DESCARGA_PASSWORD, d.getPassword());
        initialValues.put(KEY_DESCARGA_ISCONFIG, d.getIsConfig());
        initialValues.put(KEY_DESCARGA_SHOW_DIALOG, d.getShow_dialog());
        initialValues.put(KEY_DESCARGA_PARAMS, d.getParams());
        initialValues.put(KEY_DESCARGA_CHUNKS, d.getChunks());
        initialValues.put(KEY_DESCARGA_ORDEN, d.getOrder());

        String chunkInfo = d.getChunkInfo();
        // Chunk info of 8 characters or fewer leaves the stored value unchanged.
        if (chunkInfo.length() > 8) {
          initialValues.put(KEY_DESCARGA_CHUNKS_INFO, d.getChunkInfo());
        }
        if(DescargaDBAdapter.db==null){
          Log.w(TAG, "Recreating DB!");
          DescargaDBAdapter.create(c);
        }
        // Matches by id only and returns the number of rows changed. That is 0 when the id has no
        // row.
        i = DescargaDBAdapter.db.mDb.update(DATABASE_DESCARGA_TABLE, initialValues, KEY_DESCARGA_ID + " = " + d.getId(), null);
        done = true;
      }catch(Exception ex){
        Log.e(TAG, "Error updating: " + ex.getLocalizedMessage() + " ["+d.getId()+"]");
        Log.e(TAG, "Waiting...");
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }
      }
    }
    isUpdating = false;
    return i;
  }

  // Deletes rows matching the id or the url, so one call can remove several rows. Callers share
  // one adapter across threads, so each call opens the database itself.
  public synchronized int removeDescarga(Descarga d) {
    int i = -1;
    try{
      this.open();
      // The url is escaped, but the id is joined into the SQL as a number. The adapter is left
      // open afterwards.
      i = this.mDb.delete(DATABASE_DESCARGA_TABLE, KEY_DESCARGA_ID + " = " + d.getId() + " OR " + KEY_DESCARGA_URL + " = " + escape(d.getUrl()), null);
    } catch (Exception ex) {
      Log.e(TAG, "Error: " + ex.getLocalizedMessage());
    }
    DescargaContainer.reloadDescargas(mCtx);
    return i;
  }

  // The cursor must be on a row. Columns are found by name, so the order of SELECT * does not
  // matter. SQLite NULL in integer columns comes back as 0.
  private Descarga rowToDescarga(Cursor c) {
    Descarga d = new Descarga();
    d.setId(c.getInt(c.getColumnIndex(KEY_DESCARGA_ID)));
    d.setUrl(c.getString(c.getColumnIndex(KEY_DESCARGA_URL)));
    d.setDestino(c.getString(c.getColumnIndex(KEY_DESCARGA_DESTINO)));
    d.setProgreso(c.getString(c.getColumnIndex(KEY_DESCARGA_PROGRESO)));
    d.setEstado(c.getInt(c.getColumnIndex(KEY_DESCARGA_ESTADO)));
    d.setSize(c.getLong(c.getColumnIndex(KEY_DESCARGA_SIZE)));
    d.setDownloaded(c.getLong(c.getColumnIndex(KEY_DESCARGA_DOWNLOADED)));
    d.setTime(c.getLong(c.getColumnIndex(KEY_DESCARGA_TIME)));
    d.setComplete(c.getInt(c.getColumnIndex(KEY_DESCARGA_COMPLETE)));
    d.setUserAgent(c.getString(c.getColumnIndex(KEY_DESCARGA_USER_AGENT)));
    d.setReferer(c.getString(c.getColumnIndex(KEY_DESCARGA_ORIGIN)));
    d.setCookie(c.getString(c.getColumnIndex(KEY_DESCARGA_COOKIE)));
    d.setUsername(c.getString(c.getColumnIndex(KEY_DESCARGA_USERNAME)));
    d.setPassword(c.getString(c.getColumnIndex(KEY_DESCARGA_PASSWORD)));
    d.setIsConfig(c.getInt(c.getColumnIndex(KEY_DESCARGA_ISCONFIG)));
    // Only a stored 1 counts as true. NULL, 0 and any other number become false.
    d.setShow_dialog(c.getInt(c.getColumnIndex(KEY_DESCARGA_SHOW_DIALOG)) == 1);
    d.setParams(c.getString(c.getColumnIndex(KEY_DESCARGA_PARAMS)));
    d.setChunks(c.getInt(c.getColumnIndex(KEY_DESCARGA_CHUNKS)));
    d.setChunkInfo(c.getString(c.getColumnIndex(KEY_DESCARGA_CHUNKS_INFO)));
    d.setOrder(c.getInt(c.getColumnIndex(KEY_DESCARGA_ORDEN)));

    // A size of 1024 or less is taken as unknown. A stored 512 becomes -1, and 2048 is kept.
    if(d.getSize()<=1024){
      d.setSize(-1);
    }
    return d;
  }
}
