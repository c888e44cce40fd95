/*
 * Runs the card-screen tests on RefillActivity built directly; this open ignores its registered
 * argument.
 */
package org.linphone;

import android.view.View;

import org.robolectric.Robolectric;

public class RefillActivityTest extends RefillScreenTest {

	@Override
	protected View open(boolean registered) {
		activity = Robolectric.buildActivity(RefillActivity.class).setup().get();
		return activity.findViewById(android.R.id.content);
	}
}
