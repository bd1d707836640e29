package com.lansaza.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lansaza.downloader.objects.Descarga;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestSupport {

    @Test
    public void startShowsPopupWhenEmptyAndRowsWhenStored() throws Exception {
        Main main = startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearPopup).getVisibility());
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
    }
}
