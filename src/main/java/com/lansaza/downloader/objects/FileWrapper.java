package com.lansaza.downloader.objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The file of a download on disk. Writes append to it, so a download resumes from its length.
 */
public class FileWrapper {

	private final File file;
	private FileOutputStream out;

	public FileWrapper(Descarga d) {
		this.file = d.getFile();
	}

	public long getFileSize() {
		return file.length();
	}

	public void write(byte[] data, int count) throws IOException {
		if (out == null) {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file, true);
		}
		out.write(data, 0, count);
	}

	public void finish() throws IOException {
		if (out != null) {
			out.flush();
			out.close();
			out = null;
		}
	}

	public void delete() {
		try {
			finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file.delete();
	}
}
