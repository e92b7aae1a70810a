/*
 * Exercises the stock tab, search and its result types, the expert and organisation lists, hot
 * comments, forwards, the square and hot topics, against an EconServer started fresh for each
 * test. Content is created through Flow and the forward helper, so it travels over the app's own
 * transport, and each UI step is followed by settle(), which waits for the loading dialog to close
 * before asserting. Paged lists are checked against one pattern: a first page of 16 rows with a
 * "more" control on row 15, loading more to append, and a refresh back to 16. Failures are forced
 * by removing an account from the store for one tap and then restoring it.
 */
package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lt.econimics.activity.ExpertActivity;
import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.HotCommentActivity;
import com.lt.econimics.activity.HotTopicActivity;
import com.lt.econimics.activity.HotTopicDetailActivity;
import com.lt.econimics.activity.HotTransmitActivity;
import com.lt.econimics.activity.OrgActivity;
import com.lt.econimics.activity.SearchActivity;
import com.lt.econimics.activity.SearchGroupActivity;
import com.lt.econimics.activity.SendWeiboActivity;
import com.lt.econimics.activity.SquareActivity;
import com.lt.econimics.activity.StockActivity;
import com.lt.econimics.activity.UserDetailInfoActivity;
import com.lt.econimics.activity.WeiboDetailActivity;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.model.Weibo;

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
import weiboserver.Store;

