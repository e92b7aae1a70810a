package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.MessageActivity;
import com.lt.econimics.activity.MsgListActivity;
import com.lt.econimics.activity.SendMsgActivity;
import com.lt.econimics.activity.UserListActivity;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weiboserver.EconServer;
import weiboserver.Store;

/** Message tab: @me posts, comments to and by me, conversations and new private messages, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private EconServer server;

	@Before
	public void setUp() throws Exception {
		server = EconServer.start();
		Flow.account("ann@example.com", "ann", Flow.PW);
		Flow.account("bob@example.com", "bob", Flow.PW);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The frame's Message tab. */
	private static MessageActivity messageTab(FrameActivity frame) {
		// Footer tab 1 is the Message tab.
		return (MessageActivity) Flow.tab(frame, 1);
	}

	/** The private message list of the frame's Message tab, once it shows n rows. */
	private static ListView inbox(FrameActivity frame, int n) {
		MessageActivity page = messageTab(frame);
		// The head's mail button switches the tab's list to private messages.
		frame.findViewById(R.id.btn_head_msg_email).performClick();
		ListView lv = Flow.list(page, R.id.lv_msg_weibo);
		untilRows(lv, n);
		return lv;
	}

	/** The app goes to the background and comes back: the frame's page stops and starts again. */
	private static void leaveAndReturn(FrameActivity frame) {
		// False pauses without finishing, so the page is stopped and resumed, not rebuilt.
		frame.getLocalActivityManager().dispatchPause(false);
		frame.getLocalActivityManager().dispatchStop();
		frame.getLocalActivityManager().dispatchResume();
		Flow.idle();
	}

	/** Waits until the screen's loading dialog is gone and the list shows n rows. */
	private static void untilRows(ListView lv, int n) {
		// The list may still hold n rows from the previous view while a new load runs, so the
		// dialog must be gone as well.
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && lv.getAdapter().getCount() == n);
	}

	@Test
	public void mentionsCommentsToAndByMe() throws Exception {
		Flow.as("ann");
		int annPost = Flow.post("my post");
		Flow.post("look @bob");
		Flow.as("bob");
		int bobPost = Flow.post("hi @ann");
		// @annie begins with @ann but must not count as a mention of ann.
		Flow.post("to @annie, not ann");
		Flow.comment(annPost, "nice");
		FrameActivity frame = Flow.as("ann");
		Flow.comment(bobPost, "thanks");
		// Ann's comment on her own post must appear in neither comment list.
		Flow.comment(annPost, "self note");

		// @me: only the post naming @ann, not @annie nor ann's own @bob
		MessageActivity page = messageTab(frame);
		ListView lv = Flow.list(page, R.id.lv_msg_weibo);
		untilRows(lv, 1);
		assertEquals("hi @ann", Flow.text(lv, 0, R.id.tv_home_weibo_content));
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_home_weibo_username));

		// comments on my posts by others
		frame.findViewById(R.id.btn_head_msg_comment).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.lt_weibo_detail_comment).getVisibility());
		untilRows(lv, 1);
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_home_weibo_username));
		assertEquals("nice @ann my post", Flow.text(lv, 0, R.id.tv_home_weibo_content));

		// comments I made on others' posts; the one on my own post is left out
		Flow.ends(() -> page.findViewById(R.id.btn_weibo_detail_send).performClick());
		untilRows(lv, 1);
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_home_weibo_username));
		assertEquals("thanks @bob hi @ann", Flow.text(lv, 0, R.id.tv_home_weibo_content));

		// refresh reloads the comments I made, not the ones to me
		Flow.head(R.id.btn_head_right);
		untilRows(lv, 1);
		assertEquals("thanks @bob hi @ann", Flow.text(lv, 0, R.id.tv_home_weibo_content));

		// back to @me hides the comment switch
		frame.findViewById(R.id.btn_head_msg_at).performClick();
		untilRows(lv, 1);
		assertEquals(View.GONE, page.findViewById(R.id.lt_weibo_detail_comment).getVisibility());
	}

	@Test
	public void mentionsPageThenRefreshFromTheFirstPage() throws Exception {
		Flow.as("bob");
		for (int i = 1; i <= 17; i++) {
			Flow.post("@ann no. " + i);
		}
		ListView lv = Flow.list(messageTab(Flow.as("ann")), R.id.lv_msg_weibo);
		untilRows(lv, 16);
		// 17 mentions: the first page holds 16, and "more" adds the oldest, no. 1.
		Flow.row(lv, 15).findViewById(R.id.lt_home_weibo_more).performClick();
		untilRows(lv, 17);
		assertEquals("@ann no. 1", Flow.text(lv, 16, R.id.tv_home_weibo_content));

		// refresh starts again at the first page
		Flow.head(R.id.btn_head_right);
		untilRows(lv, 16);
		assertEquals("@ann no. 17", Flow.text(lv, 0, R.id.tv_home_weibo_content));
	}

	@Test
	public void conversationShowsAndTakesAReply() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.store.files.put("/pic/bob.jpg", jpeg.toByteArray());
		// Account 2 is bob, and his picture URL points at bytes the server now holds.
		server.store.accounts.get(2).pic = server.url() + "/pic/bob.jpg";
		Flow.as("bob");
		// Recipient uid 1 is ann.
		assertEquals("200", Flow.call((dc, e, t) -> dc.sendMsg(e, HttpMethod.POST, t, 1, "t", "hello ann"))
				.getString("code"));
		Flow.call((dc, e, t) -> dc.sendMsg(e, HttpMethod.POST, t, 1, "t", "still there?"));
		FrameActivity frame = Flow.as("ann");
		// Two messages make one conversation row, which shows the latest.
		ListView lv = inbox(frame, 1);
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_home_weibo_username));
		assertEquals("still there?", Flow.text(lv, 0, R.id.tv_home_weibo_content));

		Flow.click(lv, 0);
		MsgListActivity talk = (MsgListActivity) Flow.page(frame);
		assertEquals("bob", ((TextView) frame.findViewById(R.id.tv_head_title)).getText().toString());
		ListView chat = Flow.list(talk, R.id.lv_msg_weibo);
		// in the order sent, even within one second
		untilRows(chat, 2);
		assertEquals("hello ann", Flow.text(chat, 0, R.id.tv_msg_content));
		assertEquals("still there?", Flow.text(chat, 1, R.id.tv_msg_content));
		assertEquals("bob", Flow.text(chat, 0, R.id.tv_msg_name));

		// bob's portrait comes into his row
		ImageView face = (ImageView) Flow.row(chat, 0).findViewById(R.id.iv_user_portrait);
		Flow.until(() -> face.getDrawable() instanceof BitmapDrawable);

		// leaving the app and coming back loads the conversation again, without repeating it
		Flow.ends(() -> leaveAndReturn(frame));
		// The reload replaces the rows rather than appending, so there are still 2.
		untilRows(chat, 2);

		// an empty reply is refused and adds nothing
		talk.findViewById(R.id.btn_msg_send).performClick();
		Flow.until(() -> talk.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, chat.getAdapter().getCount());

		// a reply with an emotion from the grid
		Flow.type(talk, R.id.et_msg_content, "ok");
		talk.findViewById(R.id.btn_send_msg_expression).performClick();
		GridView faces = (GridView) talk.findViewById(R.id.gv_send_weibo_face);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Face 0's code is appended to the typed text, and the grid hides again.
		Flow.click(faces, 0);
		assertEquals(View.GONE, faces.getVisibility());
		talk.findViewById(R.id.btn_msg_send).performClick();
		untilRows(chat, 3);
		assertEquals("ok[拥抱]", Flow.text(chat, 2, R.id.tv_msg_content));
		assertEquals("ann", Flow.text(chat, 2, R.id.tv_msg_name));
		assertEquals(talk.getString(R.string.send_msg_success), ShadowToast.getTextOfLatestToast());

		// back on the message tab, the conversation shows the reply last
		frame.findViewById(R.id.btn_head_left).performClick();
		ListView back = Flow.list(Flow.page(frame), R.id.lv_msg_weibo);
		untilRows(back, 1);
		assertEquals("ok[拥抱]", Flow.text(back, 0, R.id.tv_home_weibo_content));

		// the reply landed in the same conversation, which bob sees
		ListView bobs = inbox(Flow.as("bob"), 1);
		assertEquals("ann", Flow.text(bobs, 0, R.id.tv_home_weibo_username));
		assertEquals("ok[拥抱]", Flow.text(bobs, 0, R.id.tv_home_weibo_content));
	}

	@Test
	public void newMessageToAFollowedOrSearchedUser() throws Exception {
		server.store.accounts.get(1).following.add(2); // ann follows bob
		FrameActivity frame = Flow.as("ann");
		messageTab(frame);
		frame.findViewById(R.id.btn_head_msg_email).performClick();
		Flow.idle();
		Flow.ends(() -> frame.findViewById(R.id.btn_head_right).performClick());
		UserListActivity users = (UserListActivity) Flow.page(frame);
		ListView lv = Flow.list(users, R.id.lv_msg_user);
		untilRows(lv, 1);
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_user_name));

		// a searched user
		Flow.type(users, R.id.et_search, "bob");
		users.findViewById(R.id.btn_search).performClick();
		// The list empties as soon as the search starts, before its results arrive.
		assertEquals(0, lv.getAdapter().getCount());
		untilRows(lv, 1);
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_user_name));

		Flow.click(lv, 0);
		SendMsgActivity send = (SendMsgActivity) Flow.page(frame);
		assertEquals("bob", ((TextView) frame.findViewById(R.id.tv_head_title)).getText().toString());
		Flow.type(send, R.id.et_msg_content, "hello bob");
		send.findViewById(R.id.btn_msg_send).performClick();
		Flow.until(() -> send.getString(R.string.send_msg_success).equals(ShadowToast.getTextOfLatestToast()));
		// the send page closes and the user list loads the followed users again
		Flow.ends(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)));
		assertTrue(Flow.page(frame) instanceof UserListActivity);

		// 17 followed: after "more", leaving the app and coming back shows the first page again
		for (int i = 0; i < 16; i++) {
			Store.Account a = new Store.Account();
			// Uids from 1000 stay clear of the two registered accounts, uids 1 and 2.
			a.uid = 1000 + i;
			a.nikename = "u" + i;
			server.store.accounts.put(a.uid, a);
			server.store.accounts.get(1).following.add(a.uid);
		}
		ListView all = Flow.list(Flow.page(frame), R.id.lv_msg_user);
		// Bob plus 16 new users makes 17 followed. The first page shows 16, "more" adds the 17th,
		// and the next return shows the first page again.
		leaveAndReturn(frame);
		untilRows(all, 16);
		Flow.row(all, 15).findViewById(R.id.lt_home_weibo_more).performClick();
		untilRows(all, 17);
		leaveAndReturn(frame);
		untilRows(all, 16);
		assertEquals("bob", Flow.text(all, 0, R.id.tv_user_name));

		ListView bobs = inbox(Flow.as("bob"), 1);
		assertEquals("ann", Flow.text(bobs, 0, R.id.tv_home_weibo_username));
		assertEquals("hello bob", Flow.text(bobs, 0, R.id.tv_home_weibo_content));
	}
}
