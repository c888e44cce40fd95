/*
 * Base for the Robolectric tests. Before each test it starts a fresh ProviderServer and makes
 * AsyncTask work run on the submitting thread; after each test it stops the server. Helpers launch
 * the manifest's launcher activity or an activity a test saw started, set the registration flag,
 * and read or click views.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import provider.ProviderServer;
import tw.com.threelink.R;

/** Each test gets a fresh stand-in server; the app's requests run as they are made. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderTest {

	protected ProviderServer server;
	protected Context app;
	protected SharedPreferences pref;

	@Before
	public void startServer() throws Exception {
		server = new ProviderServer();
		// Running each task at once means a request started during setup() or click() has already
		// finished when the next assertion runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The manifest's launcher activity, as the phone starts it. */
	protected ActivityController<? extends Activity> launcher() throws Exception {
		return controller(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected Activity follow(Intent started) throws Exception {
		return controller(started).setup().get();
	}

	/**
	 * The intent must name its component, and that class must be an Activity, or asSubclass throws
	 * ClassCastException.
	 */
	private static ActivityController<? extends Activity> controller(Intent i) throws Exception {
		return Robolectric.buildActivity(
				Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/**
	 * commit() writes before returning, so the next activity created sees the flag.
	 */
	protected void setRegistered(boolean registered) {
		pref.edit().putBoolean(app.getString(R.string.first_launch_suceeded_once_key), registered)
				.commit();
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(View screen, int id) {
		screen.findViewById(id).performClick();
		// Draining the main looper runs work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
