/*
 * Robolectric tests that drive the app's frame, home timeline, post sending and post detail
 * screens against a local EconServer that each test starts and stops. Setup registers three
 * accounts through Flow and makes ann follow bob but not carol. Tests mostly write posts straight
 * into server.store with chosen ages, so the newest-first order is known in advance. They then act
 * on the frame's current page, which Flow.page returns. Before asserting, they use Flow.until to
 * wait until the loading dialog has closed and the list holds the expected number of rows.
 */
package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.HomeActivity;
import com.lt.econimics.activity.LoginAcitivity;
import com.lt.econimics.activity.MessageActivity;
import com.lt.econimics.activity.MoreActivity;
import com.lt.econimics.activity.SearchActivity;
import com.lt.econimics.activity.SendMsgActivity;
import com.lt.econimics.activity.SendWeiboActivity;
import com.lt.econimics.activity.StockActivity;
import com.lt.econimics.activity.UserDetailInfoActivity;
import com.lt.econimics.activity.WeiboDetailActivity;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.model.Weibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import weiboserver.EconServer;
import weiboserver.Store;

/** Frame, home timeline, sending, post detail (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Each test gets a new server, and tests read and change its store directly to set up data and
	 * check results.
	 */
	private EconServer server;
	private Store.Account ann, bob, carol;

	@Before
	public void setUp() throws Exception {
		server = EconServer.start();
		Flow.account("ann@example.com", "ann", "secret1");
		Flow.account("bob@example.com", "bob", "secret1");
		Flow.account("carol@example.com", "carol", "secret1");
		// Reads the accounts back from the store map by the keys 1 to 3, which assumes the three
		// registrations above received those keys in order.
		ann = server.store.accounts.get(1);
		bob = server.store.accounts.get(2);
		carol = server.store.accounts.get(3);
		// Only ann follows bob, so carol's posts are the control case for posts that must stay off
		// ann's home timeline.
		ann.following.add(bob.uid);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A post written minutesAgo, straight into the stand-in's store. */
	private Store.Post post(Store.Account by, String text, int minutesAgo) {
		Store.Post p = new Store.Post();
		// The id is the list size plus one, so posts added here get 1, 2, 3 and so on in insertion
		// order; for example, the third post gets id 3.
		p.id = server.store.posts.size() + 1;
		p.uid = by.uid;
		p.text = text;
		// Multiplying by the long 60000L keeps the product out of int range; 20 minutes gives
		// 1,200,000 ms earlier, and 0 gives the newest possible post.
		p.created = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
		server.store.posts.add(p);
		return p;
	}

	/** The home page once its load is over and it shows that many rows. */
	private static HomeActivity home(FrameActivity frame, int rows) {
		HomeActivity home = (HomeActivity) Flow.page(frame);
		// Both conditions are needed: the row count alone could match a list that is still being
		// replaced while the loading dialog is up.
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing()
				&& Flow.list(home, R.id.lv_home_weibo).getAdapter().getCount() == rows);
		return home;
	}

	/** Opens row i of the home list and waits for the detail's first load. */
	private static WeiboDetailActivity open(FrameActivity frame, int i) {
		Flow.click(Flow.list(Flow.page(frame), R.id.lv_home_weibo), i);
		WeiboDetailActivity detail = (WeiboDetailActivity) Flow.page(frame);
		// the forwards tab is selected (white text) once the post has come
		int selected = detail.getResources().getColor(R.color.mwhite);
		Flow.until(() -> ((TextView) detail.findViewById(R.id.btn_weibo_detail_transmit)).getCurrentTextColor() == selected
				&& !ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	private static PopupWindow popup(WeiboDetailActivity detail) {
		// Pressing the detail's save button shows the popup, which the activity keeps in a private
		// field named popupWindow; renaming that field breaks this helper.
		detail.findViewById(R.id.btn_weibo_detail_save).performClick();
		return ReflectionHelpers.getField(detail, "popupWindow");
	}

	private static void back(FrameActivity frame) {
		// The back key is sent as both a down and an up event, and then the queued work is run so
		// the page switch has finished before the test asserts.
		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Flow.idle();
	}

	private static void send(SendWeiboActivity send, String content) {
		Flow.type(send, R.id.et_send_weibo_content, content);
		send.findViewById(R.id.btn_head_right).performClick();
		// The send screen finishing is the sign that the server accepted the post; a refused send
		// leaves it open.
		Flow.until(send::isFinishing);
	}

	@Test
	public void tabsOpenInTheFrameStackAndAskToExit() {
		post(bob, "hello", 5);
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		home(frame, 1);
		AdapterView<?> footer = (AdapterView<?>) frame.findViewById(R.id.gv_common_footer);
		Class<?>[] pages = { HomeActivity.class, MessageActivity.class, StockActivity.class, SearchActivity.class,
				MoreActivity.class };
		// This order visits every tab and ends on 3 (SearchActivity), which the next frame is
		// expected to restore.
		for (int i : new int[] { 1, 2, 4, 0, 3 }) {
			Flow.click(footer, i);
			assertTrue(pages[i].isInstance(Flow.page(frame)));
		}
		// the last tab comes back with the next frame
		frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		assertTrue(Flow.page(frame) instanceof SearchActivity);

		footer = (AdapterView<?>) frame.findViewById(R.id.gv_common_footer);
		footer.performItemClick(footer.getAdapter().getView(0, null, footer), 0, 0);
		home(frame, 1);
		WeiboDetailActivity detail = open(frame, 0);
		// This goes portrait, then user detail; back returns one step to the detail, and the
		// head's left button returns to home, which shows the frame keeps a page stack.
		detail.findViewById(R.id.iv_weibo_detail_portrait).performClick();
		Flow.idle();
		assertTrue(Flow.page(frame) instanceof UserDetailInfoActivity);
		back(frame);
		assertTrue(Flow.page(frame) instanceof WeiboDetailActivity);
		Flow.head(R.id.btn_head_left);
		assertTrue(Flow.page(frame) instanceof HomeActivity);

		// back on a tab's first page asks first
		back(frame);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals(frame.getString(R.string.common_exit_dlg_msg), Flow.text(exit.getWindow().getDecorView(),
				R.id.more_exit_content));
		assertFalse(frame.isFinishing());
		exit.findViewById(R.id.more_exit_cancel).performClick();
		assertFalse(frame.isFinishing());
		// After the first dialog is cancelled, a second back opens a new exit dialog, and
		// confirming it is what finishes the frame.
		back(frame);
		ShadowDialog.getLatestDialog().findViewById(R.id.more_exit_true).performClick();
		assertTrue(frame.isFinishing());
	}

	@Test
	public void loggedOutSeesTheCasualLookAndTabsAskToLogIn() {
		// With no login, both posts show (carol's too, though nobody follows her), and bob's post,
		// two minutes old, comes first.
		post(carol, "carol's", 3);
		post(bob, "bob's", 2);
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		HomeActivity home = home(frame, 2);
		assertEquals(frame.getString(R.string.head_kankan),
				Flow.text(FrameActivity.getFrameHead(), R.id.tv_head_title));
		assertEquals("bob's", Flow.text(Flow.list(home, R.id.lv_home_weibo), 0, R.id.tv_home_weibo_content));

		AdapterView<?> footer = (AdapterView<?>) frame.findViewById(R.id.gv_common_footer);
		// While logged out, tab 1 keeps the home page and asks to log in; even the dialog's cancel
		// button starts the login screen and finishes the frame, as asserted below.
		Flow.click(footer, 1);
		assertTrue(Flow.page(frame) instanceof HomeActivity);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(frame.getString(R.string.dialog_login_content), Flow.text(ask.getWindow().getDecorView(),
				R.id.more_exit_content));
		ask.findViewById(R.id.more_exit_cancel).performClick();
		Flow.started(frame, LoginAcitivity.class);
		assertTrue(frame.isFinishing());
	}

	@Test
	public void loggedOutMoreThenRefreshShowsTheFirstPageAgain() {
		// Ages run from 19 minutes for "bob 1" down to 3 minutes for "bob 17", so a first page of
		// 16 rows holds "bob 17" to "bob 2", and "more" adds "bob 1" as row 17.
		for (int i = 1; i <= 17; i++) {
			post(bob, "bob " + i, 20 - i);
		}
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		ListView lv = Flow.list(home(frame, 16), R.id.lv_home_weibo);
		Flow.ends(() -> Flow.row(lv, 15).findViewById(R.id.lt_home_weibo_more).performClick());
		Flow.until(() -> lv.getAdapter().getCount() == 17);
		// The head's left button refreshes the list, which drops the extra row and starts again
		// from the first page.
		Flow.head(R.id.btn_head_left);
		home(frame, 16);
		assertEquals("bob 17", Flow.text(lv, 0, R.id.tv_home_weibo_content));
	}

	@Test
	public void homeShowsOwnAndFollowedPostsPagesAndRefreshes() {
		Store.Post original = post(carol, "carol's view", 40);
		post(ann, "ann's own", 30);
		// Ann sees 17 posts: her own (30 minutes), bob's 15 (20 to 6 minutes) and bob's forward (2
		// minutes). Carol is not followed, so the first page of 16 leaves out only ann's own post.
		for (int i = 0; i < 15; i++) {
			post(bob, "bob " + i, 20 - i);
		}
		Store.Post forward = post(bob, "see this", 2);
		// Because the forward points at carol's post by id, the first row shows carol's text
		// inside it even though ann does not follow carol.
		forward.transpondId = original.id;
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		HomeActivity home = home(frame, 16);
		ListView lv = Flow.list(home, R.id.lv_home_weibo);

		View first = Flow.row(lv, 0);
		assertEquals("see this", Flow.text(first, R.id.tv_home_weibo_content));
		assertEquals("bob", Flow.text(first, R.id.tv_home_weibo_username));
		assertEquals(View.VISIBLE, first.findViewById(R.id.lt_weibo_transfer_content).getVisibility());
		assertEquals("@carol:carol's view", Flow.text(first, R.id.tv_home_weibo_transfer_content));
		assertEquals(View.GONE, Flow.row(lv, 1).findViewById(R.id.lt_weibo_transfer_content).getVisibility());

		// the next page comes from the last row
		View more = Flow.row(lv, 15).findViewById(R.id.lt_home_weibo_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Flow.until(() -> lv.getAdapter().getCount() == 17);
		assertEquals("ann's own", Flow.text(lv, 16, R.id.tv_home_weibo_content));
		// The "more" footer appears only on the last row, so once row 16 exists, row 15 hides it.
		assertEquals(View.GONE, Flow.row(lv, 15).findViewById(R.id.lt_home_weibo_more).getVisibility());

		// refresh counts what is new; carol, not followed, never shows
		post(bob, "just now", 0);
		// Two posts are added but only bob's is on ann's timeline, so the toast counts 1 and the
		// list goes back to one page of 16.
		post(carol, "unseen", 0);
		Flow.ends(() -> Flow.head(R.id.btn_head_left));
		Flow.until(() -> Flow.text(lv, 0, R.id.tv_home_weibo_content).equals("just now"));
		Flow.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(frame.getString(R.string.update_new, 1),
				Flow.text(ShadowToast.getLatestToast().getView(), R.id.tv_more_info));
		assertEquals(16, lv.getAdapter().getCount());

		// more new posts than a page: all 16 shown are new
		for (int i = 0; i < 16; i++) {
			post(bob, "newer " + i, 0);
		}
		Flow.head(R.id.btn_head_left);
		Flow.until(() -> Flow.text(lv, 0, R.id.tv_home_weibo_content).startsWith("newer"));
		assertEquals(frame.getString(R.string.update_new, 16),
				Flow.text(ShadowToast.getLatestToast().getView(), R.id.tv_more_info));
	}

	@Test
	public void moreBelowTheOldestPostAddsNothing() {
		// Exactly one page of posts exists, so the "more" request returns nothing older and the
		// list keeps its 16 rows, with "bob 0", the oldest, last.
		for (int i = 0; i < 16; i++) {
			post(bob, "bob " + i, 20 - i);
		}
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		ListView lv = Flow.list(home(frame, 16), R.id.lv_home_weibo);
		// the last row is the first post: nothing is older
		Flow.row(lv, 15).findViewById(R.id.lt_home_weibo_more).performClick();
		// The dialog is captured right after the click so the wait follows this load's dialog and
		// not a later one.
		Dialog loading = ShadowDialog.getLatestDialog();
		Flow.until(() -> !loading.isShowing());
		assertEquals(16, lv.getAdapter().getCount());
		assertEquals("bob 0", Flow.text(lv, 15, R.id.tv_home_weibo_content));
	}

	@Test
	public void frontPictureShowsWhenTheServerHoldsOne() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 60-pixel-wide JPEG; getting width 60 back shows the server's bytes were decoded into
		// the home header image.
		Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.store.front(jpeg.toByteArray());
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		// Nobody ann follows has posted and she has no posts of her own, so the home list is
		// expected to be empty.
		ImageView front = home(frame, 0).findViewById(R.id.iv_home);
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(60, ((BitmapDrawable) front.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void sendsAPostWithEmotionAndPicture() throws Exception {
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		home(frame, 0);
		Flow.head(R.id.btn_head_right);
		SendWeiboActivity send = Flow.started(frame, SendWeiboActivity.class);
		EditText content = (EditText) send.findViewById(R.id.et_send_weibo_content);

		// over 140 characters is refused here
		content.setText(new String(new char[141]).replace('\0', 'x'));
		send.findViewById(R.id.btn_head_right).performClick();
		Flow.idle();
		assertEquals(send.getString(R.string.weibo_send_extra_length), ShadowToast.getTextOfLatestToast());
		assertTrue(server.store.posts.isEmpty());

		// an empty post is refused by the server, and the screen says so and stays
		content.setText("");
		// Empty text passes the local length check and goes to the server, which refuses it; the
		// screen shows the failure toast and stays open.
		Flow.ends(() -> send.findViewById(R.id.btn_head_right).performClick());
		assertEquals(send.getString(R.string.weibo_send_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());

		content.setText("up ");
		// Robolectric answers getCurrentFocus from its shadow, not from the focused view
		shadowOf(send).setCurrentFocus(content);
		send.findViewById(R.id.btn_send_weibo_expression).performClick();
		AdapterView<?> faces = (AdapterView<?>) send.findViewById(R.id.gv_send_weibo_face);
		assertTrue(faces.isShown());
		// Face 14 of the grid is inserted at the cursor after "up ", and picking it hides the grid
		// again.
		faces.performItemClick(null, 14, 14);
		assertEquals("up [微笑]", content.getText().toString());
		assertFalse(faces.isShown());

		// the camera's picture, where onActivityResult reads it
		send.findViewById(R.id.btn_send_weibo_photo).performClick();
		Intent camera = shadowOf(send).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// The image is 40 pixels wide so that the width checked on the home row later proves the
		// same picture went through the server.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "temp.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the activity has to take the picture from the file
		// written above and not from the intent.
		shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
		send.findViewById(R.id.btn_head_right).performClick();
		Flow.until(send::isFinishing);

		Store.Post p = server.store.posts.get(0);
		assertEquals("up [微笑]", p.text);
		assertTrue(p.pic.startsWith(server.url() + "/pic/"));

		// back home: the emotion is drawn and the picture comes through AsyncImageLoader
		Flow.head(R.id.btn_head_left);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_home_weibo);
		Flow.until(() -> lv.getAdapter().getCount() == 1);
		View first = Flow.row(lv, 0);
		Spanned shown = (Spanned) ((TextView) first.findViewById(R.id.tv_home_weibo_content)).getText();
		// The emotion's bracketed text is drawn as exactly one image span in the home row.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		android.widget.ImageView picture = first.findViewById(R.id.iv_weibo_detail_content);
		Flow.until(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void repliesAndForwardsFromTheDetail() {
		Store.Post p = post(bob, "bob's view", 5);
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		home(frame, 1);
		WeiboDetailActivity detail = open(frame, 0);

		// a comment that is forwarded as well
		detail.findViewById(R.id.btn_weibo_detail_reply).performClick();
		SendWeiboActivity reply = Flow.started(frame, SendWeiboActivity.class);
		assertEquals(reply.getString(R.string.weibo_comment), Flow.text(reply, R.id.tv_head_title));
		assertTrue(reply.findViewById(R.id.cb_comment).isShown());
		assertFalse(reply.findViewById(R.id.btn_send_weibo_photo).isEnabled());
		((CheckBox) reply.findViewById(R.id.cb_comment)).setChecked(true);
		send(reply, "agreed");

		// a forward without words, commented as well
		detail.findViewById(R.id.btn_weibo_detail_zhuanfa).performClick();
		SendWeiboActivity forward = Flow.started(frame, SendWeiboActivity.class);
		((CheckBox) forward.findViewById(R.id.cb_comment)).setChecked(true);
		// A forward with no text that is also commented, so the store gains 2 comments and 2
		// posts: 3 posts in all, the last pointing at bob's.
		send(forward, "");

		assertEquals(2, server.store.comments.size());
		assertEquals(3, server.store.posts.size());
		assertEquals(p.id, server.store.posts.get(2).transpondId);

		Flow.head(R.id.btn_head_left);
		// Three rows newest first: the empty forward, the "agreed" forward, then bob's original at
		// index 2.
		HomeActivity home = home(frame, 3);
		View first = Flow.row(Flow.list(home, R.id.lv_home_weibo), 0);
		assertEquals("@bob:bob's view", Flow.text(first, R.id.tv_home_weibo_transfer_content));
		// Row 2 is bob's original; its forwards tab label carries the count 2, and the forward
		// with no words shows the empty-text tip in its row.
		detail = open(frame, 2);
		ListView lv = Flow.list(detail, R.id.lv_weibo_detail);
		assertEquals("转发(2)", Flow.text(detail, R.id.btn_weibo_detail_transmit));
		Flow.until(() -> lv.getAdapter().getCount() == 2);
		assertEquals(detail.getString(R.string.weibo_empty_tip), Flow.text(lv, 0, R.id.tv_weibo_detail_content));
		detail.findViewById(R.id.btn_weibo_detail_comment).performClick();
		Flow.until(() -> lv.getAdapter().getCount() == 2
				&& Flow.text(lv, 1, R.id.tv_weibo_detail_content).equals("agreed"));
		assertEquals("ann", Flow.text(lv, 1, R.id.tv_weibo_detail_username));
	}

	@Test
	public void favouriteThenUnfavouriteAndDeleteOwnPost() {
		Store.Post mine = post(ann, "mine", 5);
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		home(frame, 1);
		WeiboDetailActivity detail = open(frame, 0);
		assertEquals("mine", Flow.text(detail, R.id.tv_weibo_detail_content));

		PopupWindow pop = popup(detail);
		TextView save = pop.getContentView().findViewById(R.id.btn_weibo_detail_save);
		assertEquals(detail.getString(R.string.weibo_detail_store), save.getText().toString());
		// The first popup offers to favourite the post; after the click the post id shows up in
		// ann's favourites and the popup closes.
		Flow.ends(save::performClick);
		Flow.until(() -> ann.favorites.contains(mine.id) && !pop.isShowing());

		PopupWindow again = popup(detail);
		TextView cancel = again.getContentView().findViewById(R.id.btn_weibo_detail_save);
		// A second popup offers to cancel the favourite, so the label follows the stored state;
		// after cancelling, a new popup offers to favourite again.
		assertEquals(detail.getString(R.string.weibo_detail_store_cancel), cancel.getText().toString());
		cancel.performClick();
		Flow.until(() -> ann.favorites.isEmpty() && !again.isShowing());
		assertEquals(detail.getString(R.string.weibo_detail_store), Flow.text(popup(detail).getContentView(),
				R.id.btn_weibo_detail_save));

		// on one's own post the popup deletes it, and the frame goes back
		TextView common = popup(detail).getContentView().findViewById(R.id.btn_weibo_detail_common);
		// On one's own post the popup's second button deletes it; the store marks the post deleted
		// and home then shows no rows.
		assertEquals(detail.getString(R.string.weibo_detail_del), common.getText().toString());
		common.performClick();
		Flow.until(() -> Flow.page(frame) instanceof HomeActivity);
		assertTrue(mine.deleted);
		home(frame, 0);
	}

	@Test
	public void othersPostMessagesTheAuthorAndCannotBeDeleted() throws Exception {
		Store.Post theirs = post(bob, "theirs", 5);
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		home(frame, 1);
		WeiboDetailActivity detail = open(frame, 0);
		assertEquals("bob", Flow.text(detail, R.id.tv_weibo_detail_username));
		TextView common = popup(detail).getContentView().findViewById(R.id.btn_weibo_detail_common);
		assertEquals(detail.getString(R.string.weibo_detail_msg), common.getText().toString());
		common.performClick();
		Flow.idle();
		assertTrue(Flow.page(frame) instanceof SendMsgActivity);

		// the server refuses to delete it for anyone but its author
		assertEquals("403", Flow.call((dc, e, t) -> dc.delWeiboById(e, HttpMethod.POST, t, theirs.id))
				.getString("code"));
		assertFalse(theirs.deleted);
	}

	@Test
	public void detailOpenedWhileTheServerIsDownSaysSo() {
		post(bob, "bob's view", 5);
		FrameActivity frame = Flow.login("ann@example.com", "secret1");
		home(frame, 1);
		// The server goes down after home has loaded, so only opening the detail fails, and that
		// failure shows the connection toast.
		server.stop();
		Flow.click(Flow.list(Flow.page(frame), R.id.lv_home_weibo), 0);
		Flow.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(frame.getString(R.string.connect_update_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommentToMeOpensItsPostAndThePostCanBeParcelled() throws Exception {
		Store.Post mine = post(ann, "mine", 5);
		// Flow.as switches the logged-in user: bob comments on ann's post, then ann's frame opens
		// the list of comments to her.
		Flow.as("bob");
		Flow.comment(mine.id, "nice");
		FrameActivity frame = Flow.as("ann");
		Activity message = Flow.tab(frame, 1);
		frame.findViewById(R.id.btn_head_msg_comment).performClick();
		ListView lv = Flow.list(message, R.id.lv_msg_weibo);
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && lv.getAdapter().getCount() == 1);
		Flow.click(lv, 0);
		Intent intent = Flow.page(frame).getIntent();
		// The detail shows the comment followed by "@ann" and the text of the post it was made on.
		assertEquals("nice @ann mine", Flow.text(Flow.page(frame), R.id.tv_weibo_detail_content));

		// the post goes with its rich text; an Intent that leaves the process is parcelled
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel is rewound to its start before reading; otherwise reading would begin at the
		// end of what was written.
		parcel.setDataPosition(0);
		Intent back = Intent.CREATOR.createFromParcel(parcel);
		// The Weibo extra is Serializable, and its id surviving the parcel round trip shows the
		// post can be sent in an Intent.
		assertEquals(mine.id, ((Weibo) back.getSerializableExtra("weibo")).getId());
	}
}
