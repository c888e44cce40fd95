/*
 * Main screen: when the stored first-launch flag is unset or false, it starts RefillActivity and
 * closes itself; otherwise it shows the main layout.
 */
package tw.com.threelink;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import org.linphone.RefillActivity;

public class SipGoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// first launch: no account yet, so register with a card
		if (!PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.first_launch_suceeded_once_key), false)) {
			startActivity(new Intent(this, RefillActivity.class));
			finish();
			// Returning skips setContentView, so the finishing activity never inflates the main
			// layout.
			return;
		}
		setContentView(R.layout.main);
	}
}
