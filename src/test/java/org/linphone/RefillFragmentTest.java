package org.linphone;

import android.view.View;

import org.robolectric.android.controller.ActivityController;

public class RefillFragmentTest extends RefillScreenTest {

	/** The main screen; unregistered, its account was lost after it opened. */
	@Override
	protected View open(boolean registered) throws Exception {
		setRegistered(true);
		ActivityController<?> main = launcher().create();
		setRegistered(registered);
		activity = main.start().resume().visible().get();
		return activity.findViewById(android.R.id.content);
	}
}
