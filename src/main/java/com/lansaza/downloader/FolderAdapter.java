/*
 * Backs a list that browses the external storage directory by directory. Entry 0 is always the
 * parent of the current path, and the remaining entries are the sorted children of that path. One
 * constructor lists directories plus files whose names contain a filter, starting from the
 * download folder. The other lists only directories, starting from a saved preference. Tapping an
 * entry goes through setSelectedPath, which makes that entry the current path and calls reload to
 * rebuild the list, update the path label and enable the OK button.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FolderAdapter extends BaseAdapter {

	private static final String TAG = "FolderAdapter";
	private Activity activity;
	/**
	 * Index 0 holds the parent ("..") entry, and indexes from 1 hold the children, so positions
	 * line up with getView.
	 */
	private ArrayList<File> folders = new ArrayList<File>();
	private String selectedPath = "/";
	private TextView selected;
	private Button ok;
	private boolean showfiles = false;
	/**
	 * Matched as a substring of the file name, not as an extension or pattern, and used only when
	 * showfiles is true.
	 */
	private String fileFilter = null;
	private int fontColor = 0;

	public FolderAdapter(Activity act, TextView selected, Button ok, String filter) {
		this.activity = act;
		this.fontColor = act.getResources().getColor(R.color.font_dark);
		this.selected = selected;
		this.ok = ok;
		this.selectedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "download";
		this.showfiles = true;
		this.fileFilter = filter;
		reload();
	}

	/**
	 * The preference value is only read here; the default is the external storage download folder.
	 */
	public FolderAdapter(Activity act, String prefKey, TextView selected, Button ok) {
		this.activity = act;
		this.fontColor = act.getResources().getColor(R.color.font_dark);
		this.selected = selected;
		this.ok = ok;
		this.selectedPath = Prefs.getString(act, prefKey, Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ "download");
		reload();
	}

	private void reload() {
		this.folders.clear();
		try {
			String estado = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(estado)) {
				// Se puede leer y escribir en la tarjeta
				File sd = new File(this.selectedPath);
				File[] paths = sd.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (!showfiles) {
							return pathname.isDirectory();
						} else {
							// Directories always pass, so the user can keep navigating. For
							// example, filter ".txt" keeps "notes.txt" and also "a.txt.bak".
							return (pathname.isDirectory() || pathname.getName().contains(fileFilter));
						}
					}
				});
				// If the path is not a readable directory, listFiles yields null and this loop
				// throws. The catch below then leaves only the parent entry in the list.
				for (File f : paths) {
					folders.add(f);
				}
				// Sorting happens before the parent is inserted, so ".." stays first regardless of
				// how it compares by path.
				Collections.sort(folders);
			} else {
				Log.e(TAG, "Meeeeeec");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
		}
		// For "/sdcard/download" this inserts "/sdcard", so choosing position 0 moves one level
		// up.
		this.folders.add(0, new File(this.selectedPath).getParentFile()); // le
																			// añado
																			// el
																			// path
																			// ".."
		this.notifyDataSetChanged();
		this.selected.setText(this.selectedPath);
		File folder = new File(this.selectedPath);
		// OK is enabled only when the current folder is writable, which also gates picking a
		// location in file mode.
		this.ok.setEnabled(folder.canWrite());
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.folders.size();
	}

	@Override
	public File getItem(int position) {
		return this.folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids can't tell entries apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh;
		if (v == null) {
			v = View.inflate(this.activity, R.layout.row_folder, null);
			vh = new ViewHolder();
			vh.text = v.findViewById(R.id.text);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		if (position == 0) {
			vh.text.setText("..");
			vh.text.setTextColor(this.fontColor);
		} else {
			File f = getItem(position);
			vh.text.setText(f.getName());
			// Matching files are drawn in dark green. Directories and the ".." row use the theme's
			// dark font color.
			if (showfiles && f.getName().contains(this.fileFilter)) {
				vh.text.setTextColor(0xFF006600);
			} else {
				vh.text.setTextColor(this.fontColor);
			}
		}
		return v;
	}

	public String getSelectedPath() {
		return this.selectedPath;
	}

	/**
	 * If the chosen entry is null (the parent of "/"), getAbsolutePath throws and the path falls
	 * back to "/".
	 */
	public void setSelectedPath(int pos) {
		try {
			File f = getItem(pos);
			this.selectedPath = f.getAbsolutePath();
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			this.selectedPath = "/";
		}
		reload();
	}

	private class ViewHolder {

		TextView text;
	}
}
