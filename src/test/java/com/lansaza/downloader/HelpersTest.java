/*
 * Exercises the HTTP helpers of Downloader against the test server from AppTestSupport: text
 * reads, form posts, redirects, file names and sizes, and a binary download to disk. Each test
 * registers paths through files, headers or server and compares what the helpers return with what
 * those handlers send.
 */
package com.lansaza.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Downloader's HTTP helpers against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTestSupport {

    /**
     * Base URL of the test server, set in serve before every test and prefixed to each path.
     */
    private String base;
    private final Downloader downloader = new Downloader();

    @Before
    public void serve() throws Exception {
        // CRLF between the lines and no trailing newline, so the two read helpers can be told
        // apart by what they return.
        files.put("/page", "line1\r\nline2".getBytes());
        base = startServer();
    }

    @Test
    public void downloadAndGetUrlContentReadTheBody() {
        // download rebuilds the text line by line and ends every line with "\n", so
        // "line1\r\nline2" comes back as "line1\nline2\n". An unregistered path yields "".
        assertEquals("line1\nline2\n", downloader.download(base + "/page"));
        assertEquals("", downloader.download(base + "/missing"));
        server.createContext("/cut", ex -> { // a body that breaks off fails that read alone
            // Announces 100 bytes but sends only 10 before throwing, so the client gets a short
            // body.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            throw new java.io.IOException("cut");
        });
        assertEquals("", downloader.getUrlContent(base + "/cut", null, app, true));
        // getUrlContent returns the body as sent, with CRLF kept and no newline added.
        assertEquals("line1\r\nline2", downloader.getUrlContent(base + "/page", null, app, true));
        assertEquals("", downloader.getUrlContent(base + "/missing", null, app, true));
    }

    @Test
    public void sendPostAndSpPostTheForm() {
        // Echoes the method and the raw body, so one assertion checks both that a POST was made
        // and how the form was encoded.
        server.createContext("/echo", ex -> {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = (ex.getRequestMethod() + " " + new String(in.readAllBytes())).getBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        List<NameValuePair> form = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"));
        // The pairs are joined with "&", and the space in "x y" becomes "+".
        assertEquals("POST a=1&b=x+y", downloader.sendPost(base + "/echo", form, null));
        assertEquals("POST a=1&b=x+y", downloader.sp(base + "/echo", form, app));
        // On a non-success answer sp returns the status code as text, while sendPost gives "".
        assertEquals("Status: 404", downloader.sp(base + "/missing", form, app));
        assertEquals("", downloader.sendPost(base + "/missing", form, null));
    }

    @Test
    public void redirectionNameAndSize() {
        server.createContext("/go", ex -> {
            ex.getResponseHeaders().add("Location", base + "/file");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        files.put("/file", new byte[1234]);
        headers.put("/file", new String[]{"Content-Disposition", "attachment; filename=\"dir/my+file.bin\""});
        assertEquals(base + "/file", downloader.getRedirection(base + "/go"));
        // Only the part after the last "/" of the Content-Disposition name is kept, with "+" read
        // as a space. /page sends no such header and yields "".
        assertEquals("my file.bin", downloader.getFileName(Uri.parse(base + "/file")));
        assertEquals("", downloader.getFileName(Uri.parse(base + "/page")));
        assertEquals(1234, Downloader.getFileSize(base + "/file"));
    }

    @Test
    public void downloadBinarySilentWritesTheBytes() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // Varying bytes, so a truncated or zero-filled file fails the comparison.
            data[i] = (byte) (i * 31);
        }
        files.put("/bin", data);
        File dest = new File(app.getCacheDir(), "bin");
        downloader.downloadBinarySilent(null, base + "/bin", dest.getPath());
        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    }
}
