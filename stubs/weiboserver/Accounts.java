// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.util.UUID;

import org.json.JSONObject;

/** Accounts: register, check an email or a nickname, log in. */
class Accounts {

	static void register(final EconServer server) {
		final Store store = server.store;
		server.on("check_weibo", r -> {
			boolean taken = r.params.containsKey("email") ? store.byEmail(r.text("email")) != null
					: store.byName(r.text("nikename")) != null;
			return Store.ok(new JSONObject().put("exist", taken ? 1 : 0));
		});
		server.on("register_weibo", r -> {
			if (r.text("email").isEmpty() || r.text("nikename").isEmpty() || r.text("pw").isEmpty()) {
				return Store.reply("400", null);
			}
			if (store.byEmail(r.text("email")) != null || store.byName(r.text("nikename")) != null) {
				return Store.reply("409", null);
			}
			Store.Account a = new Store.Account();
			a.uid = store.newUid();
			a.email = r.text("email");
			a.nikename = r.text("nikename");
			a.pw = r.text("pw");
			store.accounts.put(a.uid, a);
			return Store.ok(new JSONObject().put("uid", a.uid));
		});
		server.on("access_token", r -> {
			Store.Account a = store.byEmail(r.text("user"));
			if (a == null || !a.pw.equalsIgnoreCase(r.text("pw"))) {
				// the app reads the result's fields before it looks at the code
				return Store.reply("401", new JSONObject().put("access_token", "").put("nikename", "")
						.put("middle_pic", ""));
			}
			String token = UUID.randomUUID().toString();
			store.tokens.put(token, a);
			return Store.ok(new JSONObject().put("access_token", token).put("uid", a.uid)
					.put("nikename", a.nikename).put("middle_pic", a.pic).put("is_creat", Forecasts.isCreat(store, a)));
		});
	}
}
