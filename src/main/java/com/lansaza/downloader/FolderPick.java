/*
 * Builds a folder-choice dialog in code: a label, a list that fills the space between, and an OK
 * button, all driven by a FolderAdapter that is handed the label and the button. Row taps set the
 * adapter's selection; OK stores the adapter's path in the app's default preferences under
 * prefKey, closes the dialog and then runs onPicked.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog to choose a folder. OK saves the shown path under prefKey and runs the callback.
 */
public class FolderPick {

	public static void pickFolder(final Activity a, final String prefKey, final Runnable onPicked) {
		final Dialog d = new Dialog(a, R.style.FondoTransparente);
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView selected = new TextView(a);
		final Button ok = new Button(a);
		ok.setText(R.string.ok);
		ListView list = new ListView(a);
		root.addView(selected);
		// Height 0 with weight 1 gives the list the leftover height, so OK stays on screen however
		// long the list is.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(ok);
		d.setContentView(root);

		final FolderAdapter adapter = new FolderAdapter(a, prefKey, selected, ok);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedPath(position);
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved before onPicked runs, so the callback can read the new path back from
				// Prefs.
				Prefs.put(a, prefKey, adapter.getSelectedPath());
				d.dismiss();
				onPicked.run();
			}
		});
		d.show();
	}
}
