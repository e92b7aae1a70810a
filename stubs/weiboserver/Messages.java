// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mentions, comments to and by the caller, private messages (one conversation a pair of accounts)
 * and the following / follower lists.
 */
class Messages {

	/** One private message. */
	static class Note {
		int id, from;
		String title, text;
		long time = System.currentTimeMillis() / 1000;
	}

	/** A conversation between two accounts. */
	static class Talk {
		int id, a, b;
		final List<Note> notes = new ArrayList<Note>();

		int other(int uid) {
			return uid == a ? b : a;
		}
	}

	private final Store store;
	private final List<Talk> talks = new ArrayList<Talk>();
	private int notes;

	private Messages(Store store) {
		this.store = store;
	}

	static void register(final EconServer server) {
		final Store store = server.store;
		final Messages m = new Messages(store);
		server.on("atme_list", r -> {
			Store.Account me = r.user();
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (Store.Post p : store.posts) {
				if (!p.deleted && mentions(p.text, me.nikename)) {
					found.add(0, p);
				}
			}
			JSONArray result = new JSONArray();
			for (Store.Post p : Store.page(found, r.number("limit"), r.number("page"))) {
				result.put(store.postJson(p, me));
			}
			return Store.ok(result);
		});
		server.on("comments_to_me", r -> m.comments(r, false));
		server.on("comments_by_me", r -> m.comments(r, true));
		server.on("message_list", r -> {
			Store.Account me = r.user();
			List<Talk> mine = new ArrayList<Talk>();
			for (Talk t : m.talks) {
				if (t.a == me.uid || t.b == me.uid) {
					mine.add(t);
				}
			}
			// the latest conversation first
			Collections.sort(mine, (x, y) -> y.notes.get(y.notes.size() - 1).id - x.notes.get(x.notes.size() - 1).id);
			JSONArray result = new JSONArray();
			for (Talk t : mine) {
				Store.Account other = store.accounts.get(t.other(me.uid));
				Note last = t.notes.get(t.notes.size() - 1);
				result.put(new JSONObject().put("message_id", t.id).put("message_num", t.notes.size())
						.put("uid", other.uid).put("uname", other.nikename).put("middle_pic", other.pic)
						.put("title", last.title).put("content", last.text).put("ctime", String.valueOf(last.time)));
			}
			return Store.ok(result);
		});
		server.on("message_talk", r -> {
			Talk t = m.talk(r.user(), r.number("message_id"));
			JSONArray result = new JSONArray();
			for (Note n : t.notes) {
				Store.Account from = store.accounts.get(n.from);
				result.put(new JSONObject().put("uid", from.uid).put("uname", from.nikename).put("uface", from.pic)
						.put("title", n.title).put("content", n.text).put("ctime", String.valueOf(n.time)));
			}
			return Store.ok(result);
		});
		server.on("message_create", r -> {
			Store.Account me = r.user();
			Store.Account to = store.accounts.get(r.number("to_uid"));
			if (to == null) {
				throw new Request.Refused("404");
			}
			if (to == me) {
				throw new Request.Refused("400");
			}
			Talk talk = null;
			for (Talk t : m.talks) {
				if ((t.a == me.uid || t.b == me.uid) && t.other(me.uid) == to.uid) {
					talk = t;
				}
			}
			if (talk == null) {
				talk = new Talk();
				talk.id = m.talks.size() + 1;
				talk.a = me.uid;
				talk.b = to.uid;
				m.talks.add(talk);
			}
			return m.add(talk, me, r);
		});
		server.on("message_reply", r -> {
			Store.Account me = r.user();
			Talk t = m.talk(me, r.number("message_id"));
			if (t.other(me.uid) != r.number("to_uid")) {
				throw new Request.Refused("400");
			}
			return m.add(t, me, r);
		});
		server.on("following_list", r -> {
			Store.Account viewer = r.user();
			Store.Account of = m.account(r.number("user_id"));
			List<Store.Account> found = new ArrayList<Store.Account>();
			for (Store.Account a : store.accounts.values()) {
				if (of.following.contains(a.uid)) {
					found.add(a);
				}
			}
			return m.users(found, viewer, r);
		});
		server.on("follower_list", r -> {
			Store.Account viewer = r.user();
			Store.Account of = m.account(r.number("user_id"));
			List<Store.Account> found = new ArrayList<Store.Account>();
			for (Store.Account a : store.accounts.values()) {
				if (a.following.contains(of.uid)) {
					found.add(a);
				}
			}
			return m.users(found, viewer, r);
		});
	}

