package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.LoginAcitivity;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.utils.MD5Generator;
import com.lt.econimics.utils.UserChangeListener;

import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test steps shared by the tests: wait for the app's worker threads, call its transport, register and log in through
 * the app, open its tabs and read and fill its views.
 */
public final class Flow {

	/** The password of the accounts that as() logs in. */
	public static final String PW = "secret1";

	/** One call of the app's transport, answered on this thread. */
	public interface Call {
		/**
		 * Implementations must make dc fire event before send returns; call() reads the answer
		 * right after.
		 */
		void send(IDataCenter dc, IDataCenterEvent event, String token) throws Exception;
	}

	/** Runs the main looper until cond holds (the app's requests run on their own threads). */
	public static void until(BooleanSupplier cond) {
		// Gives up after 10 s; cond is checked after idle() so results that worker threads posted
		// to the main looper are seen.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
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

	/** Runs action, then waits until the worker threads ("Thread-n") that it started have ended. */
	public static void ends(Runnable action) {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		// New threads are named "Thread-" plus a number unless given a name; only those that
		// appeared after the snapshot are waited for.
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
	}

	/** Runs what the main looper has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes one call with the saved token; gives the answer, or {"code": the error number} when it fails. */
	public static JSONObject call(Call call) throws Exception {
		// One-element array so the anonymous callback can set it.
		final String[] answer = new String[1];
		call.send(HttpManager.getDataCenter(), new IDataCenterEvent() {
			public void onDataRequestSucc(String data) {
				answer[0] = data;
			}

			public void onDataRequestFail(int errorno, String message) {
				// A failure also carries a code, so a test asserting "200" fails showing the error
				// number.
				answer[0] = "{\"code\":\"" + errorno + "\"}";
			}
		}, UserChangeListener.getUser().getAccessToken());
		return new JSONObject(answer[0]);
	}

	/** Creates an account on the stand-in through the app's own transport. */
	public static void account(String email, String name, String password) throws Exception {
		assertEquals("200", call((dc, e, t) -> dc.register(e, HttpMethod.POST, email, name,
				MD5Generator.getMD5(password), "YOUR_APP_KEY")).getString("code"));
	}

	/** Posts text as the logged-in user; gives the post's id. */
	public static int post(String text) throws Exception {
		return call((dc, e, t) -> dc.sendWeibo(e, HttpMethod.POST, t, text, null))
				.getJSONObject("result").getInt("weibo_id");
	}

	/** Comments text on a post as the logged-in user. */
	public static void comment(int weiboId, String text) throws Exception {
		assertEquals("200", call((dc, e, t) -> dc.sendWeiboReply(e, HttpMethod.POST, t, weiboId, text, 0, 0))
				.getString("code"));
	}

	/** Logs in on the login screen and opens the frame the app then starts. */
	public static FrameActivity login(String email, String password) {
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class).setup().get();
		type(login, R.id.et_login_userName, email);
		type(login, R.id.et_login_password, password);
		login.findViewById(R.id.btn_login).performClick();
		FrameActivity frame = started(login, FrameActivity.class);
		// Runs the frame's queued work so its first page has loaded.
		idle();
		return frame;
	}

	/** Logs out the saved account (as the More tab does), then logs in as name@example.com; the frame shows Home. */
	public static FrameActivity as(String name) {
		UserChangeListener.getUser().resetUserInfo(
				RuntimeEnvironment.getApplication().getSharedPreferences("AccountInfo", 0));
		return login(name + "@example.com", PW);
	}

	/** The page the frame shows now. */
	public static Activity page(FrameActivity frame) {
		return frame.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens footer tab i (1 message, 2 stock, 3 search, 4 more); gives the page shown then. */
	public static Activity tab(FrameActivity frame, int i) {
		click((AdapterView<?>) frame.findViewById(R.id.gv_common_footer), i);
		return page(frame);
	}

	/** Clicks item i (with the row its adapter makes), then runs the main looper. */
	public static void click(AdapterView<?> v, int i) {
		// Position and id are both i, so listeners reading the id see the position.
		v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
		idle();
	}

	/** Clicks a control of the frame's head, then runs the main looper. */
	public static void head(int id) {
		FrameActivity.getFrameHead().findViewById(id).performClick();
		idle();
	}

	/** Waits for the next activity that from asks to start and takes its intent. */
	public static Intent started(Activity from) {
		// peek waits without taking the intent; get then removes it, so the next call sees the
		// following one.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Starts the activity that from asks for next, of class cls, and returns it. */
	public static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent next = started(from);
		// Fails at once if the app started a different screen.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The list view id of page. */
	public static ListView list(Activity page, int id) {
		return (ListView) page.findViewById(id);
	}

	/** Row i as the list's adapter makes it. */
	public static View row(ListView lv, int i) {
		// Built fresh by the adapter, so rows that are not on screen can be read too.
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The text of the TextView id within v. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of view id in row i as the list's adapter makes it. */
	public static String text(ListView lv, int i, int id) {
		return text(row(lv, i), id);
	}

	/** The text of the TextView id on the activity's screen. */
	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Types text into the EditText id. */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
