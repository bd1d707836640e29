package com.lansaza.downloader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem.OnMenuItemClickListener;
import android.webkit.WebView;

import com.lansaza.downloader.R;

/**
 * The browser's WebView. A long press on a link shows a menu: item 0 downloads the link and item
 * 1 sends it to JDownloader; both reach the listener set with setMenuItemClickListener.
 */
public class MyWebView extends WebView {

	private OnMenuItemClickListener menuItemClickListener;

	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuItemClickListener(OnMenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		HitTestResult result = getHitTestResult();
		if (result != null && (result.getType() == HitTestResult.SRC_ANCHOR_TYPE
				|| result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			menu.setHeaderTitle(result.getExtra());
			menu.add(0, 0, 0, R.string.download).setOnMenuItemClickListener(menuItemClickListener);
			menu.add(0, 1, 1, "JDownloader").setOnMenuItemClickListener(menuItemClickListener);
		}
	}
}
