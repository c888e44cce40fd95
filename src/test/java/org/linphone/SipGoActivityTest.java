/*
 * Checks the launcher's two paths. Unregistered, it finishes and starts RefillActivity, which
 * shows the registration button. Registered, it stays open and shows both the card views and the
 * notice view.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import tw.com.threelink.R;
import tw.com.threelink.SipGoActivity;

public class SipGoActivityTest extends ProviderTest {

	@Test
	public void firstLaunchLeadsToRegistration() throws Exception {
		Activity main = launcher().setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertTrue(main.isFinishing());
		assertEquals(RefillActivity.class.getName(), next.getComponent().getClassName());
		// follow() builds and sets up the activity named by the started intent, as the system
		// would.
		assertEquals("註冊", text(follow(next).findViewById(android.R.id.content), R.id.refill_btn));
	}

	@Test
	public void mainScreenShowsBothFragments() throws Exception {
		// Without this flag the activity would finish before inflating its layout, and both
		// lookups would return null.
		setRegistered(true);
		Activity main = launcher().setup().get();
		assertTrue(main instanceof SipGoActivity);
		assertNotNull(main.findViewById(R.id.refill_btn));
		assertNotNull(main.findViewById(R.id.notifyResult));
	}
}
