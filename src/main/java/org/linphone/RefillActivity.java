/*
 * Shows the account's refill screen. Before registration it takes a system code and serial, adds a
 * check digit and sends a registration request. Once registered it sends refill requests and, on
 * resume, at most one balance query per minute. Each request is a GET built from the stored
 * account, the entered digits and device identifiers, and PostToHost runs it; onPostExecute then
 * parses the semicolon-separated reply by its tag. Replies are written to the default
 * SharedPreferences, and setAmountMessages redraws the screen from those stored values, so the
 * preferences carry state from reply to display.
 */
package org.linphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tw.com.threelink.R;
import tw.com.threelink.SipGoActivity;

public class RefillActivity extends Activity {

	static final String TAG = "RefillActivity: ";
	private TextView refillText; 
	private Button readmeLink; 
	private TextView agentText; 
	private TextView atmData; 
	private TextView columnSpace; 
	private EditText systemCodeBox; 
	private EditText serialBox; 
	private Button refillButton; 
	private String host = "refill-host.example";

	private SharedPreferences pref;

	/**
	 * Time in ms of the last balance query. It starts at zero, so the first onResume of a
	 * registered account after creation sends a query.
	 */
	private long setAmountQuertyTime=0; 
	private Handler mHandler;

	/**
	 * Customer type taken from the last server reply. A value of 0 hides the refill inputs in
	 * setAmountMessages, and it stays 0 until a reply sets it.
	 */
	private int  cust_type;  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refill);

		mHandler = new Handler();
		pref = PreferenceManager.getDefaultSharedPreferences(this); 

		refillText = findViewById(R.id.refill_txt);
		readmeLink = findViewById(R.id.readme_link);
		agentText = findViewById(R.id.readme_agent);
		atmData = findViewById(R.id.refill_atm_data);
		columnSpace = findViewById(R.id.column_space);
		
		systemCodeBox = getSeqBox(R.id.refill_no0, 0);
		serialBox = getSeqBox(R.id.refill_no1, 0);
 
		// create button
		refillButton = findViewById(R.id.refill_btn);
		refillButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getSequenceNumber returns null for a wrong length, so only a code of the
				// expected size reaches the network.
				String seq = getSequenceNumber();
				String msg= "序號錯誤！";
				if (seq != null) {
					StringBuilder b = new StringBuilder();
					// A registered account refills its stored user name, with the code sent as
					// RefPin. An unregistered one sends the code itself as Pin to register.
					if (isRegistered()) {
						msg = "充值";
						b.append("https://").append(host).append("/web/SipGoRef4.tcl?SysType=1&Pin=").append(getAcntURLEncode());
						b.append("&RefPin=").append(seq);
					}else{
						msg = "註冊";
						b.append("https://").append(host).append("/web/SipGoPin4.tcl?SysType=1&Pin=").append(seq);
					}

					b.append("&MacAdds=").append(getDeviceParams());

					// The first argument is the tag onPostExecute uses to pick the reply parser.
					// It must be this same msg string, since the refill branch matches on it.
					new PostToHost().execute(msg, b.toString());
					toast(msg+"ing...");
				}else{
					toast(msg);
				}
			}
		}); 

		readmeLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The preference key's string is also the default, so without a stored URL the
				// resource string itself is opened.
				String url =  pref.getString(getString(R.string.pref_sipgo_url),
					      getString(R.string.pref_sipgo_url));
				Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(ie);
			}
		});
	} 

	/**
	 * Computes one check digit. Each of the 12 digits is multiplied by the weight at the same
	 * position and the products are summed; the result is 10 minus the sum mod 10, or 0 when the
	 * sum ends in 0. For example "100000000000" gives 7*1 = 7, so the digit is "3". Any other
	 * length returns an empty string.
	 */
	static String pincheck(String vnum) {
		int weight = 0; 
		final String p = "705619487056"; 
		final int len = p.length(); 

		if (vnum.length() == len) {
			for (int i=0; i < len; i++) {
				weight += (char)(p.charAt(i)-'0') * (char)(vnum.charAt(i)-'0');
			}
			weight %= 10; 
			return weight==0 ? "0" : String.valueOf(10-weight);
		}else{			
			System.out.println("length mismatched");
			return ""; 
		}
	}

	/**
	 * Joins the system code, the serial and the serial's check digit. A 2-digit code and a
	 * 12-digit serial give the required 15 characters; any other total yields null.
	 */
	private String getSequenceNumber() {
		String seq  = serialBox.getText().toString();
		seq = systemCodeBox.getText().toString() + seq + pincheck(seq);
		return seq.length() != 15 ? null : URLEncoder.encode(seq);
	}

	/**
	 * Clears the box and wipes its whole text as soon as it holds any non-digit, so it keeps
	 * digits only.
	 */
	private EditText getSeqBox(int id, int next) {
		final EditText ed = findViewById(id);
		ed.setText("");
		ed.addTextChangedListener(new TextWatcher() {
			
			private CharSequence cs;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the latest text so afterTextChanged can scan it.
				cs = s;				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				for(int i=0; i<cs.length(); i++) { 
					if (cs.charAt(i) < '0'  || cs.charAt(i)>'9') { // clear on any non-digit
						// Clearing fires the watcher again on empty text, so the loop ends without
						// further change.
						s.clear();
					};
				}
			}
		});
		return ed; 
	}

	/**
	 * Builds the device part of the query. The MacAdds value comes first, followed by IMEI,
	 * Simcard, UDID and EmailID pairs, and any value that cannot be read is sent as 0. The caller
	 * must append this right after "&MacAdds=".
	 */
	private String getDeviceParams(){ 
		String user_info="0";
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (null != wm) {
			WifiInfo wi = wm.getConnectionInfo() ;
			if (null != wi) {		
				if (wi.getMacAddress() != null) {				
					user_info = URLEncoder.encode(wi.getMacAddress());
				}
			}
		}
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (null == tm) {
			user_info+= "&IMEI=0&Simcard=0&UDID=0&EmailID=0" ;
		}else{ 
			if (tm.getDeviceId() != null) {
				user_info += "&IMEI=" + URLEncoder.encode( tm.getDeviceId());
			}else{ 
				user_info += "&IMEI=0";
			}
		
			if (tm.getSubscriberId() != null) {
				user_info += "&Simcard=" + URLEncoder.encode(tm.getSubscriberId());
			}else{ 
				user_info += "&Simcard=0";
			}
			user_info += "&UDID=0"; 

			user_info += "&EmailID=" + getGmailAccount();
		}
		return user_info;
	}
	
	/**
	 * Returns the name of the first Google-type account, or "0" when the device has none.
	 */
	private String getGmailAccount() {
	
		String en="0"; 
		AccountManager am = AccountManager.get(this);

		Account[] accounts = am.getAccountsByType("com.google");

		if (accounts.length != 0) {

		    Account ac = accounts[0];
		    en = ac.name;
		} 
		return en;
	}

	/**
	 * Appends one URL-encoded name=value pair and logs the raw pair. It adds "&" only when the
	 * builder already holds text.
	 */
	private void encode(StringBuilder sb, String name, String value) {
		if (sb.length() != 0) {
			sb.append("&") ;
		}		
		sb.append(URLEncoder.encode(name)) ;
		sb.append("=") ;
		sb.append(URLEncoder.encode(value)) ;
		Log.d(TAG, name+":"+value);
	}

	/**
	 * Appends the MAC, BSSID, SSID and integer IP address as pairs. It returns quietly when there
	 * is no Wi-Fi service or connection info.
	 */
	private void getWifiInformation(StringBuilder sb) 
	{
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (null == wm)
			return ;

		WifiInfo wi = wm.getConnectionInfo() ;
		if (null == wi) 
			return ;		
		encode(sb, "MacAddr", wi.getMacAddress());
		encode(sb, "BSSID", wi.getBSSID());	
		String ws = wi.getSSID();			
		encode(sb, "SSID", ws);
		encode(sb, "IpAddr", String.valueOf(wi.getIpAddress()));
	}

	private void getPhoneInformation(StringBuilder sb)
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (null  == tm)
			return ;

		encode(sb, "DeviceId(IMEI)", tm.getDeviceId()) ;
		encode(sb, "DeviceSoftwareVersion", tm.getDeviceSoftwareVersion());
		encode(sb, "Line1Number", tm.getLine1Number());
		encode(sb, "NetworkCountryIso", tm.getNetworkCountryIso());
		encode(sb, "NetworkOperator", tm.getNetworkOperator());
		encode(sb, "NetworkOperatorName", tm.getNetworkOperatorName());
		// Maps network type codes 0 to 10 to names. A code past the table, such as 13, is sent as
		// its number "13".
		String[] networkTypeArray = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA",
				"EVDO 0", "EVDO A", "1xRTT", "HSDPA", "HSUPA", "HSPA" };
		int networkType = tm.getNetworkType();
		encode(sb, "NetworkType", networkType >= networkTypeArray.length ? ""
				+ networkType : networkTypeArray[networkType]);
		String[] phoneTypeArray = { "NONE", "GSM", "CDMA" };
		int phoneType = tm.getPhoneType();
		encode(sb, "phoneType",
				phoneType >= phoneTypeArray.length ? "" + phoneType
						: phoneTypeArray[phoneType]);
		encode(sb, "SimCountryIso", tm.getSimCountryIso());
		encode(sb, "SimOperator", tm.getSimOperator());
		encode(sb, "SimOperatorName", tm.getSimOperatorName());
		encode(sb, "SimSerialNumber", tm.getSimSerialNumber());
		encode(sb, "SimState", "" + tm.getSimState());
		encode(sb, "Roaming", tm.isNetworkRoaming() ? "yes" : "no");
		encode(sb, "SubscriberId(IMSI)", tm.getSubscriberId());
		encode(sb, "VoiceMailNumber", tm.getVoiceMailNumber());		
	}

	private void toast(String msg) {
		Log.d(TAG, msg);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * t goes to the agent text, m to the main text, b to the ATM block and button_s to the button
	 * label.
	 */
	private void setMessages(String t, String m, String b, String button_s) {
		refillText.setText(m);
		agentText.setText(t);		
		atmData.setText(b);	
		refillButton.setText(button_s);
	}

	/**
	 * Redraws the registered screen from stored preferences only, so it must run after new values
	 * are committed.
	 */
	private void setAmountMessages() {
		systemCodeBox.setVisibility(View.VISIBLE); 
		serialBox.setVisibility(View.VISIBLE);		
		columnSpace.setVisibility(View.VISIBLE);		
		refillButton.setVisibility(View.VISIBLE);
		String bottonMSG = "" ;

	 	String  amountString = pref.getString(getString(R.string.pref_amount_key),"0.00");
		String agnameString = pref.getString(getString(R.string.pref_agname_key),"");
		String agtelString = pref.getString(getString(R.string.pref_agtel_key),"");
		String bankacString = pref.getString(getString(R.string.pref_bankac_key),"");
		String bankidString = pref.getString(getString(R.string.pref_bankid_key),"");

  		// Customer type 0 hides every input and the balance. Other types show the balance only
  		// when the stored amount is not negative.
  		if (cust_type == 0) {
  			amountString  = "";
			systemCodeBox.setVisibility(View.GONE); 
			serialBox.setVisibility(View.GONE);		
			columnSpace.setVisibility(View.GONE);		
			refillButton.setVisibility(View.GONE);
  		}else{
		// The amount is stored as a string from server replies; the default "0.00" counts as
		// non-negative.
		if (Double.parseDouble(amountString) >= 0) {
			amountString = "\n參考餘額：" +pref.getString(getString(R.string.pref_amount_key),"0.00");
			amountString +=	"\n新卡充值：請輸入系統碼(2碼)+序號(12碼)";
		}else{ 
			amountString =	"\n新卡充值：請輸入系統碼(2碼)+序號(12碼)";
		} 
  		}
		Log.d(TAG, "bankidString"+bankidString+",len="+bankidString.length());
		// Only a bank id of exactly "0" hides the ATM block; the empty default still shows it.
		if (!bankidString.equals("0")) bottonMSG = "\n================================\n" + "ATM充值" +
				"\n銀行代碼：" + bankidString + 
				"\n轉帳帳號：" + bankacString + "\n";
		
		readmeLink.setText("SIPGO使用說明");
		setMessages("\n================================\n" +
				"若您使用有任何問題，請聯絡您的營運商" +
				"\n營  運  商："+agnameString+
				"\n連絡電話："+agtelString+"", 
				"帳　　號：" + getAcntURLEncode()+ amountString,
				bottonMSG, "充值");

	}

	/**
	 * Stores each value of a balance reply in order: amount, agent name, agent phone, bank id,
	 * bank account and help URL. It then redraws.
	 */
	private void setAmount(String amount, String agv1, String agv2, String atm1, String atm2, String pref_sipgo) {
		Log.d(TAG, "amount:" + amount+"agent name:" + agv1+"agent telno:" + agv2+"bank id"+atm1+"atm no:" + atm2);
 		SharedPreferences.Editor editor = pref.edit();
		editor.putString(getString(R.string.pref_amount_key), amount);
		editor.putString(getString(R.string.pref_agname_key), agv1);
		editor.putString(getString(R.string.pref_agtel_key), agv2);
		editor.putString(getString(R.string.pref_bankid_key), atm1);	
		editor.putString(getString(R.string.pref_bankac_key), atm2);
		editor.putString(getString(R.string.pref_sipgo_url),pref_sipgo); 		
		
		// commit writes synchronously, so setAmountMessages reads the new values.
		editor.commit();
		setAmountMessages();
	}
	
	/**
	 * Refill replies carry only the new amount; the other stored values stay as they were.
	 */
	private void setAmount(String amount) {				
 		SharedPreferences.Editor editor = pref.edit();
		editor.putString(getString(R.string.pref_amount_key), amount);
		editor.commit();
		setAmountMessages();
	} 


	/**
	 * Saves the credentials and amount and sets the flag that isRegistered reads. It then hands
	 * over to the main activity and closes this one.
	 */
	private void doRegistration(String username, String password, String amount, String domain) {
 		SharedPreferences.Editor editor = pref.edit();
		editor.putString(getString(R.string.pref_username_key), username);
		editor.putString(getString(R.string.pref_passwd_key), password);		
		editor.putString(getString(R.string.pref_amount_key), amount);
		editor.putString(getString(R.string.pref_domain_key), domain);
		editor.putBoolean(getString(R.string.first_launch_suceeded_once_key), true);
		editor.commit();
		startActivity(new Intent(this, SipGoActivity.class));
		finish();
	}

	private String getAcntURLEncode() {		
		// Falls back to 0800 when no user name is stored.
		return URLEncoder.encode(pref.getString(getString(R.string.pref_username_key), "0800"));	
	}

	private boolean isRegistered() { 
		return pref.getBoolean(getString(R.string.first_launch_suceeded_once_key), false);
	}


	@Override
	protected void onResume() {
		if (isRegistered()) {
			// query the balance at most once a minute
			if (System.currentTimeMillis()- setAmountQuertyTime > 60*1000) {
				setAmountQuertyTime = System.currentTimeMillis();

				StringBuilder b = new StringBuilder();
				b.append("https://").append(host).append("/web/SipGoAmt4.tcl?SysType=1&Pin=").append(getAcntURLEncode());
				b.append("&MacAdds=").append(getDeviceParams());
				
				new PostToHost().execute("SipGoAmt4", b.toString());
			}
			// Redraws at once from stored values; the query's reply redraws again when it arrives.
			setAmountMessages();
			serialBox.requestFocus();
			systemCodeBox.setText("");
			serialBox.setText("");
		}else{
			readmeLink.setVisibility(View.GONE);
			setMessages("", 
					"申請:"+
					"\n請輸入系統 碼(2碼)+序號(12碼)"+
					"\n若您不知道序號，請聯絡您的營運商\n", "",	
					"註冊");
		}

		super.onResume();
	} 

	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * Runs one GET off the main thread and returns the body, or null on any I/O error or non-200
	 * status. tag and uri are kept so onPostExecute can dispatch.
	 */
	class PostToHost extends AsyncTask<String, Integer, String> {

		private String tag;
		private String uri;

		@Override
		protected String doInBackground(String...ss) {
			String r = null;
			try {
				HttpURLConnection conn;		
				tag = ss[0];
				uri = ss[1] ;
				Log.d(TAG, tag+" posted");
				conn = (HttpURLConnection)(new URL(uri)).openConnection();
				conn.setRequestMethod("GET");
				conn.setUseCaches(false) ;					
				conn.setRequestProperty("User-Agent", "3Link/Android") ;
				conn.setReadTimeout(60000);// 60 seconds

				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// The empty exception only routes to the catch below, which leaves r null.
					throw new IOException("");
				}

				InputStreamReader is = new InputStreamReader(conn.getInputStream()) ;
				StringBuilder sb=new StringBuilder() ;
				int ch;
				try {
					// Reads one char at a time until end of stream. The finally closes the reader
					// even if a read fails.
					while ((ch = is.read()) != -1) 
						sb.append((char)ch);
					
					} finally {
					is.close();
				}
				r = sb.toString() ;
			} catch (IOException e) {
			}
			return r;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String r) {
			Log.d(TAG,"tag:"+tag+",rx:"+(r != null));
			// Both boxes are emptied after every reply, whether it succeeded or not.
			systemCodeBox.setText("");
			serialBox.setText("");

			if (tag.equals("SipGoAmt4")) {
				if (r != null) {					
					String[] v = r.split(";");

					// A balance reply needs exactly 8 fields with status 9. Field 7 is the
					// customer type and fields 1 to 6 go to setAmount; anything else is ignored
					// silently.
					if (v.length == 8 && v[0].equals("9")) {
						cust_type = Integer.parseInt(v[7]);
						setAmount(v[1], v[2], v[3], v[4], v[5], v[6]);
					}			
				}
			}else if (tag.equals("充值")) {
				if (r != null) {		
					String[] v = r.split(";");
					// A refill reply needs 3 fields with status 0: the new amount and the customer
					// type. A null reply shows no message.
					if (v.length == 3 && v[0].equals("0")) {
						cust_type = Integer.parseInt(v[2]);
						setAmount(v[1]);
					}else{
						toast("您輸入的序號異常，請重新輸入或聯絡您的營運商");
					}
				}
			}else{

				if (r != null) {		
					String[] v = r.split(";");
					
					// Any other tag is registration. Five fields with status 0 give the user name,
					// password, amount and domain, and the return skips the error toast below.
					if (v.length == 5 && v[0].equals("0")) {
						doRegistration(v[1], v[2], v[3], v[4]);
						toast(tag + "成功！");
						return ;
					}					
				}
				toast("您輸入的序號異常，請重新輸入或聯絡您的營運商");
			}
		}
	}

}
