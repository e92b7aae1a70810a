package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.MessageActivity;
import com.lt.econimics.activity.MsgListActivity;
import com.lt.econimics.activity.SendMsgActivity;
import com.lt.econimics.activity.UserListActivity;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.utils.UserChangeListener;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weiboserver.EconServer;

/** Message tab: @me posts, comments to and by me, conversations and new private messages, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private static final String PW = "secret1";
	private EconServer server;

	/** One call of the app's transport, answered on this thread. */
	private interface Call {
		void send(IDataCenter dc, IDataCenterEvent event, String token) throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		server = EconServer.start();
		Flow.account("ann@example.com", "ann", PW);
		Flow.account("bob@example.com", "bob", PW);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Logs out the saved account (as the More tab does), then logs in as name. */
	private static FrameActivity as(String name) {
		UserChangeListener.getUser().resetUserInfo(
				RuntimeEnvironment.getApplication().getSharedPreferences("AccountInfo", 0));
		return Flow.login(name + "@example.com", PW);
	}

	private static JSONObject call(Call call) throws Exception {
		final String[] answer = new String[1];
		call.send(HttpManager.getDataCenter(), new IDataCenterEvent() {
			public void onDataRequestSucc(String data) {
				answer[0] = data;
			}

			public void onDataRequestFail(int errorno, String message) {
				answer[0] = "{\"code\":\"" + errorno + "\"}";
			}
		}, UserChangeListener.getUser().getAccessToken());
		return new JSONObject(answer[0]);
	}

	private static int post(String text) throws Exception {
		return call((dc, e, t) -> dc.sendWeibo(e, HttpMethod.POST, t, text, null))
				.getJSONObject("result").getInt("weibo_id");
	}

	private static void comment(int weiboId, String text) throws Exception {
		assertEquals("200", call((dc, e, t) -> dc.sendWeiboReply(e, HttpMethod.POST, t, weiboId, text, 0, 0))
				.getString("code"));
	}

	/** The frame's Message tab. */
	private static MessageActivity messageTab(FrameActivity frame) {
		((GridView) frame.findViewById(R.id.gv_common_footer)).performItemClick(null, 1, 1);
		return (MessageActivity) Flow.page(frame);
	}

	/** The private message list of the frame's Message tab, once it shows n rows. */
	private static ListView inbox(FrameActivity frame, int n) {
		MessageActivity page = messageTab(frame);
		frame.findViewById(R.id.btn_head_msg_email).performClick();
		ListView lv = list(page, R.id.lv_msg_weibo);
		untilRows(lv, n);
		return lv;
	}

	private static ListView list(Activity page, int id) {
		return (ListView) page.findViewById(id);
	}

	/** The text of view id in row i as the list's adapter makes it. */
	private static String row(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** Waits until the screen's loading dialog is gone and the list shows n rows. */
	private static void untilRows(ListView lv, int n) {
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && lv.getAdapter().getCount() == n);
	}

	private static void click(AdapterView<?> lv, int i) {
		lv.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mentionsCommentsToAndByMe() throws Exception {
		as("ann");
		int annPost = post("my post");
		post("look @bob");
		as("bob");
		int bobPost = post("hi @ann");
		post("to @annie, not ann");
		comment(annPost, "nice");
		FrameActivity frame = as("ann");
		comment(bobPost, "thanks");
		comment(annPost, "self note");

		// @me: only the post naming @ann, not @annie nor ann's own @bob
		MessageActivity page = messageTab(frame);
		ListView lv = list(page, R.id.lv_msg_weibo);
		untilRows(lv, 1);
		assertEquals("hi @ann", row(lv, 0, R.id.tv_home_weibo_content));
		assertEquals("bob", row(lv, 0, R.id.tv_home_weibo_username));

		// comments on my posts by others
		frame.findViewById(R.id.btn_head_msg_comment).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.lt_weibo_detail_comment).getVisibility());
		untilRows(lv, 1);
		assertEquals("bob", row(lv, 0, R.id.tv_home_weibo_username));
		assertEquals("nice @ann my post", row(lv, 0, R.id.tv_home_weibo_content));

		// comments I made on others' posts; the one on my own post is left out
		page.findViewById(R.id.btn_weibo_detail_send).performClick();
		untilRows(lv, 1);
		assertEquals("bob", row(lv, 0, R.id.tv_home_weibo_username));
		assertEquals("thanks @bob hi @ann", row(lv, 0, R.id.tv_home_weibo_content));

		// back to @me hides the comment switch
		frame.findViewById(R.id.btn_head_msg_at).performClick();
		untilRows(lv, 1);
		assertEquals(View.GONE, page.findViewById(R.id.lt_weibo_detail_comment).getVisibility());
	}

	@Test
	public void conversationShowsAndTakesAReply() throws Exception {
		as("bob");
		assertEquals("200", call((dc, e, t) -> dc.sendMsg(e, HttpMethod.POST, t, 1, "t", "hello ann")).getString("code"));
		call((dc, e, t) -> dc.sendMsg(e, HttpMethod.POST, t, 1, "t", "still there?"));
		FrameActivity frame = as("ann");
		ListView lv = inbox(frame, 1);
		assertEquals("bob", row(lv, 0, R.id.tv_home_weibo_username));
		assertEquals("still there?", row(lv, 0, R.id.tv_home_weibo_content));

		click(lv, 0);
		MsgListActivity talk = (MsgListActivity) Flow.page(frame);
		assertEquals("bob", ((TextView) frame.findViewById(R.id.tv_head_title)).getText().toString());
		ListView chat = list(talk, R.id.lv_msg_weibo);
		// in the order sent, even within one second
		untilRows(chat, 2);
		assertEquals("hello ann", row(chat, 0, R.id.tv_msg_content));
		assertEquals("still there?", row(chat, 1, R.id.tv_msg_content));
		assertEquals("bob", row(chat, 0, R.id.tv_msg_name));

		// an empty reply is refused and adds nothing
		talk.findViewById(R.id.btn_msg_send).performClick();
		Flow.until(() -> talk.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, chat.getAdapter().getCount());

		// a reply with an emotion from the grid
		((EditText) talk.findViewById(R.id.et_msg_content)).setText("ok");
		talk.findViewById(R.id.btn_send_msg_expression).performClick();
		GridView faces = (GridView) talk.findViewById(R.id.gv_send_weibo_face);
		assertEquals(View.VISIBLE, faces.getVisibility());
		click(faces, 0);
		assertEquals(View.GONE, faces.getVisibility());
		talk.findViewById(R.id.btn_msg_send).performClick();
		untilRows(chat, 3);
		assertEquals("ok[拥抱]", row(chat, 2, R.id.tv_msg_content));
		assertEquals("ann", row(chat, 2, R.id.tv_msg_name));
		assertEquals(talk.getString(R.string.send_msg_success), ShadowToast.getTextOfLatestToast());

		// back on the message tab, the conversation shows the reply last
		frame.findViewById(R.id.btn_head_left).performClick();
		ListView back = list(Flow.page(frame), R.id.lv_msg_weibo);
		untilRows(back, 1);
		assertEquals("ok[拥抱]", row(back, 0, R.id.tv_home_weibo_content));

		// the reply landed in the same conversation, which bob sees
		ListView bobs = inbox(as("bob"), 1);
		assertEquals("ann", row(bobs, 0, R.id.tv_home_weibo_username));
		assertEquals("ok[拥抱]", row(bobs, 0, R.id.tv_home_weibo_content));
	}

	@Test
	public void newMessageToAFollowedOrSearchedUser() throws Exception {
		server.store.accounts.get(1).following.add(2); // ann follows bob
		FrameActivity frame = as("ann");
		messageTab(frame);
		frame.findViewById(R.id.btn_head_msg_email).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		frame.findViewById(R.id.btn_head_right).performClick();
		UserListActivity users = (UserListActivity) Flow.page(frame);
		ListView lv = list(users, R.id.lv_msg_user);
		untilRows(lv, 1);
		assertEquals("bob", row(lv, 0, R.id.tv_user_name));

		// a searched user
		((EditText) users.findViewById(R.id.et_search)).setText("bob");
		users.findViewById(R.id.btn_search).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		untilRows(lv, 1);
		assertEquals("bob", row(lv, 0, R.id.tv_user_name));

		click(lv, 0);
		SendMsgActivity send = (SendMsgActivity) Flow.page(frame);
		assertEquals("bob", ((TextView) frame.findViewById(R.id.tv_head_title)).getText().toString());
		((EditText) send.findViewById(R.id.et_msg_content)).setText("hello bob");
		send.findViewById(R.id.btn_msg_send).performClick();
		Flow.until(() -> send.getString(R.string.send_msg_success).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(Flow.page(frame) instanceof UserListActivity);

		ListView bobs = inbox(as("bob"), 1);
		assertEquals("ann", row(bobs, 0, R.id.tv_home_weibo_username));
		assertEquals("hello bob", row(bobs, 0, R.id.tv_home_weibo_content));
	}
}
