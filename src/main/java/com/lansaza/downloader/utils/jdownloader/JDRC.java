/*
 * Fetches the package list from a JDownloader remote-control address and maps its XML into
 * JDownloaderList, Package and file objects with the Simple XML Persister. The annotations on the
 * constructor parameters and on the matching getters carry the same attribute names, so the
 * Persister builds each object through its constructor. Package then turns its raw string fields
 * into what the UI shows: a numeric progress, a state constant, a localized status line and a
 * ProgressBar setup. getProgress feeds getState, isComplete, configProgressBar and getDescription,
 * so a percent that won't parse reads as 0 in all four.
 */
package com.lansaza.downloader.utils.jdownloader;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.lansaza.downloader.Constants;
import com.lansaza.downloader.Downloader;
import com.lansaza.downloader.R;

import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class JDRC {
	public static final String TAG = "JDRC" ;
	
	/**
	 * Downloads and parses the package list from the JDownloader remote control.
	 * Returns an empty list if the download or parsing fails.
	 * @param host base address of the remote control
	 * @return the package list
	 */
	public static JDownloaderList getJDownloaderList (String host) {
		// Starts from an empty list so that a failed download or parse still returns a usable
		// object, never null.
		JDownloaderList jd = getJDownloaderList();
		try {

			Serializer s = new Persister ();
			// The remote control answers this path with the full package list as XML, which is
			// read in one piece as a String.
			String result = new Downloader().download (host + "/get/downloads/alllist");
			
			// Only a successful read replaces the empty list, so a partial parse never leaks out.
			jd =  s.read (JDownloaderList.class, result);
		} catch (Exception e ) {
			Log.e(TAG,"Error parse: " + e.getLocalizedMessage());
			e.printStackTrace();
			
		}
		return jd;
	}
	
	/**
	 * Builds an empty list that callers can iterate without null checks.
	 */
	public static JDownloaderList getJDownloaderList () {
		return new JDownloaderList(new ArrayList<Package> ());
	}
	
	/**
	 * Holds one file entry, an element nested inline inside a package, with every value kept as
	 * the raw attribute string.
	 */
	static public  class file {
		private String file_hoster = "";
		private String file_name = "";
		private String file_package = "";
		private String file_percent = "";
		private String file_speed = "";
		private String file_status = "";
		
		/**
		 * Simple XML calls this constructor and passes each attribute by the name in its
		 * annotation, so each name must match the one on the getter below.
		 */
		public file (
		@Attribute( name = "file_hoster")String file_hoster,
		@Attribute( name = "file_name")String file_name,
		@Attribute( name = "file_package")String file_package,
		@Attribute( name = "file_percent")String file_percent,
		@Attribute( name = "file_speed")String file_speed,
		@Attribute( name = "file_status")String file_status)
		{
			this.file_hoster=file_hoster;
			this.file_name=file_name;
			this.file_package=file_package;
			this.file_percent=file_percent;
			this.file_speed=file_speed;
			this.file_status=file_status;
		}
		
		@Attribute( name = "file_hoster")
		public String getFile_hoster() {
			return file_hoster;
		}
		public void setFile_hoster(String file_hoster) {
			this.file_hoster = file_hoster;
		}
		@Attribute( name = "file_name")
		public String getFile_name() {
			return file_name;
		}
		public void setFile_name(String file_name) {
			this.file_name = file_name;
		}
		@Attribute( name = "file_package")
		public String getFile_package() {
			return file_package;
		}
		public void setFile_package(String file_package) {
			this.file_package = file_package;
		}
		@Attribute( name = "file_percent")
		public String getFile_percent() {
			return file_percent;
		}
		public void setFile_percent(String file_percent) {
			this.file_percent = file_percent;
		}
		@Attribute( name = "file_speed")
		public String getFile_speed() {
			return file_speed;
		}
		public void setFile_speed(String file_speed) {
			this.file_speed = file_speed;
		}
		@Attribute( name = "file_status")
		public String getFile_status() {
			return file_status;
		}
		public void setFile_status(String file_status) {
			this.file_status = file_status;
		}
		
		@Override
		public String toString() {
			return "file [file_hoster=" + file_hoster + ", file_name="
					+ file_name + ", file_package=" + file_package
					+ ", file_percent=" + file_percent + ", file_speed="
					+ file_speed + ", file_status=" + file_status + "]";
		}
	}
	
	/**
	 * Holds one package with its files; its helpers reduce the raw strings to display values.
	 */
	static public  class Package {
		private String package_ETA = "";
		private int package_linksinprogress = 0;
		private int package_linkstotal = 0;
		private String package_loaded = "";
		private String package_name = "";
		private String package_percent = "";
		private String package_size = "";
		private String package_speed = "";
		private String package_todo = "";
		
		/**
		 * Filled by the constructor from the file elements written directly inside the package
		 * element, with no wrapper element.
		 */
		Collection < file  > files = null ;
		
		public Package (
		@Attribute( name = "package_ETA")  String package_ETA,
		@Attribute( name = "package_linksinprogress") int package_linksinprogress,
		@Attribute( name = "package_linkstotal") int package_linkstotal,
		@Attribute( name = "package_loaded")String package_loaded,
		@Attribute( name = "package_name") String package_name,
		@Attribute( name = "package_percent") String package_percent,
		@Attribute( name = "package_size") String package_size,
		@Attribute( name = "package_speed") String package_speed,
		@Attribute( name = "package_todo") String package_todo,
		@ElementList ( inline = true) Collection < file > files) {
		
			this.package_ETA = package_ETA;
			this.package_linksinprogress = package_linksinprogress;
			this.package_linkstotal = package_linkstotal;
			this.package_loaded = package_loaded;
			this.package_name = package_name;
			this.package_percent = package_percent;
			this.package_size = package_size;
			this.package_speed = package_speed;
			this.package_todo = package_todo;
			
			
			this.files = files ;
		}
		
		// State codes: 2 = complete, 1003 = downloading, 1004 = waiting
		public int getState () {
			int state ;
			// A package counts as downloading whenever any link is in progress, whatever its
			// percent. With no links in progress, a percent of "100,00" parses to 100.0 and gives
			// STATE_COMPLETE, while "42,1" gives STATE_STOPPED.
			if (package_linksinprogress == 0) {
				if (getProgress () >= 100 ) {
					state = Constants.STATE_COMPLETE;
				} else {
					state = Constants.STATE_STOPPED ;
				}
			} else {
				state = Constants.STATE_DOWNLOADING ;
			}
			
			return state ;
		}

		public double getProgress () {
			double progress = 0 ;
			try {
				// The comma is swapped for a dot so that a value like "87,5" parses to 87.5. An
				// empty, null or non-numeric percent throws, is logged, and leaves progress at 0.
				progress += Double.parseDouble(getPackage_percent().replace(",", "."));
			} catch (Exception e) {
				Log.e(TAG,"Error getProgress: " + e.getLocalizedMessage());
			}
			return progress;
		}
		
		/**
		 * A speed of exactly "0 B" is shown as an empty string, and any other text passes through
		 * as it is.
		 */
		public String getSpeed() {
			return "0 B".equals(getPackage_speed()) ?"" : getPackage_speed();
		}
		
		@Attribute( name = "package_ETA") 
		public String getPackage_ETA() {
			return package_ETA;
		}
		public void setPackage_ETA(String package_ETA) {
			this.package_ETA = package_ETA;
		}
		@Attribute( name = "package_linksinprogress")
		public int getPackage_linksinprogress() {
			return package_linksinprogress;
		}
		public void setPackage_linksinprogress(int package_linksinprogress) {
			this.package_linksinprogress = package_linksinprogress;
		}
		@Attribute( name = "package_linkstotal")
		public int getPackage_linkstotal() {
			return package_linkstotal;
		}
		public void setPackage_linkstotal(int package_linkstotal) {
			this.package_linkstotal = package_linkstotal;
		}
		
		@Attribute( name = "package_loaded")
		public String getPackage_loaded() {
			return package_loaded;
		}
		public void setPackage_loaded(String package_loaded) {
			this.package_loaded = package_loaded;
		}
		@Attribute( name = "package_name")
		public String getPackage_name() {
			return package_name;
		}
		public void setPackage_name(String package_name) {
			this.package_name = package_name;
		}
		@Attribute( name = "package_percent")
		public String getPackage_percent() {
			return package_percent;
		}
		public void setPackage_percent(String package_percent) {
			this.package_percent = package_percent;
		}
		@Attribute( name = "package_size")
		public String getPackage_size() {
			return package_size;
		}
		public void setPackage_size(String package_size) {
			this.package_size = package_size;
		}
		@Attribute( name = "package_speed")
		public String getPackage_speed() {
			return package_speed;
		}
		public void setPackage_speed(String package_speed) {
			this.package_speed = package_speed;
		}
		@Attribute( name = "package_todo")
		public String getPackage_todo() {
			return package_todo;
		}
		public void setPackage_todo(String package_todo) {
			this.package_todo = package_todo;
		}
		@ElementList ( inline = true)
		public Collection<file> getFiles() {
			return files;
		}
		public void setFiles(Collection<file> files) {
			this.files = files;
		}

		@Override
		public String toString() {
			return "Package [package_ETA=" + package_ETA
					+ ", package_linksinprogress=" + package_linksinprogress
					+ ", package_linkstotal=" + package_linkstotal
					+ ", package_loaded=" + package_loaded + ", package_name="
					+ package_name + ", package_percent=" + package_percent
					+ ", package_size=" + package_size + ", package_speed="
					+ package_speed + ", package_todo=" + package_todo
					+ ", files=" + files + "]";
		}

		/**
		 * Joins the bracketed package name with each file name, separated by spaces, for example
		 * "[Pkg] a.rar b.rar".
		 */
		public String getFullName() {
			String name  = "[" + getPackage_name() + "]";
			for ( file f : files ) {
				name +=  " " + f.getFile_name() ;
			}
			return name ; 
		}

		public void configProgressBar(ProgressBar pb) {
			pb.setMax(100);
			// The bar uses a 0–100 scale, and the progress is rounded to the nearest whole number,
			// so 87.5 shows as 88.
			pb.setProgress((int) Math.round (getProgress()));
			pb.setIndeterminate(false);
		}
		
		/**
		 * Uses the same 100 threshold as getState, but ignores links in progress.
		 */
		public boolean isComplete() {
			return getProgress() >= 100 ;
		}

		/**
		 * Picks a localized label from getState, then appends the ETA and speed on a second line.
		 * If getState returned a value outside the three cases, the label would stay empty.
		 */
		public  String getDescription(Context c) {
			String desc = "" ;
			switch (getState ()) {
			case Constants.STATE_COMPLETE:
				desc = c.getString(R.string.download_complete);
			break;
			case Constants.STATE_STOPPED:
				desc = c.getString(R.string.esperando);
			break ;
			case Constants.STATE_DOWNLOADING:
				desc = c.getString(R.string.descargando);
			break ;
			}
				
			// The ETA "~" suppresses the whole second line, speed included.
			if (!"~".equals(getPackage_ETA())) {
				desc += "\n" + getPackage_ETA() + " | " + getSpeed(); 
			}
			return desc;
		}
	}
	
	
	/**
	 * The root element of the response, holding the package elements directly inside it.
	 */
	@Root
	public static class JDownloaderList {
		Collection<Package> packages = null;
		
		/**
		 * A second list that the constructor copies from packages. setPackages doesn't refill it,
		 * so getArrayPackages keeps the contents from construction.
		 */
		ArrayList <Package> aPackages= new ArrayList <Package> ();
		
		/**
		 * Called both by the Persister with the parsed packages and by getJDownloaderList() with
		 * an empty ArrayList.
		 */
		public JDownloaderList ( @ElementList( inline = true) Collection<Package> packages  ) {
			this.packages = packages;
			aPackages.clear();
			for ( Package p : packages ) {
				aPackages.add(p);
			}
		}

		@ElementList(inline = true)
		public Collection<Package> getPackages() {
			return packages;
		}


		public void setPackages(Collection<Package> packages) {
			this.packages = packages;
		}

		@Override
		public String toString() {
			return "JDownloaderList [packages=" + packages + "]";
		}

		/**
		 * Gives list-based callers index access to the packages in the order they were parsed.
		 */
		public ArrayList <Package> getArrayPackages() {
			return aPackages;
		}
		
		
	}
}
