package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (mvn test -Dtest=StartApp): the manifest's launcher activity
 * under Robolectric, talking to the stand-in server in stubs/, printing what the screen shows.
 */
public class StartApp extends ProviderTest {

	@Test
	public void start() throws Exception {
		Activity screen = launcher().setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (screen.isFinishing() && next != null)
			screen = follow(next);
		System.out.println("== " + screen.getClass().getName());
		print(screen.findViewById(android.R.id.content));
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
