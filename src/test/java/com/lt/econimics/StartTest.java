/*
 * Checks under Robolectric that the splash activity, once set up and given 1.5 s of main-looper
 * time, starts the login activity, and that this login screen shows the user-name and password
 * fields.
 */
package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lt.econimics.activity.LoadActivity;
import com.lt.econimics.activity.LoginAcitivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashPassesToLogin() {
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		// Advances the main looper's clock by 1.5 s so that tasks due by then run; a start due
		// later leaves next null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(load).getNextStartedActivity();
		assertEquals(LoginAcitivity.class.getName(), next.getComponent().getClassName());
		// Builds the login screen from the intent the splash actually sent, so any extras it
		// carries reach the activity.
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.et_login_userName));
		assertNotNull(login.findViewById(R.id.et_login_password));
	}
}
