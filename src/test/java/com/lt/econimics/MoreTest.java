/*
 * Drives the More tab and the pages reached from it through Robolectric, against an EconServer
 * started fresh for each test whose Store the tests seed and read directly. Helpers log the ann
 * account in through Flow, take whatever page the FrameActivity hosts, and run the main looper
 * until a condition holds. Pages opened for a result are built on their own from the recorded
 * request, and their result is sent back through the frame to the hosted page. Server-side effects
 * are checked by reading Store accounts, posts and files once the UI reports success.
 */
package com.lt.econimics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lt.econimics.activity.AboutActivity;
import com.lt.econimics.activity.FavoriteActivity;
import com.lt.econimics.activity.ForcastActivity;
import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.LocationEditActivity;
import com.lt.econimics.activity.LoginAcitivity;
import com.lt.econimics.activity.MoreActivity;
import com.lt.econimics.activity.PkActivity;
import com.lt.econimics.activity.SendWeiboActivity;
import com.lt.econimics.activity.SummaryEditActivity;
import com.lt.econimics.activity.UserDetailInfoActivity;
import com.lt.econimics.activity.UserInfoActivity;
import com.lt.econimics.activity.UserNameEditActivity;
import com.lt.econimics.activity.WeiboDetailActivity;
import com.lt.econimics.adapter.UserWeiboAdapter;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.model.Area;
import com.lt.econimics.model.enums.WeiboFrom;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.UserChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import weiboserver.EconServer;
import weiboserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test begins with a fresh store; some tests
	 * also stop it early to force connection errors.
	 */
	private EconServer server;
	/**
	 * Set by more() or by a direct login; click, request and result all read it, so one of these
	 * must run first in a test.
	 */
	private FrameActivity frame;

	@Before
	public void setUp() throws Exception {
		server = EconServer.start();
		// The order of creation matters: shown() reads accounts.get(1) as the ann account.
		Flow.account("ann@example.com", "ann", "secret1");
		Flow.account("bob@example.com", "bob", "secret1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Linear scan by nickname; it fails the test with the name as message when none matches, so
	 * after a rename the new name must be used, as account("annie") is.
	 */
	private Store.Account account(String name) {
		for (Store.Account a : server.store.accounts.values()) {
			if (a.nikename.equals(name)) {
				return a;
			}
		}
		throw new AssertionError(name);
	}

	private Store.Post post(String by, String text) {
		Store.Post p = new Store.Post();
		// Ids follow the list length: on an empty list the first post gets 1 and the second gets
		// 2; ids stay distinct only while posts are never removed.
		p.id = server.store.posts.size() + 1;
		p.uid = account(by).uid;
		p.text = text;
		server.store.posts.add(p);
		return p;
	}

	/** Logs ann in and opens the More tab; waits for her summary. */
	private MoreActivity more() {
		frame = Flow.login("ann@example.com", "secret1");
		Flow.tab(frame, 4);
		return shown();
	}

	/** The More page the frame shows, once it has loaded ann's summary. */
	private MoreActivity shown() {
		MoreActivity more = (MoreActivity) Flow.page(frame);
		// Compares against the current nickname of account 1, so after a rename this waits for the
		// new name to show.
		Flow.until(() -> Flow.text(more, R.id.tv_more_username).equals(server.store.accounts.get(1).nikename));
		return more;
	}

	private Activity click(Activity page, int id) {
		// The click may change the frame's page synchronously; returning Flow.page(frame) lets
		// callers use assertSame to prove that nothing was opened.
		page.findViewById(id).performClick();
		return Flow.page(frame);
	}

	/** The page's startActivityForResult request, answered by result(). */
	private ShadowActivity.IntentForResult request() {
		// The request may be issued after a background step, hence the wait; peek leaves the
		// request in place, while get consumes it, so the next call sees the following request.
		Flow.until(() -> shadowOf(frame).peekNextStartedActivityForResult() != null);
		return shadowOf(frame).getNextStartedActivityForResult();
	}

	/** Answers a request of the frame's page as the system does: through the frame, to the page's tag. */
	private void result(String page, ShadowActivity.IntentForResult request, Intent data) {
		// The data is always answered with RESULT_OK; the page string picks which hosted page
		// receives it, so callers must pass the tag of the page that made the request.
		ReflectionHelpers.callInstanceMethod(frame, "dispatchActivityResult", from(String.class, page),
				from(int.class, request.requestCode), from(int.class, Activity.RESULT_OK), from(Intent.class, data),
				from(ComponentCaller.class, null), from(String.class, "result"));
		Flow.until(() -> true);
	}

	/** Clicks a button of the latest dialog once it shows one with that button. */
	private static void dialogButton(int id) {
		// The latest dialog may still be a loading dialog without the button, so the wait also
		// requires the button to be present.
		Flow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Runs the main looper until the image loader's pool has no download left (twice: a thumbnail queues its middle image). */
	private static void imagesLoaded() {
		// Reflection on AsyncImageLoader's static instance and its executor field; if either field
		// name differs this throws before any waiting happens.
		ThreadPoolExecutor pool = ReflectionHelpers.getField(
				ReflectionHelpers.getStaticField(AsyncImageLoader.class, "imageLoader"), "executorService");
		// A single pass could see the pool empty just before the follow-up download is queued.
		for (int i = 0; i < 2; i++) {
			Flow.until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		}
		// The finished downloads post their results to the main thread, and this idle delivers
		// them before the caller asserts.
		Flow.idle();
	}

	@Test
	public void moreTabShowsOwnSummaryAndOpensEntries() {
		// One post by ann and one follow of bob give the counts 1, 1 and 0 checked below, since
		// nobody follows ann.
		post("ann", "first");
		account("ann").following.add(account("bob").uid);
		MoreActivity more = more();
		assertEquals("1", Flow.text(more, R.id.tv_more_weibonum));
		assertEquals("1", Flow.text(more, R.id.tv_more_following));
		assertEquals("0", Flow.text(more, R.id.tv_more_follower));

		// About opens inside the frame, so its title is read from the frame's shared head, not
		// from the page.
		Activity about = click(more, R.id.btn_more_about);
		assertTrue(about instanceof AboutActivity);
		assertEquals(about.getString(R.string.more_about_title),
				((TextView) FrameActivity.getFrameHead().findViewById(R.id.tv_head_title)).getText().toString());
		Flow.head(R.id.btn_head_left);
		assertTrue(Flow.page(frame) instanceof MoreActivity);

		assertTrue(click(Flow.page(frame), R.id.btn_more_pk) instanceof PkActivity);
		FrameActivity.back();
		assertTrue(click(Flow.page(frame), R.id.btn_more_forecast) instanceof ForcastActivity);
		FrameActivity.back();
		assertTrue(click(Flow.page(frame), R.id.btn_more_favorite) instanceof FavoriteActivity);
		FrameActivity.back();
		// shown() waits for the summary to load again, because the user-info entry does nothing
		// until the user's info has loaded.
		assertTrue(click(shown(), R.id.btn_more_userinfo) instanceof UserInfoActivity);
		FrameActivity.back();

		// Report starts a separate activity rather than a frame page, so it is read from the
		// frame's started intents along with its topic extra.
		Flow.page(frame).findViewById(R.id.btn_more_report).performClick();
		Intent report = Flow.started(frame);
		assertEquals(SendWeiboActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(more.getString(R.string.more_suggestion_title), report.getStringExtra("topic"));
	}

	@Test
	public void entriesOfTheUserWaitForItsInfo() {
		frame = Flow.login("ann@example.com", "secret1");
		// Stopping the server after login makes the summary load fail; the connection-error toast
		// marks that failure.
		server.stop();
		MoreActivity more = (MoreActivity) Flow.tab(frame, 4);
		Flow.until(() -> more.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
		// Each of these entries needs the user's info, so with the load failed every click leaves
		// the same page shown.
		for (int id : new int[] { R.id.iv_more_portrait, R.id.lt_more_weibonum, R.id.lt_more_follower,
				R.id.lt_more_following, R.id.btn_more_userinfo }) {
			assertSame(more, click(more, id));
		}
		Flow.head(R.id.btn_head_right);
		assertSame(more, Flow.page(frame));
	}

	@Test
	public void versionCheckSaysNoneThenDownloadsTheNewerApk() throws Exception {
		MoreActivity more = more();
		// With no release on the server the check reports that no newer version exists; Flow.ends
		// checks the check's worker finishes.
		Flow.ends(() -> more.findViewById(R.id.btn_more_check).performClick());
		dialogButton(R.id.more_true_btn);

		// Arbitrary bytes published as release 2; the downloaded file must match them byte for
		// byte.
		byte[] apk = "PK\3\4 econimics 2".getBytes("UTF-8");
		server.store.release(2, apk);
		more.findViewById(R.id.btn_more_check).performClick();
		// This button of the newer-version dialog starts the download, which ends by starting an
		// install intent for the saved file.
		dialogButton(R.id.more_fir_btn);
		Intent install = Flow.started(frame);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertEquals("econimics_2.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Removes the downloaded file so it does not outlive the test.
		file.delete();

		// With the server down, the same check ends in the connection-error toast.
		server.stop();
		more.findViewById(R.id.btn_more_check).performClick();
		Flow.until(() -> more.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logoutClearsTheSavedAccountAndReturnsToLogin() {
		MoreActivity more = more();
		more.findViewById(R.id.btn_more_exit).performClick();
		dialogButton(R.id.more_exit_true);
		Intent next = Flow.started(frame);
		assertEquals(LoginAcitivity.class.getName(), next.getComponent().getClassName());
		assertTrue(more.isFinishing());
		// The default "x" tells a missing key from an emptied one: the saved user name must be
		// present and empty.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("AccountInfo", 0)
				.getString("userName", "x"));
		assertFalse(UserChangeListener.getUser().isLogin());

		// the login screen no longer logs in by itself
		LoginAcitivity login = Robolectric.buildActivity(LoginAcitivity.class, next).setup().get();
		Flow.until(() -> true);
		assertEquals("", Flow.text(login, R.id.et_login_userName));
		// No started activity means the login screen did not log in by itself with the cleared
		// account.
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void editProfileSavesAndTheSummaryShowsIt() throws Exception {
		// Sex 0 must show the woman option checked; the later click on man is stored only by the
		// final save, which the test checks as sex 1.
		account("ann").sex = 0;
		MoreActivity more = more();
		// On the More page the head's right button opens the user info page.
		Flow.head(R.id.btn_head_right);
		UserInfoActivity info = (UserInfoActivity) Flow.page(frame);
		assertTrue(((RadioButton) info.findViewById(R.id.rg_more_userinfo_sex_woman)).isChecked());
		info.findViewById(R.id.rg_more_userinfo_sex_man).performClick();

		// name: too short is refused on the spot
		info.findViewById(R.id.btn_more_userinfo_name).performClick();
		ShadowActivity.IntentForResult nameReq = request();
		// The child is built on its own from the recorded intent, because Robolectric only records
		// the start and does not run it.
		UserNameEditActivity name = Robolectric.buildActivity(UserNameEditActivity.class, nameReq.intent).setup().get();
		assertEquals("ann", Flow.text(name, R.id.et_more_userinfo_name));
		// A one-letter name is refused: the page stays open and shows its error tips.
		Flow.type(name, R.id.et_more_userinfo_name, "a");
		name.findViewById(R.id.btn_head_right).performClick();
		assertFalse(name.isFinishing());
		assertTrue(name.findViewById(R.id.tv_more_userinfo_errorTips).isShown());
		Flow.type(name, R.id.et_more_userinfo_name, "annie");
		name.findViewById(R.id.btn_head_right).performClick();
		assertTrue(name.isFinishing());
		// The name page's result is routed back to UserInfoActivity, which then shows the new name
		// before anything is saved.
		result("UserInfoActivity", nameReq, shadowOf(name).getResultIntent());
		assertEquals("annie", Flow.text(info, R.id.tv_more_userinfo_name));

		info.findViewById(R.id.btn_more_userinfo_summary).performClick();
		ShadowActivity.IntentForResult sumReq = request();
		SummaryEditActivity sum = Robolectric.buildActivity(SummaryEditActivity.class, sumReq.intent).setup().get();
		Flow.type(sum, R.id.et_more_userinfo_summary, "value investor");
		sum.findViewById(R.id.btn_head_right).performClick();
		result("UserInfoActivity", sumReq, shadowOf(sum).getResultIntent());

		// location: a province's cities only
		info.findViewById(R.id.btn_more_userinfo_location).performClick();
		ShadowActivity.IntentForResult locReq = request();
		LocationEditActivity loc = Robolectric.buildActivity(LocationEditActivity.class, locReq.intent).setup().get();
		Spinner provinces = (Spinner) loc.findViewById(R.id.sp_more_userinfo_province);
		Spinner cities = (Spinner) loc.findViewById(R.id.sp_more_userinfo_city);
		// The province spinner lists 34 entries; choosing index 10 must refill the city spinner
		// with 11 entries.
		assertEquals(34, provinces.getCount());
		provinces.setSelection(10);
		Flow.until(() -> cities.getCount() == 11);
		assertEquals("浙江省", provinces.getSelectedItem().toString());
		assertEquals("杭州市", ((Area) cities.getItemAtPosition(0)).getTitle());
		assertEquals("丽水市", ((Area) cities.getItemAtPosition(10)).getTitle());
		// City index 1 is later expected to be stored as city 1102, with province 11 for province
		// index 10.
		cities.setSelection(1);
		Flow.until(() -> true);
		loc.findViewById(R.id.btn_head_right).performClick();
		result("UserInfoActivity", locReq, shadowOf(loc).getResultIntent());
		assertEquals("浙江省", Flow.text(info, R.id.tv_more_userinfo_province));
		assertEquals("宁波市", Flow.text(info, R.id.tv_more_userinfo_city));

		// a picker that gives only the picture's Uri
		info.findViewById(R.id.btn_more_upload).performClick();
		ShadowActivity.IntentForResult uriReq = request();
		// A 100 by 100 blue PNG in a temp file; the picker's result carries only its Uri, so the
		// page must decode the file itself, and the pixel at 35,35 proves it did.
		Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		File png = File.createTempFile("pick", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		result("UserInfoActivity", uriReq, new Intent().setData(Uri.fromFile(png)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.iv_user_portrait)).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(35, 35));
		png.delete();

		// The second pick returns the bitmap in the "data" extra instead of a Uri; the request
		// itself must be a GET_CONTENT pick.
		info.findViewById(R.id.btn_more_upload).performClick();
		ShadowActivity.IntentForResult picReq = request();
		assertEquals(Intent.ACTION_GET_CONTENT, picReq.intent.getAction());
		Bitmap pic = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		pic.eraseColor(Color.RED);
		result("UserInfoActivity", picReq, new Intent().putExtra("data", pic));

		// The head's right button saves everything; Flow.ends checks the save's worker finishes
		// before the success toast is awaited.
		Flow.ends(() -> Flow.head(R.id.btn_head_right));
		Flow.until(() -> info.getString(R.string.more_userinfo_save_success).equals(ShadowToast.getTextOfLatestToast()));
		// The account is looked up by its new name, which proves the rename reached the server.
		Store.Account ann = account("annie");
		assertEquals(1, ann.sex);
		assertEquals("value investor", ann.summary);
		assertEquals(11, ann.province);
		assertEquals(1102, ann.city);
		// The stored picture is a URL that begins with the server's URL; removing that prefix
		// gives its key in the store's files, which must hold data.
		assertTrue(server.store.files.get(ann.pic.substring(server.url().length())).length > 0);

		// Back on More, the summary must show the saved name.
		Flow.head(R.id.btn_head_left);
		assertEquals("annie", Flow.text(shown(), R.id.tv_more_username));
	}

	@Test
	public void userProfileInfoCertPostsFollowsAndUnfollows() {
		// Seeds the profile values that bob's page renders; the location and sex texts asserted
		// below are the app's rendering of these.
		Store.Account bob = account("bob");
		bob.sex = 0;
		bob.province = 19;
		bob.city = 1901;
		bob.cert = "注册分析师";
		post("bob", "bull market");
		account("ann").following.add(bob.uid);
		MoreActivity more = more();

		// own profile: no follow button
		UserDetailInfoActivity own = (UserDetailInfoActivity) click(more, R.id.iv_more_portrait);
		Flow.until(() -> Flow.text(own, R.id.tv_user_detail_username).equals("ann"));
		assertEquals(View.GONE, own.findViewById(R.id.btn_user_detail_attention).getVisibility());
		FrameActivity.back();

		// ann's following list, then bob's profile from it
		UserDetailInfoActivity following = (UserDetailInfoActivity) click(shown(), R.id.lt_more_following);
		ListView list = (ListView) following.findViewById(R.id.lv_user_infos);
		Flow.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = Flow.row(list, 0);
		assertEquals("bob", ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
		// bob's account gone meanwhile: his profile fails to load (its thread ends), and follow then does nothing
		Store.Account gone = server.store.accounts.remove(bob.uid);
		Flow.ends(() -> row.findViewById(R.id.iv_user_portrait).performClick());
		Flow.page(frame).findViewById(R.id.btn_user_detail_attention).performClick();
		// The same object is put back, so bob's data and uid return unchanged for the rest of the
		// test.
		server.store.accounts.put(bob.uid, gone);
		FrameActivity.back();
		row.findViewById(R.id.iv_user_portrait).performClick();
		UserDetailInfoActivity profile = (UserDetailInfoActivity) Flow.page(frame);
		Flow.until(() -> Flow.text(profile, R.id.tv_user_detail_username).equals("bob"));
		assertEquals("地区:广东省 广州市", Flow.text(profile, R.id.tv_user_location));
		assertEquals("性别:女", Flow.text(profile, R.id.tv_user_sex));
		assertEquals("1", Flow.text(profile, R.id.tv_more_weibonum));
		// One follower, because ann follows bob.
		assertEquals("1", Flow.text(profile, R.id.tv_more_follower));

		ListView posts = (ListView) profile.findViewById(R.id.lv_user_infos);
		Flow.until(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 1);
		View postRow = Flow.row(posts, 0);
		assertEquals("bull market", ((TextView) postRow.findViewById(R.id.tv_weibo_detail_content)).getText().toString());

		// The certification is loaded only when its button is tapped.
		profile.findViewById(R.id.btn_certification).performClick();
		Flow.until(() -> Flow.text(profile, R.id.tv_certification).equals("注册分析师"));
		assertTrue(profile.findViewById(R.id.lt_certification).isShown());

		// The follower tab swaps the same ListView to bob's followers, so ann alone must be
		// listed.
		profile.findViewById(R.id.lt_user_detail_follower).performClick();
		Flow.until(() -> posts.getAdapter().getCount() == 1 && "ann".equals(((TextView) posts.getAdapter()
				.getView(0, null, posts).findViewById(R.id.tv_user_name)).getText().toString()));

		TextView follow = (TextView) profile.findViewById(R.id.btn_user_detail_attention);
		// The not-following label shows while ann does follow bob; tapping it unfollows, and the
		// label then changes to the follow label.
		assertEquals(profile.getString(R.string.btn_not_following), follow.getText().toString());
		follow.performClick();
		Flow.until(() -> follow.getText().toString().equals(profile.getString(R.string.btn_following_ta)));
		assertFalse(account("ann").following.contains(bob.uid));
		follow.performClick();
		Flow.until(() -> follow.getText().toString().equals(profile.getString(R.string.btn_not_following)));
		assertTrue(account("ann").following.contains(bob.uid));
		// an unfollow that the stand-in refuses (bob's account gone meanwhile) is told as failed
		server.store.accounts.remove(bob.uid);
		follow.performClick();
		Flow.until(() -> profile.getString(R.string.unfollowing_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.store.accounts.put(bob.uid, gone);

		// 17 more followers: after "more" in the followers, the posts tab shows bob's first page
		for (int i = 0; i < 17; i++) {
			Store.Account fan = new Store.Account();
			fan.uid = 1000 + i;
			fan.nikename = "fan" + i;
			fan.following.add(bob.uid);
			server.store.accounts.put(fan.uid, fan);
		}
		profile.findViewById(R.id.lt_user_detail_follower).performClick();
		Flow.until(() -> posts.getAdapter().getCount() == 16);
		Flow.row(posts, 15).findViewById(R.id.lt_home_weibo_more).performClick();
		Flow.until(() -> posts.getAdapter().getCount() == 18);
		// Switching to the posts tab restarts at bob's first page, which holds his single post.
		profile.findViewById(R.id.lt_user_detail_weibo).performClick();
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && posts.getAdapter() instanceof UserWeiboAdapter);
		assertEquals(1, posts.getAdapter().getCount());
	}

	@Test
	public void favouritesReopenAtTheFirstPage() {
		// 17 favourites: the first page shows 16 rows and "more" on the last row adds the 17th.
		for (int i = 1; i <= 17; i++) {
			account("ann").favorites.add(post("bob", "fav " + i).id);
		}
		ListView list = (ListView) click(more(), R.id.btn_more_favorite).findViewById(R.id.lv_more_favorite);
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getCount() == 16);
		Flow.ends(() -> Flow.row(list, 15).findViewById(R.id.lt_home_weibo_more).performClick());
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getCount() == 17);

		FrameActivity.back();
		// Reopened from More, the list starts again at the first page of 16, newest favourite
		// first.
		ListView again = (ListView) click(shown(), R.id.btn_more_favorite).findViewById(R.id.lv_more_favorite);
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(16, again.getAdapter().getCount());
		assertEquals("fav 17", Flow.text(again, 0, R.id.tv_home_weibo_content));
	}

	@Test
	public void favouritesListAndOpenOne() throws Exception {
		Store.Post kept = post("bob", "keep this");
		// The picture URL points at the server but names no stored file, so its loads fail.
		kept.pic = server.url() + "/pic/gone.jpg";
		// A second post that is not favourited, so the list must hold only the kept one.
		post("bob", "not this");
		MoreActivity more = more();
		// favourited through the app's transport, as the post's detail does
		assertEquals("200", Flow.call((dc, e, t) -> dc.saveWeibo(e, HttpMethod.POST, t, kept.id)).getString("code"));
		FavoriteActivity fav = (FavoriteActivity) click(more, R.id.btn_more_favorite);
		ListView list = (ListView) fav.findViewById(R.id.lv_more_favorite);
		Flow.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && "keep this".equals(
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_home_weibo_content)).getText().toString()));
		View row = Flow.row(list, 0);
		assertEquals("bob", ((TextView) row.findViewById(R.id.tv_home_weibo_username)).getText().toString());
		// the source the post was sent from, not the favourite flag
		assertEquals("来自 " + WeiboFrom.ANDROID.getFrom(), Flow.text(row, R.id.tv_home_weibo_from));
		// its picture can't be had: once the loads have failed, tapping the picture does nothing
		imagesLoaded();
		row.findViewById(R.id.iv_weibo_detail_content).performClick();
		assertSame(fav, Flow.page(frame));

		// A row click opens the post's detail page inside the frame.
		list.performItemClick(row, 0, 0);
		WeiboDetailActivity detail = (WeiboDetailActivity) Flow.page(frame);

		// unfavourited in the detail's popup, the last favourite is gone and the list empties
		detail.findViewById(R.id.btn_weibo_detail_save).performClick();
		PopupWindow pop = ReflectionHelpers.getField(detail, "popupWindow");
		TextView cancel = pop.getContentView().findViewById(R.id.btn_weibo_detail_save);
		assertEquals(detail.getString(R.string.weibo_detail_store_cancel), cancel.getText().toString());
		cancel.performClick();
		// Waits for both the store change and the popup closing.
		Flow.until(() -> account("ann").favorites.isEmpty() && !pop.isShowing());
		FrameActivity.back();
		// Back on the favourites page, the list loads again and is empty.
		ListView again = (ListView) Flow.page(frame).findViewById(R.id.lv_more_favorite);
		Flow.until(() -> again.getAdapter() != null && again.getAdapter().getCount() == 0);
	}
}
