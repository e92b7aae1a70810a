// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search (users, posts, stocks, topics), recommended experts and organisations (Account.kind), hot comments,
 * hot forwards, the square, hot topics taken from #topic# in posts, follow and unfollow.
 * The stocks are accounts of kind "stock" (uids from STOCK_UIDS on), so they are followed and their profiles
 * opened as any account's.
 */
class Search {

	/** The stocks the stand-in knows: code and name; a post names one as $name$ or $code$. */
	static final String[][] STOCKS = { { "600519", "贵州茅台" }, { "601398", "工商银行" }, { "600036", "招商银行" },
			{ "000001", "平安银行" }, { "000858", "五粮液" }, { "601318", "中国平安" } };

	/** The first stock's uid, above any user's. */
	static final int STOCK_UIDS = 9001;

	private static final Pattern TOPIC = Pattern.compile("#([^#\\r\\n]+)#");

	static void register(final EconServer server) {
		final Store store = server.store;
		for (int i = 0; i < STOCKS.length; i++) {
			Store.Account stock = new Store.Account();
			stock.uid = STOCK_UIDS + i;
			stock.kind = "stock";
			stock.code = STOCKS[i][0];
			stock.nikename = STOCKS[i][1];
			store.accounts.put(stock.uid, stock);
		}
		server.on("search_users", r -> {
			Store.Account me = r.user();
			List<Store.Account> found = new ArrayList<Store.Account>();
			for (Store.Account a : store.accounts.values()) {
				if (!"stock".equals(a.kind) && has(a.nikename, r.text("q"))) {
					found.add(a);
				}
			}
			JSONObject result = new JSONObject();
			for (Store.Account a : Store.page(found, r.number("limit"), r.number("page"))) {
				result.put(String.valueOf(a.uid), store.userJson(a, me));
			}
			return Store.ok(result.put("seach_user_num", found.size()));
		});
		server.on("search_weibo", r -> {
			Store.Account me = r.user();
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (Store.Post p : live(store)) {
				if (has(p.text, r.text("q"))) {
					found.add(p);
				}
			}
			JSONObject result = new JSONObject();
			for (Store.Post p : Store.page(found, r.number("limit"), r.number("page"))) {
				result.put(String.valueOf(p.id), store.postJson(p, me));
			}
			return Store.ok(result.put("seach_weibo_num", found.size()));
		});
		server.on("search_stock", r -> {
			Store.Account me = r.user();
			List<Store.Account> found = new ArrayList<Store.Account>();
			for (Store.Account a : store.accounts.values()) {
				if ("stock".equals(a.kind) && (has(a.code, r.text("q")) || has(a.nikename, r.text("q")))) {
					found.add(a);
				}
			}
			JSONObject result = new JSONObject();
			for (Store.Account a : Store.page(found, r.number("limit"), r.number("page"))) {
				int posts = 0;
				for (Store.Post p : live(store)) {
					posts += has(p.text, "$" + a.nikename + "$") || has(p.text, "$" + a.code + "$") ? 1 : 0;
				}
				// a stock's row shows following under its follower label: those who follow the stock
				result.put(String.valueOf(a.uid), new JSONObject().put("uid", a.uid).put("uname", a.nikename)
						.put("domain", a.code).put("middle_pic", a.pic).put("weibo_num", posts)
						.put("following", store.followers(a))
						.put("is_following", me.following.contains(a.uid) ? 1 : 0));
			}
			return Store.ok(result.put("seach_stock_num", found.size()));
		});
		server.on("search_tag", r -> {
			// the users who wrote a #topic# that holds q, with those topics as their tags
			Store.Account me = r.user();
			Map<Store.Account, Set<String>> found = new LinkedHashMap<Store.Account, Set<String>>();
			for (Store.Post p : live(store)) {
				for (String topic : topics(p)) {
					if (has(topic, r.text("q"))) {
						Store.Account a = store.accounts.get(p.uid);
						if (!found.containsKey(a)) {
							found.put(a, new LinkedHashSet<String>());
						}
						found.get(a).add("#" + topic + "#");
					}
				}
			}
			JSONObject result = new JSONObject();
			for (Store.Account a : Store.page(new ArrayList<Store.Account>(found.keySet()), r.number("limit"),
					r.number("page"))) {
				result.put(String.valueOf(a.uid), store.userJson(a, me).put("user_tags", String.join(" ", found.get(a))));
			}
			return Store.ok(result.put("seach_tag_num", found.size()));
		});
		server.on("recommend_topic", r -> {
			r.user();
			// topic -> posts naming it; the newest posts come first, so the latest used topic is first
			final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (Store.Post p : live(store)) {
				for (String topic : new LinkedHashSet<String>(topics(p))) {
					counts.put(topic, counts.containsKey(topic) ? counts.get(topic) + 1 : 1);
				}
			}
			List<String> names = new ArrayList<String>(counts.keySet());
			// order 1 is by time (as it is); any other order, the most posts first
			if (r.number("order") != 1) {
				Collections.sort(names, (x, y) -> counts.get(y) - counts.get(x));
			}
			JSONArray result = new JSONArray();
			for (String name : Store.page(names, r.number("limit"), r.number("page"))) {
				result.put(new JSONObject().put("name", name).put("count", counts.get(name)));
			}
			return Store.ok(result);
		});
		server.on("recommend_user", r -> recommended(store, r, "expert"));
		server.on("recommend_organization", r -> recommended(store, r, "org"));
		server.on("comments_hot", r -> {
			Store.Account me = r.user();
			final Map<Store.Post, Integer> counts = new LinkedHashMap<Store.Post, Integer>();
			for (Store.Post p : live(store)) {
				for (Store.Comment c : store.comments) {
					if (c.postId == p.id) {
						counts.put(p, counts.containsKey(p) ? counts.get(p) + 1 : 1);
					}
				}
			}
			return hot(store, r, me, counts);
		});
		server.on("transpond_hot", r -> {
			Store.Account me = r.user();
			final Map<Store.Post, Integer> counts = new LinkedHashMap<Store.Post, Integer>();
			for (Store.Post p : live(store)) {
				for (Store.Post forward : live(store)) {
					if (forward.transpondId == p.id) {
						counts.put(p, counts.containsKey(p) ? counts.get(p) + 1 : 1);
					}
				}
			}
			return hot(store, r, me, counts);
		});
		server.on("all_weibo_list", r -> {
			Store.Account me = r.user();
			JSONArray result = new JSONArray();
			for (Store.Post p : Store.page(live(store), r.number("limit"), r.number("page"))) {
				result.put(store.postJson(p, me));
			}
			return Store.ok(result);
		});
		server.on("follow_user", r -> {
			Store.Account me = r.user();
			me.following.add(other(store, me, r.number("user_id")).uid);
			return Store.ok(new JSONObject().put("follow", "ok"));
		});
		server.on("unfollow_user", r -> {
			Store.Account me = r.user();
			me.following.remove(other(store, me, r.number("user_id")).uid);
			return Store.ok(new JSONObject().put("unfollow", "ok"));
		});
	}

