// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The More tab: own and other profiles, certification, a user's posts, profile editing, favourites, version update. */
class More {

	static void register(final EconServer server) {
		final Store store = server.store;
		// getLoginUserInfo sends no user_id and gets the caller; getUserInfo names the user
		server.on("user_show", r -> {
			Store.Account viewer = r.user();
			Store.Account a = r.params.containsKey("user_id") ? account(store, r.number("user_id")) : viewer;
			return Store.ok(store.userJson(a, viewer).put("is_creat", Forecasts.isCreat(store, a)));
		});
		server.on("user_certification", r -> {
			r.user();
			return Store.ok(new JSONObject().put("info", account(store, r.number("user_id")).cert));
		});
		server.on("user_weibo_list", r -> {
			Store.Account viewer = r.user();
			int uid = account(store, r.number("user_id")).uid;
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (Store.Post p : store.posts) {
				if (p.uid == uid && !p.deleted) {
					found.add(0, p);
				}
			}
			return posts(store, found, viewer, r);
		});
		// PICPOST: the new avatar comes as the file pic, when one was picked
		server.on("update_user_info", r -> {
			Store.Account a = r.user();
			if (r.text("uname").isEmpty()) {
				return Store.reply("400", null);
			}
			Store.Account named = store.byName(r.text("uname"));
			if (named != null && named != a) {
				return Store.reply("409", null);
			}
			a.nikename = r.text("uname");
			a.sex = r.number("sex");
			a.province = r.number("province");
			a.city = r.number("city");
			a.summary = r.text("summary");
			if (r.files.containsKey("pic")) {
				a.pic = store.keep("pic", "u" + a.uid + "_" + store.files.size() + ".jpg", r.files.get("pic"));
			}
			return Store.ok(store.userJson(a, a));
		});
		server.on("favorite_list", r -> {
			Store.Account a = r.user();
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (Store.Post p : store.posts) {
				if (a.favorites.contains(p.id) && !p.deleted) {
					found.add(0, p);
				}
			}
			return posts(store, found, a, r);
		});
		// an update is offered when the server holds a version newer than the one sent
		server.on("version_update", r -> {
			if (store.version <= r.number("version")) {
				return Store.ok(new JSONObject().put("isupdate", 0));
			}
			return Store.ok(new JSONObject().put("isupdate", 1).put("version", store.version)
					.put("apk_path", store.apk));
		});
	}

	private static Store.Account account(Store store, int uid) throws Request.Refused {
		Store.Account a = store.accounts.get(uid);
		if (a == null) {
			throw new Request.Refused("404");
		}
		return a;
	}

	/** One page of posts, newest first as found holds them. */
	private static JSONObject posts(Store store, List<Store.Post> found, Store.Account viewer, Request r)
			throws Exception {
		JSONArray result = new JSONArray();
		for (Store.Post p : Store.page(found, r.number("limit"), r.number("page"))) {
			result.put(store.postJson(p, viewer));
		}
		return Store.ok(result);
	}
}
