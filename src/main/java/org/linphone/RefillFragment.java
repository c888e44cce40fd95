/*
 * Lets the user enter a two-digit system code and a twelve-digit card serial, then either
 * registers the device or tops up the registered account. Both actions, and a balance query, are
 * HTTPS GET requests built from stored preferences and device identifiers. They run in PostToHost
 * off the main thread. Its onPostExecute picks a parser by the tag passed as the first argument
 * and writes the reply into the default SharedPreferences. setAmountMessages then redraws the
 * screen from those preferences, so the preferences are the state shared between network replies
 * and the UI. onResume chooses the registered or unregistered layout and limits the balance query
 * to once per minute.
 */
package org.linphone;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class RefillFragment extends Fragment {

	/**
	 * Set in onCreateView; isInstanciated and instance() only report this last created fragment.
	 */
	private static RefillFragment instance;
	private View view;
	private SharedPreferences pref;
	private TextView refillText, agentText, atmData, columnSpace;
	private Button readmeLink;
	private EditText systemCodeBox, serialBox;
	private Handler mHandler;
	private Context ctx;
	private Button refillButton;
	static final String TAG = "RefillActivity: ";
	private String host = "refill.example";
	/**
	 * Time in milliseconds of the last balance query; the starting 0 makes the first registered
	 * onResume always send one.
	 */
	private long setAmountQuertyTime = 0;
	/**
	 * Customer type from the server's last parsed reply; while it is 0 (also its value before any
	 * reply), setAmountMessages hides the input boxes and the refill button.
	 */
	private int cust_type;

	public static boolean isInstanciated() {
		return instance != null;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		
		ctx=getActivity();
		view = inflater.inflate(R.layout.refill, container, false);
		
		// Retaining the instance keeps these fields, including the query timestamp and cust_type,
		// across configuration changes.
		setRetainInstance(true);

		mHandler = new Handler();
		pref = PreferenceManager.getDefaultSharedPreferences(ctx);

		refillText = view.findViewById(R.id.refill_txt);
		readmeLink = view.findViewById(R.id.readme_link);
		agentText = view.findViewById(R.id.readme_agent);
		atmData = view.findViewById(R.id.refill_atm_data);
		columnSpace = view.findViewById(R.id.column_space);
		systemCodeBox = getSeqBox(R.id.refill_no0, 0);
		serialBox = getSeqBox(R.id.refill_no1, 0);
		refillButton = view.findViewById(R.id.refill_btn);

		refillButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Null means the two boxes did not combine into a 15-character code.
				String seq = getSequenceNumber();
				String msg = "序號錯誤！";
				if (seq != null) {
					// A registered user refills the stored account: Pin is the username and RefPin
					// is the card code. Otherwise the card code itself is sent as Pin to register.
					// msg doubles as the tag that onPostExecute uses to choose how to parse the
					// reply.
					if (isRegistered()) {
						msg = "充值";
						new PostToHost()
								.execute(
										msg,
										"https://" + host
												+ "/web/SipGoRef4.tcl?SysType=1&Pin="
												+ getAcntURLEncode() + "&RefPin="
												+ seq + "&MacAdds="
												+ getDeviceParams());
					} else {
						msg = "註冊";
						new PostToHost()
								.execute(
										msg,
										"https://" + host
												+ "/web/SipGoPin4.tcl?SysType=1&Pin="
												+ seq + "&MacAdds="
												+ getDeviceParams());
					}
					// Shown at once, while the request is still running.
					toast(msg + "ing...");
				} else
					toast(msg);
			}
		});

		readmeLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The key's own string is also the default, so until a balance reply stores a URL,
				// that key text is what gets parsed as the URI.
				String url = pref.getString(
						getString(R.string.pref_sipgo_url),
						getString(R.string.pref_sipgo_url));
				Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(ie);
			}

		});

		return view;
	}

	public static RefillFragment instance() {
		return instance;
	}

	/**
	 * 计算卡密码的校验码
	 */

	static String pincheck(String vnum) {
		// Per-position digit weights; the serial must have exactly as many characters (12) or the
		// result is an empty string.
		String fixed = "705619487056";
		int len = fixed.length();

		if (vnum.length() != len) {
			System.out.println("length mismatched");
			return "";
		}
		int sum = 0;

		// Each serial digit is multiplied by the weight at the same position and the products are
		// summed.
		for (int i = 0; i < len; i++) {
			sum += (char) (fixed.charAt(i) - '0') * (char) (vnum.charAt(i) - '0');
		}
		// The check digit is the amount needed to reach the next multiple of ten, e.g. a sum of
		// 123 gives 3 and returns "7", while a sum of 120 returns "0".
		sum = sum % 10;

		if (sum == 0)
			return "0";
		else
			return String.valueOf(10 - sum);
	}

	private String getSequenceNumber() {
		String seq = serialBox.getText().toString();
		// the check digit is computed over the 12-digit serial only
		seq = systemCodeBox.getText().toString() + seq + pincheck(seq);

		// With a 12-digit serial the check digit adds one character, so a two-digit system code
		// gives 2 + 12 + 1 = 15. The result is URL-encoded because it goes straight into a query
		// string.
		if (seq.length() != 15)
			return null;
		else
			return URLEncoder.encode(seq);
	}

	/**
	 * Clears the box and attaches a watcher that enforces digits-only input.
	 */
	private EditText getSeqBox(int self, int next) {
		EditText ed = view.findViewById(self);
		ed.setText("");
		ed.addTextChangedListener(new TextWatcher() {
			private CharSequence cs;

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				cs = s;
			}

			// Any non-digit anywhere wipes the whole box, not just the offending character; typing
			// "12a" leaves it empty.
			public void afterTextChanged(Editable s) {
				for (int i = 0; i < cs.length(); i++)
					if (cs.charAt(i) < '0' || cs.charAt(i) > '9')
						s.clear();
			}
		});
		return ed;
	}

	/**
	 * Builds the text appended after "MacAdds=": the encoded Wi-Fi MAC (or "0"), then IMEI,
	 * Simcard, UDID and EmailID pairs. An unavailable value is sent as "0", and UDID is always
	 * "0".
	 */
	private String getDeviceParams() {
		String user_info = "0";

		// get wifi mac address
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null && wi.getMacAddress() != null)
				user_info = URLEncoder.encode(wi.getMacAddress());
		}

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, the same keys are still sent, all as "0", so every request
		// carries the same parameter set.
		if (tm == null) {
			user_info += "&IMEI=0&Simcard=0&UDID=0&EmailID=0";
		} else {

			// get DeviceId e.g. IMEI
			if (tm.getDeviceId() != null)
				user_info += "&IMEI=" + URLEncoder.encode(tm.getDeviceId());
			else
				user_info += "&IMEI=0";

			// get SubscriberId
			if (tm.getSubscriberId() != null)
				user_info += "&Simcard="
						+ URLEncoder.encode(tm.getSubscriberId());
			else
				user_info += "&Simcard=0";

			user_info += "&UDID=0";
			user_info += "&EmailID=" + URLEncoder.encode(getGmailAccount());
		}
		return user_info;
	}

	private String getGmailAccount() {
		String name = "0";
		// Takes the name of the first Google account, or "0" when the device has none.
		Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
		if (accounts.length != 0) {
			Account account = accounts[0];
			name =  account.name;
		}
		return name;
	}

	/**
	 * Adds "&" only between pairs, so the first pair has no leading separator. Key and value are
	 * URL-encoded, but the log shows them raw.
	 */
	private void encode(StringBuilder sb, String key, String val) {
		if (sb.length() != 0) {
			sb.append("&");
		}
		sb.append(URLEncoder.encode(key));
		sb.append("=");
		sb.append(URLEncoder.encode(val));

		Log.d(TAG, key + ":" + val);
	}

	/**
	 * 透过WifiManager 取得Mac Address
	 */
	private void getWifiInformation(StringBuilder sb) {

		// Appends MAC, BSSID, SSID and the IP address, which WifiInfo gives as an int and is sent
		// as its decimal string.
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {

				// get wifi mac address
				encode(sb, "MacAddr", wi.getMacAddress());
				encode(sb, "BSSID", wi.getBSSID());
				encode(sb, "SSID", wi.getSSID());
				encode(sb, "IpAddr", wi.getIpAddress()+"");
			}
		}
	}

	/**
	 * Appends one key=value pair per telephony attribute through encode; nothing is added when the
	 * service is absent.
	 */
	private void getPhoneInformation(StringBuilder sb) {
		// getting TelephonyManager
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {

			// get DeviceId e.g. IMEI
			// for CDMA phone , will return an MEID or ESN
			encode(sb, "DeviceId(IMEI)", tm.getDeviceId());

			// get DeviceSoftwareVersion
			// e.g the version of the software on the device
			encode(sb, "DeviceSoftwareVersion",
					tm.getDeviceSoftwareVersion());

			// get Line1Number ( phone number )
			encode(sb, "Line1Number", tm.getLine1Number());

			// get NetworkCountryIso
			encode(sb, "NetworkCountryIso", tm.getNetworkCountryIso());

			// get NetworkOperator
			// means mcc + mnc
			encode(sb, "NetworkOperator", tm.getNetworkOperator());

			// get NetworkOperatorName
			encode(sb, "NetworkOperatorName", tm.getNetworkOperatorName());

			// get NetworkType
			// will return one of below
			// 1) NETWORK_TYPE_CDMA 4
			// 2) NETWORK_TYPE_EDGE 2
			// 3) NETWORK_TYPE_EVDO_0 5
			// 4) NETWORK_TYPE_EVDO_A 6
			// 5) NETWORK_TYPE_GPRS 1
			// 6) NETWORK_TYPE_UMTS 3
			// 7) NETWORK_TYPE_UNKNOWN 0
			String[] networkTypeArray = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO 0", "EVDO A", "1xRTT", "HSDPA", "HSUPA", "HSPA"};
			// A code past the end of the name table is sent as its number, e.g. 13 becomes "13"
			// rather than throwing an index error.
			int networkType = tm.getNetworkType();
			encode(sb, "NetworkType", networkType >= networkTypeArray.length ?
					"" + networkType : networkTypeArray[networkType]);

			// get PhoneType
			// will return one of below
			// 1) PHONE_TYPE_CDMA 2
			// 2) PHONE_TYPE_GSM 1
			// 3) PHONE_TYPE_NONE 0
			String[] phoneTypeArray = {"NONE", "GSM", "CDMA"};
			// Same bound check as the network type: unknown phone types are sent numerically.
			int phoneType = tm.getPhoneType();
			encode(sb, "phoneType", phoneType >= phoneTypeArray.length ?
					"" + phoneType : phoneTypeArray[phoneType]);

			// get SimCountryIso
			encode(sb, "SimCountryIso", tm.getSimCountryIso());

			// get SimOperator ( MCC + MNC )
			encode(sb, "SimOperator", tm.getSimOperator());

			// get SimOperatorName
			encode(sb, "SimOperatorName", tm.getSimOperatorName());

			// get SimSerialNumber
			encode(sb, "SimSerialNumber", tm.getSimSerialNumber());

			// get SimState
			// will return one of below
			// 1) SIM_STATE_ABSENT 1
			// 2) SIM_STATE_NETWORK_LOCKED 4
			// 3) SIM_STATE_PIN_REQUIRED 2
			// 4) SIM_STATE_PUK_REQUIRED 3
			// 5) SIM_STATE_READY 5
			// 6) SIM_STATE_UNKNOWN 0
			encode(sb, "SimState", tm.getSimState() + "");

			// get isNetworkRoaming
			encode(sb, "Roaming", tm.isNetworkRoaming() ? "yes" : "no");

			// get SubscriberId
			encode(sb, "SubscriberId(IMSI)", tm.getSubscriberId());

			// get VoiceMailNumber
			encode(sb, "VoiceMailNumber", tm.getVoiceMailNumber());

		}
	}

	/**
	 * Also logs the message, so every user-visible toast appears in the debug log.
	 */
	private void toast(String msg) {
		Log.d(TAG, msg);
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * The argument order differs from the field order: t goes to agentText, m to refillText, b to
	 * atmData and button_s to the button.
	 */
	private void setMessages(String t, String m, String b, String button_s) {
		refillText.setText(m);
		agentText.setText(t);
		atmData.setText(b);
		refillButton.setText(button_s);
	}

	/**
	 * Everything is made visible first, so a later reply that changes cust_type away from 0
	 * restores the inputs.
	 */
	private void setAmountMessages() {
		systemCodeBox.setVisibility(View.VISIBLE);
		serialBox.setVisibility(View.VISIBLE);
		columnSpace.setVisibility(View.VISIBLE);
		refillButton.setVisibility(View.VISIBLE);

		String bottonMSG = "";
		String amountString = pref.getString(
				getString(R.string.pref_amount_key), "0.00");
		String agnameString = pref.getString(
				getString(R.string.pref_agname_key), "");
		String agtelString = pref
				.getString(getString(R.string.pref_agtel_key), "");
		String bankacString = pref.getString(
				getString(R.string.pref_bankac_key), "");
		String bankidString = pref.getString(
				getString(R.string.pref_bankid_key), "");

		// For other customer types, the stored amount is parsed as a number (a non-numeric value
		// throws NumberFormatException). A negative balance such as "-1.00" shows only the refill
		// prompt; zero or more also shows the balance.
		if (cust_type == 0) {
			amountString = "";
			systemCodeBox.setVisibility(View.GONE);
			serialBox.setVisibility(View.GONE);
			columnSpace.setVisibility(View.GONE);
			refillButton.setVisibility(View.GONE);
		} else if (Double.parseDouble(amountString) >= 0)
			amountString = "\n參考餘額："
					+ pref.getString(getString(R.string.pref_amount_key),
							"0.00")
					+ "\n新卡充值：請輸入系統碼(2碼)+序號(12碼)";
		else
			amountString = "\n新卡充值：請輸入系統碼(2碼)+序號(12碼)";

		Log.d(TAG, "bankidString" + bankidString + ",len="
				+ bankidString.length());

		// Only a bank id of exactly "0" hides the ATM section; the empty default still shows it
		// with blank values.
		if (!bankidString.equals("0")) {
			bottonMSG = "\n================================\nATM充值\n銀行代碼："
					+ bankidString + "\n轉帳帳號：" + bankacString + "\n";
		}

		readmeLink.setText("SIPGO使用說明");

		setMessages("\n================================\n"
				+ "若您使用有任何問題，請聯絡您的營運商\n" + "營  運  商："
				+ agnameString + "\n" + "連絡電話：" + agtelString, "帳　　號："
				+ getAcntURLEncode() + amountString, bottonMSG,
				"充值");

	}

	/**
	 * Stores every field of a balance reply and redraws; editor.commit writes synchronously before
	 * setAmountMessages reads the values back.
	 */
	private void setAmount(String amount, String agv1, String agv2,
			String atm1, String atm2, String pref_sipgo) {
		Log.d(TAG, "amount:" + amount + "agent name:" + agv1 + "agent telno:"
				+ agv2 + "bank id" + atm1 + "atm no:" + atm2);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(getString(R.string.pref_amount_key), amount);
		editor.putString(getString(R.string.pref_agname_key), agv1);
		editor.putString(getString(R.string.pref_agtel_key), agv2);
		editor.putString(getString(R.string.pref_bankid_key), atm1);
		editor.putString(getString(R.string.pref_bankac_key), atm2);
		editor.putString(getString(R.string.pref_sipgo_url), pref_sipgo);
		editor.commit();
		setAmountMessages();
	}

	/**
	 * A refill reply carries only the new amount; the agent and bank fields from the last balance
	 * query stay as they were.
	 */
	private void setAmount(String amount) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(getString(R.string.pref_amount_key), amount);
		editor.commit();
		setAmountMessages();
	}

	/**
	 * Saves the credentials and sets the first-launch flag that isRegistered reads, so later
	 * resumes take the registered path. It then opens SipGoActivity and finishes the hosting
	 * activity.
	 */
	private void doRegistration(String username, String password,
			String amount, String domain) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(getString(R.string.pref_username_key), username);
		editor.putString(getString(R.string.pref_passwd_key), password);
		editor.putString(getString(R.string.pref_amount_key), amount);
		editor.putString(getString(R.string.pref_domain_key), domain);
		editor.putBoolean(getString(R.string.first_launch_suceeded_once_key),
				true);
		editor.commit();

		startActivity(new Intent(ctx, SipGoActivity.class));
		this.getActivity().finish();
	}

	/**
	 * Falls back to "0800" when no username has been stored yet.
	 */
	private String getAcntURLEncode() {
		return URLEncoder.encode(pref.getString(
				getString(R.string.pref_username_key), "0800"));
	}

	private boolean isRegistered() {
		return pref.getBoolean(
				getString(R.string.first_launch_suceeded_once_key), false);
	}

	@Override
	public void onResume() {
		if (isRegistered()) {
			// Limits balance queries to one per 60000 ms; resuming 30 s after a query skips the
			// network call but still redraws from stored values.
			if (System.currentTimeMillis() - setAmountQuertyTime > 60 * 1000) {
				setAmountQuertyTime = System.currentTimeMillis();
				new PostToHost().execute("SipGoAmt4", "https://" + host
						+ "/web/SipGoAmt4.tcl?SysType=1&Pin="
						+ getAcntURLEncode() + "&MacAdds=" + getDeviceParams());
			}
			// Redraws immediately from cached preferences; when the balance reply arrives,
			// setAmount redraws again with fresh values.
			setAmountMessages();
			serialBox.requestFocus();
			systemCodeBox.setText("");
			serialBox.setText("");
		} else {
			// Unregistered users see only the registration prompt, and the help link is hidden.
			readmeLink.setVisibility(View.GONE);
			setMessages("", "申請:\n請輸入系統 碼(2碼)+序號(12碼)\n若您不知道序號，請聯絡"
					+ "您的營運商\n", "", "註冊");
		}
		super.onResume();
	}

	/**
	 * Takes the tag in args[0] and the URL in args[1], and yields null for any IOException,
	 * including a non-200 response.
	 */
	class PostToHost extends AsyncTask<String, Integer, String> {

		private String tag, uri;

		@Override
		protected String doInBackground(String... str) {
			String rx = null;
			try {
				tag = str[0];
				uri = str[1];
				Log.d(TAG, tag + " posted");
				HttpURLConnection conn = (HttpURLConnection) new URL(uri)
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setRequestProperty("User-Agent", "3Link/Android");
				// Caps each read wait at 60 seconds.
				conn.setReadTimeout(60 * 1000);

				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("");

				InputStreamReader reader = new InputStreamReader(conn
						.getInputStream());
				StringBuilder sb = new StringBuilder();

				try {
					// Reads the whole body one char at a time using the reader's default charset;
					// -1 marks the end of the stream.
					while (true) {
						int c = reader.read();
						if (c == -1)
							break;
						sb.append((char) c);
					}
				} finally {
					reader.close();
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

		/**
		 * Responses are ';'-separated fields:
		 * SipGoAmt4 - 9;amount;agent name;agent telno;bank id;bank ac number;preference web page;customer type
		 * 充值 - 0;amount;customer type
		 * registration - 0;username;password;amount;domain
		 */
		protected void onPostExecute(String rx) {
			Log.d(RefillFragment.TAG, "tag:" + tag);

			// Both boxes are cleared whatever the outcome, so the user re-enters the code after
			// each attempt.
			systemCodeBox.setText("");
			serialBox.setText("");

			if (tag.equals("SipGoAmt4")) {
				if (rx != null) {
					String[] v = rx.split(";");

					// A balance reply must have exactly 8 fields starting with "9". Anything else,
					// including a null reply, is ignored without a message.
					if (v.length == 8 && v[0].equals("9")) {
						cust_type = Integer.parseInt(v[7]);

						setAmount(v[1], v[2], v[3], v[4], v[5], v[6]);
					}
				}

			} else if (tag.equals("充值")) {
				if (rx != null) {
					String[] v = rx.split(";");
					// A successful refill reply has 3 fields starting with "0"; a mismatched reply
					// gets the error toast, while a null reply gets no toast at all.
					if (v.length == 3 && v[0].equals("0")) {
						cust_type = Integer.parseInt(v[2]);
						setAmount(v[1]);
					} else
						toast("您輸入的序號異常，請重新輸入或聯絡您的營運商");
				}
			} else {
				// Handles the registration tag and any other tag that is not one of the two above.
				if (rx != null) {
					String[] v = rx.split(";");
					if (v.length == 5 && v[0].equals("0")) {
						// A 5-field reply starting with "0" carries username, password, amount and
						// domain; the return skips the error toast below.
						doRegistration(v[1], v[2], v[3], v[4]);
						toast(tag + "成功！");
						return;
					}
				}
				toast("您輸入的序號異常，請重新輸入或聯絡您的營運商");
			}
		}
	}

}
