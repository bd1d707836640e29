package com.lansaza.downloader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lansaza.downloader.objects.Descarga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the system does and prints what Main shows. Downloads named in the
 * system property "downloads" (comma-separated URLs) are stored in the app's database first.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Ddownloads=URL,URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        String stored = System.getProperty("downloads", "");
        for (String url : stored.split(",")) {
            if (url.trim().length() > 0) {
                // Stored as a stopped download is: state 1004 with the waiting text.
                Descarga d = new Descarga(0, url.trim(), url.substring(url.lastIndexOf('/') + 1), 1004,
                        app.getString(R.string.esperando),
                        0, 0, 0, "", "", null, null, -1);
                d.setIsConfig(1);
                new DescargaDBAdapter(app).addDescarga(d);
            }
        }
        Main main = startMain().get();
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Search popup: "
                + (main.findViewById(R.id.linearPopup).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        RecyclerView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.txtNombre)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.tvDescripcion)).getText());
        }
    }
}
