/*
 * Checks the rules behind downloads, mostly without a server. These cover how Descarga moves
 * between estados and completion as bytes are counted, and how procesa turns byte counts and
 * elapsed milliseconds into size, speed and time-left text. They also cover which speed samples
 * enter the average, how DescargaDBAdapter stores, reads and upgrades rows, and the chunk and
 * parameter string forms. The rest checks file-type and notification-icon choice, the file name
 * taken from a response, and the Auth and BasicAuth encodings, with Robolectric supplying context
 * and resources.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lansaza.downloader.objects.Descarga;
import com.lansaza.downloader.objects.TimeSpeed;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Stack;

/** The rules downloads rest on: state, progress, speed, sizes, stored forms, names, hashes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

    /**
     * 1048576 bytes. The "MB" texts below come from dividing by this.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void downloadedCountDrivesCompleteAndEstado() {
        Descarga d = new Descarga();
        d.setSize(100);
        d.setEstado(1003);
        // Reaching the size sets complete to 1 and estado to 2.
        d.setDownloaded(100);
        assertEquals(1, d.getComplete());
        assertEquals(2, d.getEstado());
        // Dropping below the size clears complete but leaves estado at 2. isComplete then returns
        // true and sets complete back to 1, so it goes by estado.
        d.setDownloaded(50);
        assertEquals(0, d.getComplete());
        assertEquals(2, d.getEstado());
        assertTrue(d.isComplete());
        assertEquals(1, d.getComplete());

        Descarga unknown = new Descarga();
        unknown.setDownloaded(0);
        // Without a size, zero downloaded bytes do not count as complete.
        assertFalse(unknown.isComplete());
        for (int estado : new int[]{1, 3, 1004}) {
            unknown.setEstado(estado);
            assertTrue(unknown.isStopped());
        }
        unknown.setEstado(1003);
        assertFalse(unknown.isStopped());
    }

    @Test
    public void progressTextSizesAndTimeEstimate() {
        Descarga unknown = new Descarga();
        // 1500000 bytes arrive in 1000 ms from 0. 1500000 / 1048576 gives "1.43MB", and 1500000
        // B/s / 1024 = 1464.8 rounds to "1465 KB/s".
        unknown.procesa(new Stack<TimeSpeed>(), 1500000, -1, 1000, 0);
        assertEquals("1.43MB", unknown.getDownloadedSize());
        assertEquals("Total file size unknown", unknown.getTotalSize());
        assertEquals(1, unknown.getSize());
        assertEquals("1465 KB/s", unknown.getAverageSpeed());

        Descarga known = new Descarga();
        known.setSize(10 * MB);
        known.setDownloaded(5 * MB);
        known.setTime(System.currentTimeMillis()); // older progress text is cleared on read
        // 512 KB arrive in 1000 ms, from 5 MB - 512 KB up to 5 MB, so the speed is 512 KB/s. The 5
        // MB left then take 5120 / 512 = 10 s.
        known.procesa(new Stack<TimeSpeed>(), 5 * MB, 10 * MB, 1000, 5 * MB - 512 * 1024);
        assertEquals("50% | 10s", known.getProgreso());
        assertEquals("5.0MB", known.getDownloadedSize());
        assertEquals("10.0MB", known.getTotalSize());

        // 2 KB/s: 3725 s left gives hours, 125 s gives minutes.
        known.setDownloaded(0);
        // Downloaded stays 0, so the text shows 0%. The step from -2048 to 0 in 1000 ms gives 2
        // KB/s, and 3725 s splits into 1 h, 2 m and 5 s.
        known.procesa(new Stack<TimeSpeed>(), 0, 3725 * 2048, 1000, -2048);
        assertEquals("0% | 1h, 2m, 5s", known.getProgreso());
        known.procesa(new Stack<TimeSpeed>(), 0, 125 * 2048, 1000, -2048);
        // With no whole hours, the hour part is left out.
        assertEquals("0% | 2m, 5s", known.getProgreso());
    }

    @Test
    public void speedAverageDropsOutOfRangeAndOldSamples() throws Exception {
        Descarga d = new Descarga();
        Stack<TimeSpeed> stack = new Stack<>();
        TimeSpeed old = new TimeSpeed(4000);
        Field time = TimeSpeed.class.getDeclaredField("time");
        time.setAccessible(true);
        // The sample's time is set by reflection to 1 s past MAX_TIME_AVG_SPEED. The first average
        // of 100, rather than (4000 + 100) / 2, shows the old sample is dropped.
        time.set(old, System.currentTimeMillis() - Constants.MAX_TIME_AVG_SPEED - 1000);
        stack.push(old);
        d.procesa(stack, 100 * 1024, -1, 1000, 0);
        assertEquals(100.0, d.getSpeed(), 0);
        d.procesa(stack, 300 * 1024, -1, 1000, 0);
        assertEquals(200.0, d.getSpeed(), 0);
        // 6000 KB/s shows as the current speed but stays out of the average. The next average,
        // 266, matches (100 + 300 + 400) / 3 = 266.67 cut to a whole number.
        d.procesa(stack, 6000 * 1024, -1, 1000, 0);
        assertEquals("6000 KB/s", d.getCurrentSpeed());
        d.procesa(stack, 400 * 1024, -1, 1000, 0);
        assertEquals(266.0, d.getSpeed(), 0);
        assertEquals(4, stack.size());
    }

    @Test
    public void storedSizesUpToOneKbReadAsUnknown() {
        DescargaDBAdapter db = new DescargaDBAdapter(app);
        db.addDescarga(new Descarga(0, "http://127.0.0.1/small", "/tmp/small", 1004, "", 512, 0, "", "", "", 0));
        db.addDescarga(new Descarga(0, "http://127.0.0.1/big", "/tmp/big", 1004, "", 2048, 0, "", "", "", 1));
        List<Descarga> all = db.getDescargas();
        assertEquals(2, all.size());
        // The stored 512 reads back as -1, while 2048 keeps its value.
        assertEquals(-1, all.get(0).getSize());
        assertEquals(2048, all.get(1).getSize());
    }

    @Test
    public void fileTypesByExtension() {
        assertEquals("Video", Descarga.getFileType("mp4"));
        assertEquals("Audio", Descarga.getFileType("mp3"));
        assertEquals("Image", Descarga.getFileType("png"));
        assertEquals("Comic", Descarga.getFileType("cbz"));
        assertEquals("Android application", Descarga.getFileType("apk"));
        assertEquals("Other", Descarga.getFileType("zip"));
        // Only the extension in the final path segment counts. The dot in the "a.b" folder is
        // ignored.
        assertEquals("Video", Descarga.getFileTypeUrl("http://127.0.0.1/a.b/clip.mkv"));
    }

    @Test
    public void chunkInfoAndParamsRoundTrip() {
        Descarga d = new Descarga();
        d.addHilo(app, 0, 1000, 400, 1000);
        d.addHilo(app, 1000, 2500, 0, 1500);
        String info = d.getChunkInfo();
        Descarga back = new Descarga();
        back.setChunkInfo(info);
        back.processChunks(app);
        assertEquals(2, back.getHilos().size());
        Descarga.Hilo h = back.getHilos().get(1);
        assertEquals(Arrays.asList(1000L, 2500L, 0L, 1500L),
                Arrays.asList(h.getStart(), h.getFinish(), h.getDownloaded(), h.getTarget()));
        assertEquals(info, back.getChunkInfo());
        // The rebuilt downloaded count is the sum over chunks: 400 + 0.
        assertEquals(400, back.getDownloaded());
        // One entry with a non-numeric field makes processChunks drop every chunk, the valid ones
        // included, and reset downloaded to 0.
        back.setChunkInfo(info + ";5-x-0-1");
        back.processChunks(app);
        assertTrue(back.getHilos().isEmpty());
        assertEquals(0, back.getDownloaded());

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("a", "1"));
        params.add(new BasicNameValuePair("b", "two words"));
        d.setParams(params);
        // Names and values are joined with ":::" and pairs with ";;;". Spaces in values are kept
        // as they are.
        assertEquals("a:::1;;;b:::two words", d.getParams());
        List<NameValuePair> read = d.getParamsList();
        assertEquals(2, read.size());
        assertEquals("b", read.get(1).getName());
        assertEquals("two words", read.get(1).getValue());
    }

    @Test
    public void notificationIconFollowsStateAndPercent() {
        Descarga d = new Descarga();
        d.setSize(200);
        d.setDownloaded(100);
        d.setEstado(1003);
        // 100 of 200 bytes is 50%, which selects notification050 while estado is 1003.
        assertEquals(R.drawable.notification050, d.getNotificationIcon());
        d.setEstado(1004);
        assertEquals(R.drawable.notification_waiting, d.getNotificationIcon());
        d.setEstado(3);
        assertEquals(R.drawable.notification_warning, d.getNotificationIcon());
        // Estado 2 selects notification100 even though only half the size is downloaded.
        d.setEstado(2);
        assertEquals(R.drawable.notification100, d.getNotificationIcon());
    }

    @Test
    public void contentDispositionNameOrUrlSegment() {
        Uri uri = Uri.parse("http://127.0.0.1/dir/file.bin");
        BasicHttpResponse ok = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        assertEquals("file.bin", Downloader.getFileName(ok, uri));
        ok.addHeader("Content-Disposition", "attachment; filename=\"a/b+c.zip\"");
        // The header's name wins, cut after its last "/", with "+" read as a space.
        assertEquals("b c.zip", Downloader.getFileName(ok, uri));
        BasicHttpResponse missing = new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found");
        missing.addHeader("Content-Disposition", "attachment; filename=x.zip");
        // On the 404 answer the header is ignored and the URL segment is used.
        assertEquals("file.bin", Downloader.getFileName(missing, uri));
    }

    @Test
    public void md5HexAndBasicAuthEncoding() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Auth.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Auth.md5("a"));
        // "user:pass", "user:pas" and "user:pa" are 9, 8 and 7 bytes, so their Base64 ends with
        // no, one and two "=" signs. The last password adds a non-ASCII character, encoded with
        // the default charset as getBytes() does.
        for (String pass : new String[]{"pass", "pas", "pa", "p\u00e9"}) {
            assertEquals(Base64.getEncoder().encodeToString(("user:" + pass).getBytes()),
                    BasicAuth.encode("user", pass));
        }
    }

    @Test
    public void databaseUpgradesFromTenAndRebuildsFromThree() {
        SQLiteDatabase old = openOld(10, "create table descargas (_id integer primary key autoincrement, "
                + "url text, destino text, progreso text, estado integer, size integer, downloaded integer, "
                + "time integer, complete integer, user_agent text, origin text, cookie text, username text, "
                + "password text, params text, isconfig integer, chunks integer, show_dialog integer)");
        old.execSQL("insert into descargas (url, destino, estado, size, downloaded, complete, chunks)"
                + " values ('http://127.0.0.1/f.zip', '/tmp/f.zip', 1004, 4096, 10, 0, 1)");
        old.close();
        List<Descarga> kept = new DescargaDBAdapter(app).getDescargas();
        assertEquals(1, kept.size());
        assertEquals("http://127.0.0.1/f.zip", kept.get(0).getUrl());
        assertEquals(4096, kept.get(0).getSize());
        assertEquals("", kept.get(0).getProgreso()); // an old row without progress text still updates
        assertEquals(1, DescargaDBAdapter.updateDescarga(app, kept.get(0), false));
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(
                app.getDatabasePath("descargas").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Opening through the adapter upgraded the file to version 13 and added chunk_info,
        // download_order and port, keeping the row.
        assertEquals(13, upgraded.getVersion());
        Cursor c = upgraded.rawQuery("select chunk_info, download_order, port from descargas", null);
        assertEquals(1, c.getCount());
        c.close();
        upgraded.close();

        // Deleted so that openOld creates a fresh version-3 file instead of altering the upgraded
        // one.
        app.deleteDatabase("descargas");
        old = openOld(3, "create table descargas (_id integer primary key autoincrement, url text, destino text)");
        old.execSQL("insert into descargas (url, destino) values ('http://127.0.0.1/g.zip', '/tmp/g.zip')");
        old.close();
        // From version 3 the table is rebuilt and the old row is not kept.
        assertTrue(new DescargaDBAdapter(app).getDescargas().isEmpty());
    }

    private SQLiteDatabase openOld(int version, String create) {
        File path = app.getDatabasePath("descargas");
        // The databases folder may not exist before any database has been opened, and
        // openOrCreateDatabase needs it.
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL(create);
        // The stored version is what makes the adapter see an old schema to upgrade when it opens
        // the file.
        db.setVersion(version);
        return db;
    }
}
