/*
 * Shared card-screen tests against ProviderServer: registration with a sold card, checks on serial
 * entry, balance and operator details, a one-time top-up, and the guide link. Subclasses supply
 * open(), and every test goes through it. register() leaves the username the server assigned in
 * preferences, where later assertions read it.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import provider.ProviderServer;
import tw.com.threelink.R;
import tw.com.threelink.SipGoActivity;

/** The card screens' tests, run once on RefillActivity and once on RefillFragment in the main screen. */
public abstract class RefillScreenTest extends ProviderTest {

	/**
	 * What the app shows when the server answers a card with its refusal body "1".
	 */
	static final String REFUSED = "您輸入的序號異常，請重新輸入或聯絡您的營運商";

	protected Activity activity;

	/** Opens the screen with the card views, registered or not; returns its content view. */
	protected abstract View open(boolean registered) throws Exception;

	/**
	 * Fills the two-digit system code and twelve-digit serial, then clicks; the request finishes
	 * inside click because tasks run at once.
	 */
	static void enter(View screen, String system, String serial) {
		((EditText) screen.findViewById(R.id.refill_no0)).setText(system);
		((EditText) screen.findViewById(R.id.refill_no1)).setText(serial);
		click(screen, R.id.refill_btn);
	}

	/** Registers with a sold card worth 300; the card's 15th digit is its check digit. */
	protected String register() throws Exception {
		// Entering 12 and 345678901234 reaches this card only if the app appends check digit 7,
		// giving the sold 123456789012347.
		server.sell("123456789012347", 300);
		enter(open(false), "12", "345678901234");
		return pref.getString(app.getString(R.string.pref_username_key), null);
	}

	@Test
	public void registersWithSoldCard() throws Exception {
		String username = register();
		assertNotNull(server.account(username));
		assertEquals("300", pref.getString(app.getString(R.string.pref_amount_key), null));
		assertEquals("註冊成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(SipGoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serialEntryChecks() throws Exception {
		View screen = open(false);
		EditText serial = screen.findViewById(R.id.refill_no1);
		// A serial containing a letter never reaches the field: after setText it reads empty.
		serial.setText("34567890123a");
		assertEquals("", serial.getText().toString());

		// A ten-digit serial is turned down with a single toast, and the count shows no other
		// toast appeared.
		enter(screen, "12", "3456789012");
		assertEquals("序號錯誤！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());

		// Right length and check digit but never sold, so the server refuses, and the button keeps
		// its registration label.
		enter(screen, "12", "345678901234"); // not sold
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertEquals("註冊", text(screen, R.id.refill_btn));
	}

	@Test
	public void balanceAndProviderDetails() throws Exception {
		String username = register();
		// Reopening as registered fills the screen from the balance reply: operator name, phone,
		// bank code and a transfer account of 9988 followed by the username.
		View screen = open(true);
		assertEquals("帳　　號：" + username + "\n參考餘額：300\n新卡充值：請輸入系統碼(2碼)+序號(12碼)",
				text(screen, R.id.refill_txt));
		assertTrue(text(screen, R.id.readme_agent).contains("營  運  商：SIPGO客服中心"));
		assertTrue(text(screen, R.id.readme_agent).contains("連絡電話：02-2345-6789"));
		assertTrue(text(screen, R.id.refill_atm_data).contains("銀行代碼：812\n轉帳帳號：9988" + username));

		ProviderServer.Account account = server.account(username);
		// With bankCode "0" and custType 0, the screen drops the balance line and ATM details and
		// hides card entry.
		account.bankCode = "0";
		account.custType = 0;
		screen = open(true);
		assertEquals("帳　　號：" + username, text(screen, R.id.refill_txt));
		assertEquals("", text(screen, R.id.refill_atm_data));
		assertEquals(View.GONE, screen.findViewById(R.id.refill_no0).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.refill_btn).getVisibility());
	}

	@Test
	public void topUpAddsCardOnce() throws Exception {
		register();
		// A 100 card on top of the 300 from registration gives 400.
		server.sell("120000000000000", 100);
		View screen = open(true);
		enter(screen, "12", "000000000000");
		assertTrue(text(screen, R.id.refill_txt).contains("參考餘額：400\n"));

		// The server removed the card on first use, so the second entry is refused and the balance
		// stays at 400.
		enter(screen, "12", "000000000000");
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		assertTrue(text(screen, R.id.refill_txt).contains("參考餘額：400\n"));
	}

	@Test
	public void usageGuideOpensStoredAddress() throws Exception {
		String username = register();
		View screen = open(true);
		// Clears intents started earlier, so the next one read is the guide link's.
		shadowOf(activity).clearNextStartedActivities();
		assertEquals("SIPGO使用說明", text(screen, R.id.readme_link));
		click(screen, R.id.readme_link);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The address is taken from the balance reply, which carries the username as its Pin
		// parameter.
		assertEquals("https://refill-host.example/web/SipGoGuide.tcl?Pin=" + username,
				view.getDataString());
	}
}