/** Stock tab, search, experts and organisations, hot comments / forwards / square, hot topics. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * One server per test, stopped in tearDown.
	 */
	private EconServer server;

	@Before
	public void setUp() throws Exception {
		server = EconServer.start();
		// Creation order gives ann uid 1 and bob uid 2, which the tests below use directly.
		Flow.account("ann@example.com", "ann", Flow.PW);
		Flow.account("bob@example.com", "bob", Flow.PW);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Forwards with the text "fw", which the square test expects to see as the forward's content.
	 */
	private static void forward(int weiboId) throws Exception {
		assertEquals("200", Flow.call((dc, e, t) -> dc.transmit(e, HttpMethod.POST, t, weiboId, "fw", 0))
				.getString("code"));
	}

	/** Opens footer tab i (2 stock, 3 search) and waits for its first load. */
	private static Activity tab(FrameActivity frame, int i) {
		Flow.tab(frame, i);
		settle();
		return Flow.page(frame);
	}

	/** Clicks a view, then waits until the loading dialog it opened is gone. */
	private static void tap(View v) {
		v.performClick();
		settle();
	}

	/** Waits until the app's latest (loading) dialog is dismissed: the answer has been shown. */
	private static void settle() {
		// Idling first lets the click open its dialog before it is captured; the dialog is
		// captured once, so a dialog opened later is not waited for, and null means none was ever
		// shown.
		Flow.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		Flow.until(() -> d == null || !d.isShowing());
	}

	/** Taps b while account uid is gone, so the stand-in refuses the follow or unfollow: the failure is shown. */
	private void refused(int uid, Button b, int fail) {
		Store.Account gone = server.store.accounts.remove(uid);
		// The label is kept to prove that a refused tap leaves the button unchanged.
		String label = b.getText().toString();
		tap(b);
		assertEquals(b.getContext().getString(fail), ShadowToast.getTextOfLatestToast());
		assertEquals(label, b.getText().toString());
		// Putting the same object back restores the account with its uid and data.
		server.store.accounts.put(uid, gone);
	}

	/** With 16 more accounts of kind, "more" on row 15 shows 17 rows; a refresh then shows the first page again. */
	private void refreshAfterMore(ListView lv, String kind, String first) {
		// 16 new accounts plus the one already of that kind make 17: a first page of 16, and 17
		// after "more".
		for (int i = 0; i < 16; i++) {
			Store.Account a = new Store.Account();
			// The size grows with each put, so uids stay distinct: with 3 accounts the first new
			// one gets 1003 and the next 1004.
			a.uid = 1000 + server.store.accounts.size();
			a.nikename = kind + i;
			a.kind = kind;
			server.store.accounts.put(a.uid, a);
		}
		// A refresh first, so the list holds the first page of 16 before "more" is tapped.
		tap(FrameActivity.getFrameHead().findViewById(R.id.btn_head_right));
		moreThenRefresh(lv);
		// After the refresh, the original account of that kind must again head the list.
		assertEquals(first, Flow.text(lv, 0, R.id.tv_user_name));
	}

	/** "More" on row 15 of a 16-row list shows 17 rows; a refresh then shows the first page of 16 again. */
	private static void moreThenRefresh(ListView lv) {
		tap(Flow.row(lv, 15).findViewById(R.id.lt_home_weibo_more));
		assertEquals(17, lv.getAdapter().getCount());
		tap(FrameActivity.getFrameHead().findViewById(R.id.btn_head_right));
		assertEquals(16, lv.getAdapter().getCount());
	}

	/** Taps row i of the list and gives the page it opens. */
	private static Activity open(FrameActivity frame, ListView lv, int i) {
		Flow.click(lv, i);
		return Flow.page(frame);
	}

	@Test
	public void stockTabListsStockPostsByPage() throws Exception {
		// One post without a stock tag, which the stock tab must leave out, then 17 stock posts
		// that fill one page and a row more.
		Flow.as("ann");
		Flow.post("今天天气不错");
		for (int i = 1; i <= 17; i++) {
			Flow.post("$贵州茅台$ 第" + i + "条");
		}
		FrameActivity frame = Flow.as("ann");
		assertTrue(tab(frame, 2) instanceof StockActivity);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_stock_weibo);
		assertEquals(16, lv.getAdapter().getCount());
		// Newest first: the last post created heads the list.
		assertEquals("$贵州茅台$ 第17条", Flow.text(lv, 0, R.id.tv_home_weibo_content));
		View last = Flow.row(lv, 15);
		assertEquals(View.VISIBLE, last.findViewById(R.id.lt_home_weibo_more).getVisibility());
		// Only the last row of the page shows the "more" control.
		assertEquals(View.GONE, Flow.row(lv, 14).findViewById(R.id.lt_home_weibo_more).getVisibility());

		tap(last.findViewById(R.id.lt_home_weibo_more));
		assertEquals(17, lv.getAdapter().getCount());
		// The oldest post arrives as the 17th row.
		assertEquals("$贵州茅台$ 第1条", Flow.text(lv, 16, R.id.tv_home_weibo_content));

		// a refresh after "更多" shows the first page again, and its worker thread ends
		Flow.ends(() -> tap(FrameActivity.getFrameHead().findViewById(R.id.btn_head_left)));
		assertEquals(16, lv.getAdapter().getCount());
		assertEquals("$贵州茅台$ 第17条", Flow.text(lv, 0, R.id.tv_home_weibo_content));

		// A row click opens the post's detail.
		assertTrue(open(frame, lv, 15) instanceof WeiboDetailActivity);
	}

	@Test
	public void searchFindsPostsUsersStocksAndTopics() throws Exception {
		Flow.as("bob");
		int bobPost = Flow.post("#股市# 看好 $贵州茅台$");
		Flow.post("随便说说");
		FrameActivity frame = Flow.as("ann");
		Activity search = tab(frame, 3);
		assertTrue(search instanceof SearchActivity);
		// Tapping the search field opens the search page where the query is typed.
		search.findViewById(R.id.et_search).performClick();
		SearchGroupActivity page = (SearchGroupActivity) Flow.page(frame);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_search_result);
		EditText q = (EditText) page.findViewById(R.id.et_search);

		// posts (the first choice); the search's thread ends
		q.setText("茅台");
		View go = page.findViewById(R.id.btn_search);
		Flow.ends(() -> tap(go));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_home_weibo_username));
		// The detail receives the post as a serialized Weibo extra, and its id must be bob's post.
		assertEquals(bobPost, ((Weibo) ((WeiboDetailActivity) open(frame, lv, 0)).getIntent()
				.getSerializableExtra("weibo")).getId());
		settle();
		FrameActivity.back();
		// Page, list and field are read from the frame again after back instead of reusing the
		// earlier references.
		page = (SearchGroupActivity) Flow.page(frame);
		lv = Flow.list(Flow.page(frame), R.id.lv_search_result);
		q = (EditText) page.findViewById(R.id.et_search);

		// stocks, by name or code, with the posts that name them
		page.findViewById(R.id.rg_search_type_stock).performClick();
		q.setText("600519");
		tap(page.findViewById(R.id.btn_search));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("贵州茅台", Flow.text(lv, 0, R.id.tv_stock_name));
		assertEquals("代码 600519", Flow.text(lv, 0, R.id.tv_stock_domain));
		// The count of posts that name the stock: bob's one post.
		assertEquals("微博 1", Flow.text(lv, 0, R.id.tv_weibo_num));

		// topics: the users who wrote them, with the topics as tags
		page.findViewById(R.id.rg_search_type_tag).performClick();
		q.setText("股");
		tap(page.findViewById(R.id.btn_search));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_user_name));
		assertEquals("#股市#", Flow.text(lv, 0, R.id.tv_tag_name));

		// users: ann finds bob and follows him, then unfollows
		page.findViewById(R.id.rg_search_type_user).performClick();
		// The uppercase query finds bob, so user search ignores case.
		q.setText("BO");
		tap(page.findViewById(R.id.btn_search));
		assertEquals(1, lv.getAdapter().getCount());
		View bob = Flow.row(lv, 0);
		assertEquals("bob", Flow.text(bob, R.id.tv_user_name));
		assertEquals("粉丝 0", Flow.text(bob, R.id.tv_foller_num));
		Button follow = (Button) bob.findViewById(R.id.btn_is_attention);
		// Before following, the button shows the follow label; after the tap it shows the
		// not-following label.
		assertEquals(page.getString(R.string.btn_following), follow.getText().toString());
		tap(follow);
		assertEquals(page.getString(R.string.btn_not_following), follow.getText().toString());
		// Ann is uid 1 and bob uid 2.
		assertTrue(server.store.accounts.get(1).following.contains(2));
		// Searching again reloads the row so its follower count reflects the follow.
		tap(page.findViewById(R.id.btn_search));
		assertEquals("粉丝 1", Flow.text(lv, 0, R.id.tv_foller_num));
		refused(2, (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention), R.string.unfollowing_fail);
		tap(Flow.row(lv, 0).findViewById(R.id.btn_is_attention));
		assertFalse(server.store.accounts.get(1).following.contains(2));
		tap(page.findViewById(R.id.btn_search));
		assertEquals("粉丝 0", Flow.text(lv, 0, R.id.tv_foller_num));
		Flow.row(lv, 0).findViewById(R.id.iv_user_portrait).performClick();
		assertTrue(Flow.page(frame) instanceof UserDetailInfoActivity);
	}

	@Test
	public void followsAStockFromTheResultsAndOpensItsProfile() {
		FrameActivity frame = Flow.as("ann");
		tab(frame, 3).findViewById(R.id.et_search).performClick();
		SearchGroupActivity page = (SearchGroupActivity) Flow.page(frame);
		ListView lv = Flow.list(page, R.id.lv_search_result);
		page.findViewById(R.id.rg_search_type_stock).performClick();
		Flow.type(page, R.id.et_search, "平安");
		tap(page.findViewById(R.id.btn_search));
		// Two stocks match the query, in this order.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("平安银行", Flow.text(lv, 0, R.id.tv_stock_name));
		assertEquals("中国平安", Flow.text(lv, 1, R.id.tv_stock_name));

		Button follow = (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention);
		tap(follow);
		assertEquals(page.getString(R.string.btn_not_following), follow.getText().toString());
		// A second search shows one follower only on the followed stock, and its button keeps the
		// not-following label.
		tap(page.findViewById(R.id.btn_search));
		assertEquals("粉丝 1", Flow.text(lv, 0, R.id.tv_foller_num));
		assertEquals("粉丝 0", Flow.text(lv, 1, R.id.tv_foller_num));
		assertEquals(page.getString(R.string.btn_not_following), Flow.text(lv, 0, R.id.btn_is_attention));

		// The stock's portrait opens the same user detail page, titled with the stock's name.
		Flow.row(lv, 0).findViewById(R.id.iv_stock_portrait).performClick();
		UserDetailInfoActivity stock = (UserDetailInfoActivity) Flow.page(frame);
		Flow.until(() -> Flow.text(stock, R.id.tv_user_detail_username).equals("平安银行"));
		assertEquals("1", Flow.text(stock, R.id.tv_more_follower));
		assertEquals(stock.getString(R.string.btn_not_following), Flow.text(stock, R.id.btn_user_detail_attention));
	}

	@Test
	public void expertsAndOrganisationsFollowAndOpen() throws Exception {
		// A third account gets uid 3; bob becomes an expert and cat an organisation, so each list
		// holds one account.
		Flow.account("cat@example.com", "cat", Flow.PW);
		server.store.accounts.get(2).kind = "expert";
		server.store.accounts.get(3).kind = "org";
		FrameActivity frame = Flow.as("ann");
		Activity search = tab(frame, 3);
		tap(search.findViewById(R.id.btn_search_expert));
		assertTrue(Flow.page(frame) instanceof ExpertActivity);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("bob", Flow.text(lv, 0, R.id.tv_user_name));
		assertEquals("0人关注", Flow.text(lv, 0, R.id.tv_foller_num));

		// follow, refresh: one follower; unfollow, refresh: none
		Button follow = (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention);
		Flow.ends(() -> tap(follow));
		assertEquals(frame.getString(R.string.btn_not_following), follow.getText().toString());
		// On the expert list the head's right button refreshes the list.
		tap(frame.findViewById(R.id.btn_head_right));
		assertEquals("1人关注", Flow.text(lv, 0, R.id.tv_foller_num));
		Button unfollow = (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention);
		assertEquals(frame.getString(R.string.btn_not_following), unfollow.getText().toString());
		// a reply other than ok (bob's account is gone meanwhile) closes the dialog and is told
		refused(2, unfollow, R.string.unfollowing_fail);
		tap(unfollow);
		assertEquals(frame.getString(R.string.btn_following), unfollow.getText().toString());
		tap(frame.findViewById(R.id.btn_head_right));
		assertEquals("0人关注", Flow.text(lv, 0, R.id.tv_foller_num));
		// Now that ann no longer follows bob, a refused tap is a follow, so the follow-failure
		// text is expected.
		refused(2, (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention), R.string.following_fail);
		refreshAfterMore(lv, "expert", "bob");

		Flow.row(lv, 0).findViewById(R.id.iv_user_portrait).performClick();
		UserDetailInfoActivity bob = (UserDetailInfoActivity) Flow.page(frame);
		// The profile receives the account's uid as the "user_id" extra.
		assertEquals(2, bob.getIntent().getIntExtra("user_id", 0));

		// organisations: only the org account
		FrameActivity.back();
		settle();
		FrameActivity.back();
		tap(Flow.page(frame).findViewById(R.id.btn_search_org));
		assertTrue(Flow.page(frame) instanceof OrgActivity);
		lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("cat", Flow.text(lv, 0, R.id.tv_user_name));
		Button orgFollow = (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention);
		Flow.ends(() -> tap(orgFollow));
		assertTrue(server.store.accounts.get(1).following.contains(3));
		refused(3, (Button) Flow.row(lv, 0).findViewById(R.id.btn_is_attention), R.string.unfollowing_fail);
		refreshAfterMore(lv, "org", "cat");
		// a row opens the organisation's profile
		assertEquals(3, ((UserDetailInfoActivity) open(frame, lv, 0)).getIntent().getIntExtra("user_id", 0));
	}

	@Test
	public void hotCommentsForwardsAndSquareInTheirOrder() throws Exception {
		// Comments: A gets 1, B gets 2, C none; forwards: C gets 2, A gets 1, B none; this is the
		// order and the counts asserted below.
		Flow.as("bob");
		int a = Flow.post("A");
		int b = Flow.post("B");
		int c = Flow.post("C");
		Flow.comment(a, "c");
		Flow.comment(b, "c");
		Flow.comment(b, "c");
		forward(c);
		forward(a);
		forward(c);
		FrameActivity frame = Flow.as("ann");
		Activity search = tab(frame, 3);

		// most commented first; posts without comments are left out
		Flow.ends(() -> tap(search.findViewById(R.id.btn_search_comment)));
		assertTrue(Flow.page(frame) instanceof HotCommentActivity);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("B", Flow.text(lv, 0, R.id.tv_home_weibo_content));
		assertEquals("2", Flow.text(lv, 0, R.id.btn_search_num));
		assertEquals("A", Flow.text(lv, 1, R.id.tv_home_weibo_content));
		assertEquals("1", Flow.text(lv, 1, R.id.btn_search_num));
		assertEquals(b, ((Weibo) ((WeiboDetailActivity) open(frame, lv, 0)).getIntent()
				.getSerializableExtra("weibo")).getId());
		settle();

		// most forwarded first
		FrameActivity.back();
		settle();
		FrameActivity.back();
		Flow.ends(() -> tap(Flow.page(frame).findViewById(R.id.btn_search_transmit)));
		assertTrue(Flow.page(frame) instanceof HotTransmitActivity);
		lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("C", Flow.text(lv, 0, R.id.tv_home_weibo_content));
		assertEquals("2", Flow.text(lv, 0, R.id.btn_search_num));
		assertEquals("A", Flow.text(lv, 1, R.id.tv_home_weibo_content));

		// the square: every post, the newest first, forwards with their original
		FrameActivity.back();
		Flow.ends(() -> tap(Flow.page(frame).findViewById(R.id.btn_search_square)));
		assertTrue(Flow.page(frame) instanceof SquareActivity);
		lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		// 3 posts plus 3 forwards give 6 rows; the newest is the last forward of C, shown with its
		// original.
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("fw", Flow.text(lv, 0, R.id.tv_home_weibo_content));
		assertEquals("@bob:C", Flow.text(lv, 0, R.id.tv_home_weibo_transfer_content));
		assertEquals("A", Flow.text(lv, 5, R.id.tv_home_weibo_content));
	}

	@Test
	public void hotListsAndSquareRefreshToTheFirstPage() throws Exception {
		Flow.as("bob");
		// 17 posts fill the square's first page and one row more; the hot lists get the same 17
		// once each post has a comment and a forward.
		int[] ids = new int[17];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Flow.post("P" + i);
		}
		FrameActivity frame = Flow.as("ann");
		Activity search = tab(frame, 3);
		hotPageThenRefresh(frame, search.findViewById(R.id.btn_search_square));
		FrameActivity.back();
		for (int id : ids) {
			Flow.comment(id, "c");
			forward(id);
		}
		hotPageThenRefresh(frame, Flow.page(frame).findViewById(R.id.btn_search_comment));
		FrameActivity.back();
		hotPageThenRefresh(frame, Flow.page(frame).findViewById(R.id.btn_search_transmit));
	}

	/** Opens a list of 17 posts, loads its second page, then refreshes: the first page again. */
	private static void hotPageThenRefresh(FrameActivity frame, View entry) {
		tap(entry);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		assertEquals(16, lv.getAdapter().getCount());
		moreThenRefresh(lv);
	}

	@Test
	public void hotTopicsByCountOrTimeAndPostingToOne() throws Exception {
		Flow.as("bob");
		Flow.post("#股市# 一");
		// A tag counts once per post: it appears three times in two posts, and the count is 2.
		Flow.post("#股市# 二 #股市#");
		Flow.post("#基金# 三");
		FrameActivity frame = Flow.as("ann");
		Activity search = tab(frame, 3);
		tap(search.findViewById(R.id.btn_search_topic));
		assertTrue(Flow.page(frame) instanceof HotTopicActivity);
		ListView lv = Flow.list(Flow.page(frame), R.id.lv_search_subitem_weibo);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("#股市#（2）", Flow.text(lv, 0, R.id.tv_topic_name));
		assertEquals("#基金#（1）", Flow.text(lv, 1, R.id.tv_topic_name));

		// the order button: by time (the latest used first), then by count again
		Button order = (Button) frame.findViewById(R.id.btn_head_right);
		// The order button shows the other order as its label, switching between time and count on
		// each tap.
		assertEquals(frame.getString(R.string.head_topic_time_order), order.getText().toString());
		Flow.ends(() -> tap(order));
		// By time, the tag of the newest post comes first.
		assertEquals("#基金#（1）", Flow.text(lv, 0, R.id.tv_topic_name));
		assertEquals(frame.getString(R.string.head_topic_hot_order), order.getText().toString());
		tap(order);
		assertEquals("#股市#（2）", Flow.text(lv, 0, R.id.tv_topic_name));

		// a topic's posts, and a post sent to it from there
		HotTopicDetailActivity detail = (HotTopicDetailActivity) open(frame, lv, 0);
		settle();
		// The head's title shows the topic without its marks.
		assertEquals("股市", ((TextView) frame.findViewById(R.id.tv_head_title)).getText().toString());
		ListView posts = Flow.list(Flow.page(frame), R.id.lv_search_topic_weibo);
		assertEquals(2, posts.getAdapter().getCount());
		// The send page starts outside the frame, so its intent is read from the application.
		frame.findViewById(R.id.btn_head_right).performClick();
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SendWeiboActivity.class.getName(), send.getComponent().getClassName());
		// Pausing and stopping the hosted pages mirrors leaving the frame, so the resume below is
		// what makes the topic page load again.
		frame.getLocalActivityManager().dispatchPause(false);
		frame.getLocalActivityManager().dispatchStop();
		SendWeiboActivity sender = Robolectric.buildActivity(SendWeiboActivity.class, send).setup().get();
		EditText content = (EditText) sender.findViewById(R.id.et_send_weibo_content);
		// The send page is prefilled with the topic.
		assertEquals("#股市#", content.getText().toString());
		content.append(" 四");
		sender.findViewById(R.id.btn_head_right).performClick();
		Flow.until(sender::isFinishing);

		// back on the topic: the list is loaded again, once
		Flow.ends(() -> frame.getLocalActivityManager().dispatchResume());
		settle();
		assertEquals(detail, Flow.page(frame));
		assertEquals(3, posts.getAdapter().getCount());
		assertEquals("#股市# 四", Flow.text(posts, 0, R.id.tv_home_weibo_content));
	}
}
