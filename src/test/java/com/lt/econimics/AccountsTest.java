/*
 * Robolectric tests of login and registration against a fresh EconServer for each test. They drive
 * the real activities: they type into fields, click buttons, follow started intents and wait on
 * the app's worker threads through Flow. Accounts that a test needs are created through the app's
 * own transport first. The assertions cover the shared preferences "AccountInfo", where the email
 * and MD5 password are saved, the in-memory user in MainApplication.memData and the access token
 * held by UserChangeListener.
 */
package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.HomeActivity;
import com.lt.econimics.activity.LegalActivity;
import com.lt.econimics.activity.LoginAcitivity;
import com.lt.econimics.activity.RegisterActivity;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.MD5Generator;
import com.lt.econimics.utils.UserChangeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weiboserver.EconServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private EconServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a server with no accounts, so an account must be created inside the test
		// that uses it.
		server = EconServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loginReachesFrameWithTheUser() throws Exception {
		Flow.account("ann@example.com", "ann", "secret1");
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		assertTrue(Flow.page(frame) instanceof HomeActivity);
		// After login the current user is also kept in the application's memData under the key
		// "user".
		User user = (User) ((MainApplication) RuntimeEnvironment.getApplication()).memData.get("user");
		assertEquals("ann", user.getUserName());
		assertTrue(UserChangeListener.getUser().isLogin());
		assertEquals("ann@example.com", RuntimeEnvironment.getApplication()
				.getSharedPreferences("AccountInfo", 0).getString("userName", ""));
		// the saved password is the digest that login sends, and the auto-login on resume still logs in with it
		assertEquals(MD5Generator.getMD5("secret1"), RuntimeEnvironment.getApplication()
				.getSharedPreferences("AccountInfo", 0).getString("password", ""));
		// A new login screen now starts FrameActivity by itself, which shows that the saved email
		// and digest are enough to log in again.
		Flow.started(Robolectric.buildActivity(LoginAcitivity.class).setup().get(), FrameActivity.class);
	}

	@Test
	public void localChecksSendNothing() {
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
		Flow.type(login, R.id.et_login_userName, "not-an-email");
		Flow.type(login, R.id.et_login_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.reg_errortips_email), Flow.text(login, R.id.tv_login_errorTips));
		assertTrue(login.findViewById(R.id.tv_login_errorTips).isShown());

		Flow.type(login, R.id.et_login_userName, "ann@example.com");
		// "12345", at five characters, is rejected as too short, while the seven-character
		// "secret1" passes.
		Flow.type(login, R.id.et_login_password, "12345");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.reg_errortips_psdlength), Flow.text(login, R.id.tv_login_errorTips));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordAndNoServer() throws Exception {
		Flow.account("ann@example.com", "ann", "secret1");
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
		Flow.type(login, R.id.et_login_userName, "ann@example.com");
		Flow.type(login, R.id.et_login_password, "secret2");
		// ends waits until the request threads started by the click have finished, before the
		// error text is checked.
		Flow.ends(() -> login.findViewById(R.id.btn_login).performClick());
		Flow.until(() -> Flow.text(login, R.id.tv_login_errorTips).equals(login.getString(R.string.login_param_error)));
		assertFalseLoggedIn();

		// With the server stopped, the same click fails to connect and reports connect_error as a
		// toast instead of in the error tip.
		server.stop();
		login.findViewById(R.id.btn_login).performClick();
		Flow.until(() -> login.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalseLoggedIn();
	}

	private static void assertFalseLoggedIn() {
		// An empty access token means no login has succeeded.
		assertEquals("", UserChangeListener.getUser().getAccessToken());
	}

	@Test
	public void registerThenLoginByItself() {
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
		login.findViewById(R.id.btn_reg).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		Flow.type(reg, R.id.et_reg_email, "bob@example.com");
		Flow.type(reg, R.id.et_reg_name, "bob");
		Flow.type(reg, R.id.et_reg_password, "secret1");
		Flow.type(reg, R.id.et_reg_repassword, "secret1");
		reg.findViewById(R.id.btn_reg_register).performClick();
		// Registering without accepting the terms is refused locally before anything is sent.
		assertEquals(reg.getString(R.string.reg_errortips_disagree_terms), Flow.text(reg, R.id.tv_reg_errorTips));

		// the terms: agreeing ticks the box
		reg.findViewById(R.id.tv_reg_legal).performClick();
		Intent legalIntent = shadowOf(reg).getNextStartedActivity();
		LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, legalIntent).setup().get();
		legal.findViewById(R.id.btn_legal_agree).performClick();
		// The agree button's result code is handed back to the register screen, and that result
		// ticks the terms box.
		shadowOf(reg).receiveResult(legalIntent, shadowOf(legal).getResultCode(), null);
		assertTrue(((CheckBox) reg.findViewById(R.id.cb_reg_legal)).isChecked());

		reg.findViewById(R.id.btn_reg_register).performClick();
		// A successful registration finishes the register screen and saves the digest of the
		// password.
		Flow.until(reg::isFinishing);
		assertEquals(MD5Generator.getMD5("secret1"), RuntimeEnvironment.getApplication()
				.getSharedPreferences("AccountInfo", 0).getString("password", ""));

		// back on the login screen, the saved account logs in by itself
		Robolectric.buildActivity(LoginAcitivity.class).setup();
		Flow.until(() -> UserChangeListener.getUser().isLogin());
		assertNotNull(((MainApplication) RuntimeEnvironment.getApplication()).memData.get("user"));
	}

	@Test
	public void takenEmailOrNameRefused() throws Exception {
		Flow.account("ann@example.com", "ann", "secret1");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((CheckBox) reg.findViewById(R.id.cb_reg_legal)).setChecked(true);
		Flow.type(reg, R.id.et_reg_email, "ann@example.com");
		Flow.type(reg, R.id.et_reg_name, "other");
		Flow.type(reg, R.id.et_reg_password, "secret1");
		Flow.type(reg, R.id.et_reg_repassword, "secret1");
		Flow.ends(() -> reg.findViewById(R.id.btn_reg_register).performClick());
		// The taken email is reported through the invalid_email tip.
		Flow.until(() -> Flow.text(reg, R.id.tv_reg_errorTips)
				.equals(reg.getString(R.string.reg_errortips_invalid_email)));

		Flow.type(reg, R.id.et_reg_email, "new@example.com");
		Flow.type(reg, R.id.et_reg_name, "ann");
		reg.findViewById(R.id.btn_reg_register).performClick();
		Flow.until(() -> Flow.text(reg, R.id.tv_reg_errorTips)
				.equals(reg.getString(R.string.reg_errortips_invalid_name)));

		Flow.type(reg, R.id.et_reg_name, "other");
		Flow.type(reg, R.id.et_reg_repassword, "secret2");
		reg.findViewById(R.id.btn_reg_register).performClick();
		// The mismatch tip is checked right after the click with no wait, because this check runs
		// synchronously without a request.
		assertEquals(reg.getString(R.string.reg_errortips_psdequal), Flow.text(reg, R.id.tv_reg_errorTips));
		Flow.idle();
		// Even after the looper runs, the screen stays open, so the mismatched form was never
		// submitted.
		assertTrue(!reg.isFinishing());
	}
}
