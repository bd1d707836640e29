/*
 * Keeps a list of JDownloader remote-control addresses ("host:port") in preferences as one string
 * joined by "---", and lets the user add, remove and pick entries in a dialog. A picked entry
 * either goes into the static field chosen and a caller's callback runs (chooseServer), or
 * receives a link right away (jd). A link is sent as an HTTP request to the entry's
 * /action/add/links path, and success is judged from the reply text. Both dialogs also offer a
 * wizard, shown only while Wi-Fi reports an address. The wizard runs AutoConfigura to fetch the
 * external IP from a web service and to probe the local /24 subnet for a JDRemoteControl reply.
 * The wizard and its Save button share the static fields ipExterna, ipInterna, port and running.
 */
package com.lansaza.downloader.utils.jdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lansaza.downloader.Downloader;
import com.lansaza.downloader.Prefs;
import com.lansaza.downloader.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDownloader {
	
	/**
	 * Preferences key under which the whole "---"-joined address list is stored as a single
	 * string.
	 */
	public final static String IP = "com.lansaza.downloader.ips"; 
	public final static String TAG = "JDownloader";
	public static String chosen = "";
	/**
	 * Filled by AutoConfigura's scan and read by the wizard's Save button to build "ip:port"
	 * entries.
	 */
	private static String ipExterna = "";
	private static String ipInterna = "";
	private static String port = "";
	/**
	 * Set true when a scan starts and false in onCancelled; onPostExecute shows Save only while it
	 * is still true.
	 */
	private static boolean running = true;
	
	/**
	 * Send link to jdownloader
	 * @param mContext
	 * @param link
	 */
	public boolean sendLink(Context mContext, String link, ProgressDialog pd, int ipPos) {
		// getIp falls back to the first entry when ipPos is out of range.
		String ipAUsar="http://" + getIp(mContext, ipPos); 
		return sendLink(mContext, link, pd, ipAUsar);
	}	
	
	/**
	 * Returns true only when the reply contains "Link(s) added" but not "Link(s) added. ()". Any
	 * exception during the request gives false, and pd is dismissed in every case.
	 */
	public boolean sendLink(Context mContext, String link, ProgressDialog pd, String ipAUsar) {		
		boolean correcto = true;
		try {
			// The message update is posted to the UI thread because jd calls this method from a
			// worker thread, so mContext must be an Activity here.
			if(pd!=null)
			{
				((Activity)mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pd.setMessage(mContext.getString(R.string.enviandoA)+": "+ipAUsar);						
					}
				});
			}
			String partUrl="/action/add/links/grabber0/start1/";
			Downloader down = new Downloader();
			String urlT = ipAUsar+partUrl+link.replace("?", "%3F");
			String ret = down.download(urlT);
			correcto = ret.contains("Link(s) added") && !ret.contains("Link(s) added. ()");
			
			
		} catch (Exception e) {
			correcto = false;
		}
		if(pd!=null)
			pd.dismiss();
		return correcto;
	}
	
	/**
	 * A tap stores the entry in chosen, closes the dialog and then runs r on the UI thread. A long
	 * press deletes the entry and puts its text back in the edit box, so it can be edited and
	 * added again.
	 */
	public static void chooseServer(final Activity c, final Runnable r){
		final Dialog d = new Dialog(c, R.style.FondoTransparente);
		
		d.setContentView(R.layout.jdownloader);		
		final EditText et = d.findViewById(R.id.etNew);
		final ListView lista = d.findViewById(R.id.listaJd);
		lista.setAdapter(new jdAdapter(c));
		lista.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds the array read from preferences at creation or on the last
				// refresh, so position indexes that array.
				String eliminar = ((jdAdapter)lista.getAdapter()).getItem(position);
				JDownloader.removeIp(c, eliminar);
				((jdAdapter)lista.getAdapter()).refresh();
				et.setText(eliminar);
				return true;
			}
		});
			
		lista.setOnItemClickListener(new OnItemClickListener() {
						
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				jdAdapter adapter = (jdAdapter) lista.getAdapter();
				JDownloader.setChosen("http://" + adapter.getItem(position));
				d.dismiss();
				r.run();
			}
		});
		et.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing the keyboard's action key in the edit box does the same as the Add
				// button.
				JDownloader.addIp(c, lista, et);
				return true;
			}
		});
		Button add = d.findViewById(R.id.btnAdd);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JDownloader.addIp(c, lista, et);				
			}
		});
		
		Button close = d.findViewById(R.id.btnCancel);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		
		View btnWizard = d.findViewById(R.id.btnWizard);
		// The wizard is offered only when Wi-Fi reports a nonzero address; any exception while
		// asking keeps it hidden.
		boolean connected = false;
		try {
			WifiManager m = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			connected = m.getConnectionInfo().getIpAddress()!=0;
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		if(!connected)
			btnWizard.setVisibility(View.GONE);
		btnWizard.setOnClickListener(new OnClickListener() {
							
			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(c, R.style.FondoTransparente);
				// A fresh task is created each time the wizard opens because an AsyncTask can be
				// executed only once. For the same reason Ok disables itself on the first tap.
				final AutoConfigura ac = new AutoConfigura();
				ac.activity = c;
				
				d.setContentView(R.layout.jdownloader_wizard);
				// The wizard cannot be dismissed with Back while the scan runs; onPostExecute
				// makes it cancelable again.
				d.setCancelable(false);
				d.show();
				
				Button ok = d.findViewById(R.id.btnOk);
				ok.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						// The wizard dialog becomes params[0] in doInBackground.
						ac.execute(d);
					}
				});
				
				Button cancel = d.findViewById(R.id.btnCancel);
				cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
						if(ac!=null)
							ac.cancel(true);
					}
				});
				
				Button save = d.findViewById(R.id.btnSave);
				save.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Both addresses are saved with the port typed into the wizard, and the
						// list is refreshed so they appear at once.
						JDownloader.addIp(JDownloader.ipExterna + ":" + port, c);
						JDownloader.addIp(JDownloader.ipInterna + ":" + port, c);
						d.dismiss();
						((jdAdapter)lista.getAdapter()).refresh();
					}
				});
			}
		});
		
		d.show(); 
	}
	
	private static void setChosen(String s){
		chosen = s;
	}
	
	/**
	 * Returns null when nothing is stored. Any negative or too-large ipPos picks index 0; for
	 * example, with 3 entries, ipPos 5 returns ips[0].
	 */
	public static String getIp(Context mContext, int ipPos)	{
		String ips[] = getIps(mContext);
		if(ips==null || ips.length==0)
			return null;
		int ind = 0;
		if(ipPos < 0 || ipPos >= ips.length)
			ind = 0;
		else
			ind = ipPos;
		return ips[ind];
	}
	
	public static String[] getIps(Context mContext) {
		// Entries are stored as one string joined by "---". split() drops trailing empty strings,
		// so "a---b---" gives two entries, and an empty string gives none.
		String ips = Prefs.getString(mContext, JDownloader.IP,"");
		return ips.length() == 0 ? new String[0] : ips.split("---");
	}
	
	/**
	 * Rebuilds the list with each stored entry trimmed and followed by "---", dropping empty ones,
	 * then appends ip with no separator. For example, stored "a---b---" plus "c" gives
	 * "a---b---c". Duplicates are not checked.
	 */
	public static void addIp(String ip, Context mContext) {
		String[] ips = getIps(mContext);
		String salida = "";
		for(String s : ips) {
			s = s.trim();
			if(s.length()>0)
				salida+=s+"---";				
		}
		salida+=ip;
		setIps(mContext, salida);
	}
	
	/**
	 * Drops every entry exactly equal to ip, compared before trimming. The rest are rewritten,
	 * each followed by "---"; for example, "a---b---c" minus "b" gives "a---c---", and removing
	 * the last entry stores "".
	 */
	public static void removeIp(Context mContext, String ip) {
		String[] ips = getIps(mContext);
		ArrayList<String> tmp = new ArrayList<String>();
		for(String s : ips)			
			if(!s.equals(ip))
				tmp.add(s);		
		String salida = "";
		for(String s : tmp) {
			s = s.trim();
			if(s.length()>0)
				salida+=s+"---";				
		}
		setIps(mContext, salida);
	}
	
	/**
	 * Overwrites the whole stored list, so callers must pass the complete joined form.
	 */
	public static void setIps(Context mContext, String ips) {
		Prefs.put(mContext, JDownloader.IP, ips);
	}
	
	/**
	 * Is JDownloader configured?
	 * @param mContext
	 * @return
	 */
	public static boolean isConfigured(Context mContext) {
		return ipsConfigured(mContext)>0;
	}
	
	/**
	 * How many IPs are configured?
	 * @param mContext
	 * @return
	 */
	public static int ipsConfigured(Context mContext) {
		return getIps(mContext).length;
	}
	
	/**
	 * Shows a snapshot of the stored list. refresh rereads preferences after an add or remove, so
	 * row positions match getIps indexes.
	 */
	private static class jdAdapter extends BaseAdapter {
		
		private Context context;
		private String[] mIps = new String[0];
		
		public jdAdapter(Context c) {
			context = c;
			mIps = JDownloader.getIps(c);
		}
		
		public void refresh(){
			mIps = JDownloader.getIps(context);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mIps.length;
		}

		@Override
		public String getItem(int position) {
			return mIps[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled row view is reused; a new one is inflated only when none is supplied.
			if(v==null)
				v=View.inflate(context, R.layout.row_jdownloader, null);
			
			TextView tvJd = v.findViewById(R.id.tvJd);			
			tvJd.setText(getItem(position));
			return v;
		}
		
	}
	
	/**
	 * Builds the same dialog as chooseServer, but tapping an entry sends url to it. The dialog
	 * closes, a progress dialog appears, and sendLink runs on a new thread with the tapped
	 * position as its index into getIps. The result is reported with a toast on the UI thread.
	 */
	public static final void jd(final Activity c, final String url) {
		final Dialog d = new Dialog(c, R.style.FondoTransparente);
		
		d.setContentView(R.layout.jdownloader);		
		final EditText et = d.findViewById(R.id.etNew);
		final ListView lista = d.findViewById(R.id.listaJd);
		lista.setAdapter(new jdAdapter(c));
		lista.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String eliminar = ((jdAdapter)lista.getAdapter()).getItem(position);
				JDownloader.removeIp(c, eliminar);
				((jdAdapter)lista.getAdapter()).refresh();
				et.setText(eliminar);
				return true;
			}
		});
				
		lista.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				ProgressDialog pd = new ProgressDialog(c);			
				pd.setTitle(R.string.espere);
				pd.setMessage(c.getString(R.string.connecting));
				d.dismiss();
				pd.show();				
								
				// The network request runs off the UI thread. sendLink dismisses pd when it
				// finishes.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						
						JDownloader jd = new JDownloader();											
						if(jd.sendLink(c, url, pd, position))
						{
							c.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(c, c.getString(R.string.link_sent), Toast.LENGTH_SHORT).show();
								}
							});
						}
						else
						{
							c.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(c, c.getString(R.string.link_not_sent), Toast.LENGTH_SHORT).show();
								}
							});
						}
						
					}
				});
				t.start();
			}
		});
		et.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				JDownloader.addIp(c, lista, et);
				return true;
			}
		});
		Button add = d.findViewById(R.id.btnAdd);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JDownloader.addIp(c, lista, et);				
			}
		});
		
		Button close = d.findViewById(R.id.btnCancel);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		
		View btnWizard = d.findViewById(R.id.btnWizard);
		boolean connected = false;
		try {
			WifiManager m = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			connected = m.getConnectionInfo().getIpAddress()!=0;
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		if(!connected)
			btnWizard.setVisibility(View.GONE);
		btnWizard.setOnClickListener(new OnClickListener() {
							
			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(c, R.style.FondoTransparente);
				final AutoConfigura ac = new AutoConfigura();
				ac.activity = c;
				
				d.setContentView(R.layout.jdownloader_wizard);
				d.setCancelable(false);
				d.show();
				
				Button ok = d.findViewById(R.id.btnOk);
				ok.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						ac.execute(d);
					}
				});
				
				Button cancel = d.findViewById(R.id.btnCancel);
				cancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						d.dismiss();
						if(ac!=null)
							ac.cancel(true);
					}
				});
				
				Button save = d.findViewById(R.id.btnSave);
				save.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JDownloader.addIp(JDownloader.ipExterna + ":" + port, c);
						JDownloader.addIp(JDownloader.ipInterna + ":" + port, c);
						d.dismiss();
						((jdAdapter)lista.getAdapter()).refresh();
					}
				});
			}
		});
		
		d.show();				
	}
	
	/**
	 * doInBackground reads the port, fetches the external IP, derives the /24 prefix from the
	 * Wi-Fi address and probes hosts 1 to 254 on it. Afterwards, onPostExecute shows Save, or
	 * onCancelled clears running if the task was cancelled.
	 */
	private static class AutoConfigura extends AsyncTask<Dialog, Void, Void> {		

		public Activity activity;
		public Dialog d;

		@Override
		protected void onCancelled() {
			// Runs once the scan has ended: the scan checks isCancelled() between probes, so
			// cancelling stops it after the current request returns. The flag keeps Save hidden.
			JDownloader.running = false;
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Dialog... params) {	
			JDownloader.running = true;
			// Kept in a field so onPostExecute can reach the wizard dialog.
			d = params[0]; 
			port = getPort(d).getText().toString();
			ipExterna = JDownloader.getMyIP(activity);
			Log.i(TAG, "IP: " + ipExterna + ":" + port);
			//actualizamos la IP externa
			
			if(JDownloader.running) {
				activity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						setTextoIpExterna(d, ipExterna);						
					}
				});
				
				boolean encontrado = false;
				int i = 1;				
				WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// WifiManager returns the IPv4 address as an int whose lowest byte is the first
				// octet.
				int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
				Log.i(TAG, "IPAddress: " + ipAddress);
				String actualIpAddress = "";
				//Convert little-endian to big-endian, keeping the first three octets
				try {
					String ipBinary = Integer.toBinaryString(ipAddress);
					while(ipBinary.length()<32)
						ipBinary = "0"+ipBinary;
					String b = ipBinary.substring(8, 16);
					String c = ipBinary.substring(16, 24);
					String d = ipBinary.substring(24, ipBinary.length());
					actualIpAddress = Integer.parseInt(d, 2)+"."+Integer.parseInt(c, 2)+"."+Integer.parseInt(b, 2)+".";
					Log.i(TAG, "IPAdress fix: " + actualIpAddress);
				} catch (Exception ex) {
					Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				}
				
				Downloader down = new Downloader();
				// The loop stops at the first match, after host 254, on cancel, or at once if no
				// prefix could be built, since actualIpAddress stays empty after an exception.
				while(encontrado==false && i < 255 && JDownloader.running && !isCancelled() && !"".equals(actualIpAddress)) {
					String url = "http://"+actualIpAddress+i+":"+port;
					// A per-iteration final copy lets the UI runnable show the host currently
					// being probed.
					final String tmpString = actualIpAddress + i;
					activity.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							setTextoIpInterna(d, activity.getString(R.string.wizard_text_008).replace("%s", tmpString));						
						}
					});
					
					String tmp = down.download(url, 333);
					// A host counts as found when its reply contains "JDRemoteControl". i is still
					// incremented afterwards, but the loop condition then ends the scan, so
					// ipInterna keeps the matching host.
					if(encontrado || tmp.contains("JDRemoteControl"))
						encontrado = true;				
					if(encontrado)
						ipInterna = actualIpAddress + i;
					i++;
				}
				down.clean();
				// The found address is shown only if the scan was not cancelled and a host
				// matched.
				if(JDownloader.running && encontrado){
					activity.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							setTextoIpInterna(d, ipInterna);
						}
					});
				}
				// ya tenemos la IP interna de JDownloader
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// When the task is cancelled, AsyncTask calls onCancelled instead of this method. Here
			// Ok and Cancel are swapped for Save, and the dialog can be dismissed again either
			// way.
			if(JDownloader.running) {
				muestraGuardar(d);
			}
			d.setCancelable(true);
			super.onPostExecute(result);
		}
		
		private EditText getPort(Dialog d) {return d.findViewById(R.id.etPort);}
		private Button getOk(Dialog d) {return d.findViewById(R.id.btnOk);}
		private Button getCancel(Dialog d) {return d.findViewById(R.id.btnCancel);}		
		private void setTextoIpExterna(Dialog d, String texto) {
			// The %s placeholder in the resource string is replaced with the address.
			String txt = d.getContext().getResources().getString(R.string.wizard_text_005).replace("%s", texto);
			getIpExterna(d).setText(txt);}
		private void setTextoIpInterna(Dialog d, String texto) {getIpInterna(d).setText(d.getContext().getString(R.string.wizard_text_006).replace("%s", texto));}		
		private TextView getIpExterna(Dialog d) {return d.findViewById(R.id.tvIPExterna);}
		private TextView getIpInterna(Dialog d) {return d.findViewById(R.id.tvIPInterna);}
		private Button getSave(Dialog d) {return d.findViewById(R.id.btnSave);}
		private void muestraGuardar(Dialog d) {
			getOk(d).setVisibility(View.GONE);
			getCancel(d).setVisibility(View.GONE);
			getSave(d).setVisibility(View.VISIBLE);
		}
	}
   
	/**
	 * Empty input is ignored. Otherwise the entry is stored, the list refreshed, the box cleared
	 * and the new last row selected. The keyboard is hidden in every case, and a failure from
	 * setSelection is ignored.
	 */
	private static void addIp(Context c, ListView lista, EditText et) {
		if(et.getText().toString().length()>0)
		{
			String ip = et.getText().toString();
			addIp(ip, c);
			((jdAdapter)lista.getAdapter()).refresh();
			et.setText("");			
			try {
				lista.setSelection(lista.getAdapter().getCount()-1);
			} catch (Exception e) {}				
		}
		escondeTeclado(c, et);
	}
	
	private static void escondeTeclado(Context c, View myEditText) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
	    myEditText.clearFocus();
	}
	
	/**
	 * POSTs accion=get_ip and returns the response body as the external address, or "" on any
	 * exception.
	 */
	private static String getMyIP(Activity a) {
		String url = "http://www.downloader-service.example/series/user.php";
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("accion", "get_ip"));
		String res = "";
		try {
			Downloader down = new Downloader();
			res = down.sendPost(url, param, a);			
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
		}
		return res;
	}
}