	/** Whether text names @name, not just a longer name that starts with it. */
	static boolean mentions(String text, String name) {
		return text != null && Pattern.compile("@" + Pattern.quote(name) + "(?![\\p{L}\\p{N}_-])").matcher(text).find();
	}

	/**
	 * Comments on the caller's posts or replies to the caller's comments, by others (byMe false), or the
	 * caller's own comments (byMe true); newest first, keyed by comment id next to the caller's uid, uname
	 * and middle_pic.
	 */
	private JSONObject comments(Request r, boolean byMe) throws Exception {
		Store.Account me = r.user();
		List<Store.Comment> found = new ArrayList<Store.Comment>();
		for (Store.Comment c : store.comments) {
			Store.Post p = livePost(c.postId);
			if (p == null) {
				continue;
			}
			if (byMe ? c.uid == me.uid : c.uid != me.uid && (p.uid == me.uid || repliedUid(c, p) == me.uid)) {
				found.add(0, c);
			}
		}
		JSONObject result = new JSONObject().put("uid", me.uid).put("uname", me.nikename).put("middle_pic", me.pic);
		for (Store.Comment c : Store.page(found, r.number("limit"), r.number("page"))) {
			Store.Post p = livePost(c.postId);
			Store.Comment replied = comment(c.replyId);
			Store.Account by = store.accounts.get(c.uid);
			Store.Account to = store.accounts.get(repliedUid(c, p));
			result.put(String.valueOf(c.id), new JSONObject().put("uid", p.uid).put("weibo_id", p.id)
					.put("comment_uid", by.uid).put("comment_uname", by.nikename).put("comment_uface", by.pic)
					.put("reply_uid", to.uid).put("reply_uname", to.nikename).put("middle_pic", to.pic)
					.put("content", c.text).put("reply_content", replied != null ? replied.text : p.text)
					.put("ctime", Store.time(c.created)));
		}
		return Store.ok(result);
	}

	/** The author of what the comment answers: the replied comment, else the post. */
	private int repliedUid(Store.Comment c, Store.Post p) {
		Store.Comment replied = comment(c.replyId);
		return replied != null ? replied.uid : p.uid;
	}

	private Store.Comment comment(int id) {
		for (Store.Comment c : store.comments) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	private Store.Post livePost(int id) {
		for (Store.Post p : store.posts) {
			if (p.id == id && !p.deleted) {
				return p;
			}
		}
		return null;
	}

	private Store.Account account(int uid) throws Request.Refused {
		Store.Account a = store.accounts.get(uid);
		if (a == null) {
			throw new Request.Refused("404");
		}
		return a;
	}

	/** The caller's conversation with that id. */
	private Talk talk(Store.Account me, int id) throws Request.Refused {
		for (Talk t : talks) {
			if (t.id == id && (t.a == me.uid || t.b == me.uid)) {
				return t;
			}
		}
		throw new Request.Refused("404");
	}

	private JSONObject add(Talk t, Store.Account me, Request r) throws Exception {
		if (r.text("content").isEmpty()) {
			throw new Request.Refused("400");
		}
		Note n = new Note();
		n.id = ++notes;
		n.from = me.uid;
		n.title = r.text("title");
		n.text = r.text("content");
		t.notes.add(n);
		return Store.ok(new JSONObject().put("id", n.id));
	}

	private JSONObject users(List<Store.Account> found, Store.Account viewer, Request r) throws Exception {
		JSONArray result = new JSONArray();
		for (Store.Account a : Store.page(found, r.number("limit"), r.number("page"))) {
			result.put(store.userJson(a, viewer));
		}
		return Store.ok(result);
	}
}
