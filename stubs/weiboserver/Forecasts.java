// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forecasts and PK.
 * A forecast names the Shanghai index close of the Friday of its week (the first Friday, Shanghai time, on
 * or after the day it is made); one a week. The app has no call that states a result: the stand-in holds
 * each Friday's closing point as its own data (Data.closes). Once that is known a forecast is right when it
 * lies within 1% of it, and each right one scores 10 points.
 * The PK is the one current topic the stand-in holds; each user votes once, bull (1) or bear (2), with a comment.
 */
public class Forecasts {

	static final int DUO = 1, KONG = 2;

	/** What this part keeps in the store. */
	public static class Data {
		/** uid -> forecasts, oldest first */
		final Map<Integer, List<Forecast>> forecasts = new HashMap<Integer, List<Forecast>>();
		/** Friday -> the index's closing point that day */
		public final Map<LocalDate, Double> closes = new HashMap<LocalDate, Double>();
		final Pk pk = new Pk();

		List<Forecast> of(int uid) {
			List<Forecast> list = forecasts.get(uid);
			if (list == null) {
				forecasts.put(uid, list = new ArrayList<Forecast>());
			}
			return list;
		}
	}

	static class Forecast {
		LocalDate friday;
		double point;
		String message;
	}

	static class Pk {
		String title = "本周五上证指数能否收红？";
		String content = "一周行情收官在即，你看多还是看空？说出你的理由。";
		String duoTitle = "看多", kongTitle = "看空";
		/** uid -> side (DUO or KONG); the comments in comments */
		final Map<Integer, Integer> sides = new LinkedHashMap<Integer, Integer>();
		final Map<Integer, String> comments = new HashMap<Integer, String>();
	}

	/** The Friday whose close this week's forecasts name. */
	public static LocalDate friday() {
		return LocalDate.now(ZoneId.of("Asia/Shanghai")).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
	}

	static void register(final EconServer server) {
		final Store store = server.store;
		final Data data = store.forecasts;
		server.on("yuce_create", r -> {
			Store.Account a = r.user();
			double point;
			try {
				point = Double.parseDouble(r.text("new_point"));
			} catch (NumberFormatException e) {
				return Store.reply("400", null);
			}
			if (point < 0 || r.text("message").length() > 140) {
				return Store.reply("400", null);
			}
			if (isCreat(store, a) == 1) {
				return Store.reply("403", null);
			}
			Forecast f = new Forecast();
			f.friday = friday();
			f.point = point;
			f.message = r.text("message");
			data.of(a.uid).add(f);
			return Store.ok(new JSONObject().put("yuce", "ok"));
		});
		server.on("yuce_user", r -> {
			Store.Account a = r.user();
			List<Forecast> list = data.of(a.uid);
			int right = 0;
			for (Forecast f : list) {
				Double close = data.closes.get(f.friday);
				right += close != null && Math.abs(f.point - close) <= close / 100 ? 1 : 0;
			}
			// no forecast yet: the last point is 0
			String prePoint = list.isEmpty() ? "0"
					: BigDecimal.valueOf(list.get(list.size() - 1).point).stripTrailingZeros().toPlainString();
			return Store.ok(new JSONObject().put("prePoint", prePoint).put("numAll", list.size())
					.put("numRight", right).put("rating", list.isEmpty() ? 0 : right * 100 / list.size())
					.put("point", right * 10).put("is_creat", isCreat(store, a)));
		});
		server.on("pk_info", r -> {
			Store.Account a = r.user();
			Pk pk = data.pk;
			int duo = 0;
			for (int side : pk.sides.values()) {
				duo += side == DUO ? 1 : 0;
			}
			return Store.ok(new JSONObject().put("title", pk.title).put("content", pk.content)
					.put("duo_title", pk.duoTitle).put("kong_title", pk.kongTitle).put("pk_sum", pk.sides.size())
					.put("duo_num", duo).put("kong_num", pk.sides.size() - duo)
					.put("is_creat", pk.sides.containsKey(a.uid) ? 1 : 0));
		});
		server.on("pk_create", r -> {
			Store.Account a = r.user();
			int side = r.number("pk_comment");
			if ((side != DUO && side != KONG) || r.text("content").trim().isEmpty()) {
				return Store.reply("400", null);
			}
			// one vote a user
			if (data.pk.sides.containsKey(a.uid)) {
				return Store.reply("403", null);
			}
			data.pk.sides.put(a.uid, side);
			data.pk.comments.put(a.uid, r.text("content"));
			return Store.ok(null);
		});
	}

	/** Whether the account has made this week's forecast (login answers it as is_creat). */
	static int isCreat(Store store, Store.Account a) {
		for (Forecast f : store.forecasts.of(a.uid)) {
			if (f.friday.equals(friday())) {
				return 1;
			}
		}
		return 0;
	}
}
