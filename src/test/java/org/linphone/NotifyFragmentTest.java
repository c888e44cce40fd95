/*
 * Tests the update notice on the registered main screen against ProviderServer. The reply text
 * fills notifyResult, and the download button shows only when the server's version differs from
 * the app's; clicking it opens the address in the reply. Also checks the text shown when nothing
 * answers, and that a reply arriving after the activity is destroyed does not throw.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tw.com.threelink.R;

public class NotifyFragmentTest extends ProviderTest {

	private Activity main;

	/**
	 * Marks the app registered first, so SipGoActivity keeps its main layout instead of handing
	 * off to registration; keeps the activity in main for intent checks.
	 */
	private View mainScreen() throws Exception {
		setRegistered(true);
		main = launcher().setup().get();
		return main.findViewById(android.R.id.content);
	}

	@Test
	public void updateNoticeOffersDownloadOfNewerVersion() throws Exception {
		View screen = mainScreen();
		assertEquals("您使用的是最新版本 1.0", text(screen, R.id.notifyResult));
		assertEquals(View.GONE, screen.findViewById(R.id.download).getVisibility());

		// The server compares this with the version the app sends, so 1.1 against the app's 1.0
		// gives the download answer.
		server.version = "1.1";
		screen = mainScreen();
		assertEquals("新版本 1.1 可供下載", text(screen, R.id.notifyResult));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.download).getVisibility());
		click(screen, R.id.download);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://update.example/download/SipGo-1.1.apk", view.getDataString());
	}

	@Test
	public void noAnswerShowsNoData() throws Exception {
		server.stop();
		assertEquals(app.getString(R.string.notify_no_data),
				text(mainScreen(), R.id.notifyResult));
	}

	@Test
	public void noAnswerAfterLeavingTheScreen() throws Exception {
		server.stop();
		List<Runnable> pending = new ArrayList<>();
		// Background tasks are queued instead of run, so the request completes only after the
		// activity has been destroyed.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		setRegistered(true);
		launcher().setup().pause().stop().destroy();
		pending.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
