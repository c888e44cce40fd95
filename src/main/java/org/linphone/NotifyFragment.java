package org.linphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tw.com.threelink.R;

public class NotifyFragment extends Fragment {
	
	static final String TAG = "NotifyFragment: ";
	
	private Context ctx;
	private SharedPreferences pref;
	private static NotifyFragment instance;
	
	private TextView notifyResult;
	private Button download; 
	
	public static boolean isInstanciated() {
		return instance != null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		instance = this;
		
		ctx =  getActivity();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		View view = inflater.inflate(R.layout.notify, container, false);
		setRetainInstance(true);
		
		notifyResult = view.findViewById(R.id.notifyResult);
		download = view.findViewById(R.id.download);
		
		new PostToHost().execute(
					"\u901a\u77e5",
					"https://update.example/web/SipGoVer.tcl?SysType=1"+
					"&Pin="+getAcntURLEncode()+
					"&version="+getVersion()+
					"&MacAdds="+getDeviceParams()
					);
		
		return view;
	}
	
	private String getVersion() {
		String version = "";
		try {
	        PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); 
	        version = pinfo.versionName;
	     } catch (Exception e) {
	        e.printStackTrace();
	     }
		return version;
	}
	
	public static NotifyFragment instance() {
		return instance;
	}
	
	private String getAcntURLEncode() {
		return URLEncoder.encode(
				pref.getString(getString(R.string.pref_username_key),"0800"));
	}
	
	private String getDeviceParams() {
		String user_info = "0";
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null && wi.getMacAddress()!=null) {
				user_info = URLEncoder.encode(wi.getMacAddress());
			}
		}
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			user_info += "&IMEI=0&Simcard=0&UDID=0&EmailID=0";			
		}	else {
			if (tm.getDeviceId() != null) {
				user_info += "&IMEI=" + URLEncoder.encode(tm.getDeviceId());
			} else {
				user_info += "&IMEI=0";
			}
			if (tm.getSubscriberId() != null) {
				user_info += "&Simcard=" + URLEncoder.encode(tm.getSubscriberId());
			} else {
				user_info += "&Simcard=0";
			}
			user_info +="&UDID=0";
			user_info += "&EmailID="+getGmailAccount();			
		}
		return user_info;
	}
	
	private String getGmailAccount() {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType("com.google");
		String gmail_acnt = "0";
		if (accounts.length != 0) {
			Account a = accounts[0];
			gmail_acnt = a.name;
		}
		return gmail_acnt;
	}

	class PostToHost extends AsyncTask<String, Integer, String> {
		
		private String tag, uri;
		
		@Override
		protected String doInBackground(String... statuses) {
			String rx = null;

			try {
				tag = statuses[0];
				uri = statuses[1];
				Log.d(TAG, uri + " posted");
				URL url = new URL(uri);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setRequestProperty("User-Agent", "3Link/Android");				
			    conn.setReadTimeout(60*1000);
			    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			    	throw new IOException("");
			    }
			    InputStreamReader in = new InputStreamReader(conn.getInputStream());
			    StringBuilder sb = new StringBuilder();
			    try {
			    	int i;
			    	while ((i = in.read()) != -1) {
			    		sb.append((char)i);
			    	}
			    } finally {
			    	in.close();
			    }
			    rx = sb.toString();

			} catch (IOException e) {
			}
			
			return rx;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String rx) {
			Log.d(TAG, "tag:" + tag + ",rx:" + rx);
			if (tag.equals("\u901a\u77e5")) {
				if (rx != null) {
					String[] v = rx.split(";");
					if (v.length == 3) {
						final int resultCode;
						final String downloadUrl;
						final String downloadDesc;
						resultCode = Integer.parseInt(v[0]);
						downloadUrl = v[1];
						downloadDesc = v[2];
						notifyResult.setText(downloadDesc);
						if (resultCode == 0) {
							download.setVisibility(View.GONE);
						} else {
							download.setVisibility(View.VISIBLE);
							download.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
								    startActivity(i);
								}
							});
						}

					}
				} else {
					notifyResult.setText(ctx.getString(R.string.notify_no_data));
				}
									
			}
		}
	}


	
}
