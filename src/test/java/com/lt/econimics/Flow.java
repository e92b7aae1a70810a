package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.LoginAcitivity;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.utils.MD5Generator;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test steps shared by the tests: wait for the app's worker threads, register and log in through the app. */
public final class Flow {

	/** Runs the main looper until cond holds (the app's requests run on their own threads). */
	public static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Creates an account on the stand-in through the app's own transport. */
	public static void account(String email, String name, String password) throws Exception {
		final String[] answer = new String[1];
		HttpManager.getDataCenter().register(new IDataCenter.IDataCenterEvent() {
			public void onDataRequestSucc(String data) {
				answer[0] = data;
			}

			public void onDataRequestFail(int errorno, String message) {
				answer[0] = message;
			}
		}, HttpManager.HttpMethod.POST, email, name, MD5Generator.getMD5(password), "YOUR_APP_KEY");
		assertEquals("200", new org.json.JSONObject(answer[0]).getString("code"));
	}

	/** Logs in on the login screen and opens the frame the app then starts. */
	public static FrameActivity login(String email, String password) {
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_userName)).setText(email);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return frame;
	}

	/** The page the frame shows now. */
	public static Activity page(FrameActivity frame) {
		return frame.getLocalActivityManager().getCurrentActivity();
	}
}