	/** Whether text holds q, ignoring case. */
	private static boolean has(String text, String q) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
	}

	/** The posts not deleted, newest first. */
	private static List<Store.Post> live(Store store) {
		List<Store.Post> posts = new ArrayList<Store.Post>();
		for (Store.Post p : store.posts) {
			if (!p.deleted) {
				posts.add(0, p);
			}
		}
		return posts;
	}

	/** The topics a post names as #topic#. */
	static List<String> topics(Store.Post p) {
		List<String> topics = new ArrayList<String>();
		for (Matcher m = TOPIC.matcher(p.text == null ? "" : p.text); m.find();) {
			if (!m.group(1).trim().isEmpty()) {
				topics.add(m.group(1).trim());
			}
		}
		return topics;
	}

	/** The accounts of that kind other than the caller, as an array of users. */
	private static JSONObject recommended(Store store, Request r, String kind) throws Exception {
		Store.Account me = r.user();
		List<Store.Account> found = new ArrayList<Store.Account>();
		for (Store.Account a : store.accounts.values()) {
			if (kind.equals(a.kind) && a != me) {
				found.add(a);
			}
		}
		JSONArray result = new JSONArray();
		for (Store.Account a : Store.page(found, r.number("limit"), r.number("page"))) {
			result.put(store.userJson(a, me));
		}
		return Store.ok(result);
	}

	/** The counted posts, the highest count first (the newest first among equals). */
	private static JSONObject hot(Store store, Request r, Store.Account me, final Map<Store.Post, Integer> counts)
			throws Exception {
		List<Store.Post> posts = new ArrayList<Store.Post>(counts.keySet());
		Collections.sort(posts, (x, y) -> counts.get(y) - counts.get(x));
		JSONArray result = new JSONArray();
		for (Store.Post p : Store.page(posts, r.number("limit"), r.number("page"))) {
			result.put(store.postJson(p, me));
		}
		return Store.ok(result);
	}

	/** Another account to follow or unfollow: 404 when there is none, 400 for the caller. */
	private static Store.Account other(Store store, Store.Account me, int uid) throws Request.Refused {
		Store.Account a = store.accounts.get(uid);
		if (a == null) {
			throw new Request.Refused("404");
		}
		if (a == me) {
			throw new Request.Refused("400");
		}
		return a;
	}
}
