/*
 * Robolectric tests of the weekly index forecast and the bull/bear vote pages. These pages open
 * from the More tab inside FrameActivity. Before each test a fresh EconServer gets one account,
 * ann, who is logged in, and the frame is kept in a field. The tests fill forms, submit, wait for
 * pages or toasts, and check both the screens and the server's store of posts, forecasts and
 * closing prices. Forecast results depend on the close stored for Forecasts.friday().
 */
package com.lt.econimics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ProgressBar;

import com.lt.econimics.activity.ForcastActivity;
import com.lt.econimics.activity.ForcastEndActivity;
import com.lt.econimics.activity.ForcastSucActivity;
import com.lt.econimics.activity.FrameActivity;
import com.lt.econimics.activity.MoreActivity;
import com.lt.econimics.activity.PkActivity;
import com.lt.econimics.datacenter.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weiboserver.EconServer;
import weiboserver.Forecasts;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
	private EconServer server;
	/**
	 * Set in setUp and used by the helpers to read the page that the frame currently shows.
	 */
	private FrameActivity frame;

	@Before
	public void setUp() throws Exception {
		server = EconServer.start();
		Flow.account("ann@example.com", "ann", "secret1");
		frame = Flow.login("ann@example.com", "secret1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the More tab and, once it has loaded the user, clicks one of its entries; gives the page shown then. */
	private Activity fromMore(int button) {
		Activity more = Flow.tab(frame, 4);
		// Waiting for the loaded name ensures that the More page has its user before an entry is
		// clicked, since the entry depends on that user.
		Flow.until(() -> Flow.text(more, R.id.tv_more_username).equals("ann"));
		more.findViewById(button).performClick();
		Flow.idle();
		return Flow.page(frame);
	}

	/** Opens the forecast page and waits for the user's last point. */
	private Activity forecastPage(String prePoint) {
		Activity page = fromMore(R.id.btn_more_forecast);
		assertTrue(page instanceof ForcastActivity);
		Flow.until(() -> Flow.text(page, R.id.tv_forcast_point).equals(prePoint));
		return page;
	}

	private static String customToast() {
		// These messages come as a custom toast view, so the text is read from its tv_more_info
		// view rather than from the toast text.
		return Flow.text(ShadowToast.getLatestToast().getView(), R.id.tv_more_info);
	}

	@Test
	public void forecastIsSharedAndScoredOnceTheCloseIsKnown() throws Exception {
		Activity page = forecastPage("0");
		Flow.type(page, R.id.tv_forcast_new, "3200");
		Flow.type(page, R.id.et_forcast_reson, "消费回暖");
		// The submit runs inside ends so the success page's own requests, including the share,
		// have finished before the post store is checked.
		Flow.ends(() -> {
			page.findViewById(R.id.btn_submit).performClick();
			Flow.until(() -> Flow.page(frame) instanceof ForcastSucActivity);
		});

		// the success page shares the forecast as the user's post
		Activity suc = Flow.page(frame);
		Flow.until(() -> server.store.posts.size() == 1);
		assertEquals(suc.getString(R.string.more_forcast_content, "3200", "消费回暖"), server.store.posts.get(0).text);
		// ann is the only account in the fresh store, so her user id is 1.
		assertEquals(1, server.store.posts.get(0).uid);
		// With no close known yet, the single forecast counts as made but not accurate, which
		// gives 0/1.
		Flow.until(() -> Flow.text(suc, R.id.tv_forcast_time).equals("共预测 1 次，预测准确 0/1"));
		assertEquals(suc.getString(R.string.more_forcast_create_success), Flow.text(suc, R.id.more_forcast_tip));
		// leaving the app here and coming back (the frame stops and resumes its page) shares nothing again
		Flow.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		frame.getLocalActivityManager().dispatchStop();
		frame.getLocalActivityManager().dispatchResume();
		Flow.until(() -> Flow.text(suc, R.id.more_forcast_tip).equals(suc.getString(R.string.more_forcast_create_re_success)));
		assertEquals(1, server.store.posts.size());

		// this week's forecast made: the entry opens the results, scored once Friday's close is known
		server.store.forecasts.closes.put(Forecasts.friday(), 3220.0);
		// With this week's forecast already made, the same More entry now opens the results page
		// instead of the form.
		Flow.ends(() -> fromMore(R.id.btn_more_forecast));
		Activity end = Flow.page(frame);
		assertTrue(end instanceof ForcastEndActivity);
		Flow.until(() -> Flow.text(end, R.id.tv_forcast_time).equals("共预测 1 次，预测准确 1/1"));
		assertEquals("准确率 100%，积分 10", Flow.text(end, R.id.tv_forcast_fraction));
		end.findViewById(R.id.more_exit_true).performClick();
		assertTrue(Flow.page(frame) instanceof MoreActivity);
	}

	@Test
	public void forecastMadeThoughTheUserAndLastPointFailedToLoad() {
		// the network is down while the More tab and the forecast page load, and back for the submit
		System.setProperty("econ.server", "http://127.0.0.1:1");
		Activity more = Flow.tab(frame, 4);
		Flow.until(() -> more.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
		Flow.ends(() -> more.findViewById(R.id.btn_more_forecast).performClick());
		Activity page = Flow.page(frame);
		// The server address is restored after the form is open but before the submit, so only the
		// submit reaches the server.
		System.setProperty("econ.server", server.url());
		Flow.type(page, R.id.tv_forcast_new, "3200");
		Flow.type(page, R.id.et_forcast_reson, "理由");
		page.findViewById(R.id.btn_submit).performClick();
		// The form stays usable even though the user and the last point never loaded, and the
		// submit still creates and shares the forecast.
		Flow.until(() -> Flow.page(frame) instanceof ForcastSucActivity && server.store.posts.size() == 1);
	}

	@Test
	public void pointChecksSendNothingAndOneForecastAWeek() throws Exception {
		Activity page = forecastPage("0");
		Flow.type(page, R.id.et_forcast_reson, "理由");
		// "3.1.4" is not a number and gets point_tip. The negative "-5" parses but gets the
		// separate format tip.
		Flow.type(page, R.id.tv_forcast_new, "3.1.4");
		page.findViewById(R.id.btn_submit).performClick();
		assertEquals(page.getString(R.string.more_forcast_point_tip), Flow.text(page, R.id.tv_forcast_point_tip));
		Flow.type(page, R.id.tv_forcast_new, "-5");
		page.findViewById(R.id.btn_submit).performClick();
		assertEquals(page.getString(R.string.more_forcast_point_format_tip),
				Flow.text(page, R.id.tv_forcast_point_tip));
		Flow.type(page, R.id.tv_forcast_new, "3000");
		// Builds a reason of 141 copies of one character, which the content tip rejects.
		Flow.type(page, R.id.et_forcast_reson, new String(new char[141]).replace('\0', '涨'));
		page.findViewById(R.id.btn_submit).performClick();
		assertEquals(page.getString(R.string.more_forcast_content_tip), Flow.text(page, R.id.tv_forcast_content_tip));
		Flow.idle();
		// The server still counts no forecasts, which shows that none of the three rejected
		// submits was sent.
		assertEquals(0, Flow.call((dc, e, t) -> dc.getForcast(e, HttpManager.HttpMethod.POST, t))
				.getJSONObject("result").getInt("numAll"));

		// a forecast made, back on the form: the same point is caught, another one is refused this week
		Flow.type(page, R.id.et_forcast_reson, "理由");
		page.findViewById(R.id.btn_submit).performClick();
		Flow.until(() -> Flow.page(frame) instanceof ForcastSucActivity);
		// Going back shows the form again, now with the forecast just made as the last point.
		FrameActivity.back();
		Activity again = Flow.page(frame);
		Flow.until(() -> Flow.text(again, R.id.tv_forcast_point).equals("3000"));
		// "3000.0" is caught as the same point as 3000, so the check compares numbers and not
		// text.
		Flow.type(again, R.id.tv_forcast_new, "3000.0");
		again.findViewById(R.id.btn_submit).performClick();
		assertEquals(again.getString(R.string.more_forcast_point_same_tip),
				Flow.text(again, R.id.tv_forcast_point_tip));
		Flow.type(again, R.id.tv_forcast_new, "3100");
		again.findViewById(R.id.btn_submit).performClick();
		// A second, different point in the same week is refused by the server, and the page stays
		// on the form.
		Flow.until(() -> again.getString(R.string.more_forcast_create_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Flow.page(frame) == again);
	}

	@Test
	public void pkVoteMovesTheCounts() {
		Activity pk = fromMore(R.id.btn_more_pk);
		assertTrue(pk instanceof PkActivity);
		Flow.until(() -> Flow.text(pk, R.id.tv_pk_title).length() > 0);
		assertEquals("看多", Flow.text(pk, R.id.btn_pk_duo));
		assertEquals("看空", Flow.text(pk, R.id.btn_pk_kong));
		// Both counts start at 0 in a fresh store.
		assertEquals(pk.getString(R.string.more_pk_num, 0), Flow.text(pk, R.id.tv_pk_duo_num));

		Flow.type(pk, R.id.et_duo_content, "政策面利好");
		Flow.ends(() -> pk.findViewById(R.id.btn_pk_duo).performClick());
		Flow.until(() -> Flow.text(pk, R.id.tv_pk_duo_num).equals(pk.getString(R.string.more_pk_num, 1)));
		assertEquals(pk.getString(R.string.more_pk_num, 0), Flow.text(pk, R.id.tv_pk_kong_num));
		// With one bull vote and none on the other side, the bars show 100 and 0.
		assertEquals(100, ((ProgressBar) pk.findViewById(R.id.pb_duo_bar)).getProgress());
		assertEquals(0, ((ProgressBar) pk.findViewById(R.id.pb_kong_bar)).getProgress());
		// A successful vote clears the comment field it used.
		assertEquals("", Flow.text(pk, R.id.et_duo_content));
	}

	@Test
	public void secondPkVoteRefused() throws Exception {
		Activity pk = fromMore(R.id.btn_more_pk);
		Flow.until(() -> Flow.text(pk, R.id.tv_pk_title).length() > 0);
		// no comment: nothing is sent
		pk.findViewById(R.id.btn_pk_kong).performClick();
		// A vote without a comment is stopped locally with an error toast.
		assertEquals(pk.getString(R.string.more_pk_error_tip), customToast());

		// the same user votes elsewhere meanwhile; the page still offers the vote and the stand-in refuses it
		assertEquals("200", Flow.call((dc, e, t) -> dc.createPk(e, HttpManager.HttpMethod.POST, t, 1, "另一台手机"))
				.getString("code"));
		Flow.type(pk, R.id.et_kong_content, "估值太高");
		pk.findViewById(R.id.btn_pk_kong).performClick();
		Flow.until(() -> pk.getString(R.string.more_pk_create_refuse).equals(customToast()));
		// The head's right button reloads the page, so the counts then include the vote made
		// outside the page.
		frame.findViewById(R.id.btn_head_right).performClick();
		Flow.until(() -> Flow.text(pk, R.id.tv_pk_duo_num).equals(pk.getString(R.string.more_pk_num, 1)));
		assertEquals(pk.getString(R.string.more_pk_num, 0), Flow.text(pk, R.id.tv_pk_kong_num));
	}
}
