/*
 * Lets the user pick a subset of links received in the launch extras and sends the chosen ones to
 * Main as a PARAM_DESCARGAS array, together with the cookie and origin. The selection lives in
 * checked, which runs parallel to links by index. Tapping a row toggles its entry and runs update
 * to redraw the list, and the menu can toggle every row or send the selection. The activity
 * finishes at once when it is started without extras.
 */
package com.lansaza.downloader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MultiDownload extends FDActivity {
	/**
	 * links and checked are parallel arrays and have the same length once onCreate has run.
	 */
	private String[] links = new String[] {};
	private Boolean[] checked = new Boolean[] {};
	private String origin;
	private String cookie;
	/**
	 * Set in config, which runs only when extras exist; the menu handler calls it and depends on
	 * that.
	 */
	private Runnable update;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
		} else {
			links = bundle.getStringArray(Constants.PARAM_DESCARGA);
			cookie = bundle.getString(Constants.PARAM_COOKIE);
			origin = bundle.getString(Constants.PARAM_ORIGIN);
			// The entries are filled with false because a new Boolean array holds nulls, and
			// unboxing a null in getView or the menu would throw.
			checked = new Boolean[links.length];
			for (int i = 0; i < checked.length; i++) {
				checked[i] = false;
			}
			setContentView(R.layout.list);
			config();
		}
	}

	@Override
	protected View getRoot() {
		return findViewById(R.id.container);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, Constants.MENU_ADD_ALL, 0, getString(R.string.check_all)).setIcon(R.drawable.ic_action_check_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, Constants.MENU_DOWNLOAD, 0, getString(R.string.download)).setIcon(R.drawable.ic_download_everything).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Scans until it finds the first unchecked row, then sets every row to the opposite of the
		// result. For example, [true, false, true] stops at false and checks all rows, while all
		// rows checked unchecks them all; with no links, check stays true, becomes false, and
		// nothing changes.
		case Constants.MENU_ADD_ALL:
			boolean check = true;
			for (int i = 0; i < checked.length && check; i++) {
				check = checked[i];
			}
			check = !check;
			for (int i = 0; i < checked.length; i++) {
				checked[i] = check;
			}
			update.run();
			break;
		case Constants.MENU_DOWNLOAD:
			// The selection keeps the order of links and is sent even when it is empty; Main is
			// started and this activity then finishes.
			final ArrayList<String> elegidos = new ArrayList<String>();
			for (int i = 0; i < checked.length; i++) {
				if (checked[i]) {
					elegidos.add(links[i]);
				}
			}
			final String[] losElegidos = new String[elegidos.size()];
			for (int i = 0; i < losElegidos.length; i++) {
				losElegidos[i] = elegidos.get(i);
			}
			final Intent intent = new Intent(this, Main.class);
			intent.putExtra(Constants.PARAM_DESCARGAS, losElegidos);
			intent.putExtra(Constants.PARAM_COOKIE, cookie);
			intent.putExtra(Constants.PARAM_ORIGIN, origin);
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void config() {
		final ListView lista = findViewById(R.id.list);
		final LinkAdapter adapter = new LinkAdapter();
		update = new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		};
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				checked[position] = !checked[position];
				update.run();
			}
		});
	}

	private class LinkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return links.length;
		}

		@Override
		public String getItem(final int position) {
			return links[position];
		}

		@Override
		public long getItemId(final int position) {
			// Every row returns id 0; clicks work by position, not by id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// A new row view is inflated only when none is recycled, and its views are cached in a
			// ViewHolder tag that later calls reuse.
			if (convertView == null) {
				convertView = View.inflate(MultiDownload.this, R.layout.row_link, null);
				final ViewHolder holder = new ViewHolder();
				holder.check = convertView.findViewById(R.id.check);
				holder.text = convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			if (checked[position]) {
				holder.check.setImageResource(R.drawable.check);
			} else {
				holder.check.setImageResource(R.drawable.unchecked);
			}
			holder.text.setText(links[position]);
			return convertView;
		}
		private class ViewHolder {
			ImageView check;
			TextView text;
		}
	}
}
