// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts: send (with a picture), comment and reply, forward, the timelines (friends_weibo by type, with Home's
 * front picture; casual_look), one post with its comments and forwards, favourites, delete.
 */
class Posts {

	/** A stock named in a post, as the send screen's stock button writes it: $name$ */
	private static final Pattern STOCK = Pattern.compile("\\$[^$\\s]+\\$");

	static void register(final EconServer server) {
		final Store store = server.store;
		server.on("update_weibo", r -> {
			Store.Account a = r.user();
			if (r.text("content").isEmpty() && !r.files.containsKey("pic")) {
				return Store.reply("400", null);
			}
			Store.Post p = new Store.Post();
			p.id = store.posts.size() + 1;
			p.uid = a.uid;
			p.text = r.text("content");
			if (r.files.containsKey("pic")) {
				p.pic = store.keep("pic", p.id + ".jpg", r.files.get("pic"));
			}
			store.posts.add(p);
			return Store.ok(store.postJson(p, a));
		});
		server.on("comments_create", r -> {
			Store.Account a = r.user();
			Store.Post p = store.post(r.number("weibo_id"));
			if (r.text("content").isEmpty()) {
				return Store.reply("400", null);
			}
			Store.Comment c = comment(store, a, p, r.text("content"));
			c.replyId = r.number("comment_id");
			// have_transfer 1: the comment is forwarded to the commenter's own timeline as well
			if (r.number("have_transfer") == 1) {
				forward(store, a, p, r.text("content"));
			}
			return Store.ok(new JSONObject().put("comment_id", c.id));
		});
		server.on("transpond_weibo", r -> {
			Store.Account a = r.user();
			Store.Post original = store.post(r.number("transpond_id"));
			Store.Post p = forward(store, a, original, r.text("content"));
			// have_comment 1: the text is also a comment on the forwarded post
			if (r.number("have_comment") == 1) {
				comment(store, a, original, r.text("content"));
			}
			return Store.ok(store.postJson(p, a));
		});
		server.on("friends_weibo", r -> {
			Store.Account me = r.user();
			// since_id and max_id of -1 mean no bound; 0 is one (max_id 0: older than the first post)
			int type = r.number("type"), since = r.number("since_id"), max = r.number("max_id");
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (int i = store.posts.size() - 1; i >= 0; i--) {
				Store.Post p = store.posts.get(i);
				if (!p.deleted && (p.uid == me.uid || me.following.contains(p.uid)) && ofType(p, type)
						&& (since < 0 || p.id > since) && (max < 0 || p.id <= max)) {
					found.add(p);
				}
			}
			// keyed by post id, newest first; the app sorts them by created_at
			JSONObject result = new JSONObject();
			for (Store.Post p : Store.page(found, r.number("limit"), r.number("page"))) {
				result.put(String.valueOf(p.id), store.postJson(p, me));
			}
			// and Home's front picture, when the stand-in holds one (StockActivity skips it)
			if (store.front != null) {
				result.put("android_pic", store.front);
			}
			return Store.ok(result);
		});
		server.on("casual_look", r -> {
			// everyone's posts, newest first, for a visitor who has not logged in
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (int i = store.posts.size() - 1; i >= 0; i--) {
				if (!store.posts.get(i).deleted) {
					found.add(store.posts.get(i));
				}
			}
			JSONArray result = new JSONArray();
			for (Store.Post p : Store.page(found, r.number("limit"), r.number("page"))) {
				result.put(store.postJson(p, null));
			}
			return Store.ok(result);
		});
		server.on("weibo_one", r -> Store.ok(store.postJson(store.post(r.number("weibo_id")), r.user())));
		server.on("comments_one", r -> {
			r.user();
			Store.Post p = store.post(r.number("weibo_id"));
			List<Store.Comment> found = new ArrayList<Store.Comment>();
			for (Store.Comment c : store.comments) {
				if (c.postId == p.id) {
					found.add(0, c);
				}
			}
			// "weibo" carries the post's comment count; the other keys are comments, newest first
			JSONObject result = new JSONObject().put("weibo", new JSONObject().put("comment", found.size()));
			for (Store.Comment c : Store.page(found, r.number("limit"), r.number("page"))) {
				Store.Account by = store.accounts.get(c.uid);
				result.put(String.valueOf(c.id), new JSONObject().put("comment_id", c.id).put("content", c.text)
						.put("ctime", String.valueOf(c.created.getTime() / 1000))
						.put("user", new JSONObject().put("uid", by.uid).put("uname", by.nikename)
								.put("middle_pic", by.pic)));
			}
			return Store.ok(result);
		});
		server.on("transpond_list", r -> {
			Store.Account me = r.user();
			Store.Post p = store.post(r.number("weibo_id"));
			List<Store.Post> found = new ArrayList<Store.Post>();
			for (Store.Post f : store.posts) {
				if (f.transpondId == p.id && !f.deleted) {
					found.add(0, f);
				}
			}
			// "transpond_num" is the post's forward count; the other keys are forwards, newest first
			JSONObject result = new JSONObject().put("transpond_num", found.size());
			for (Store.Post f : Store.page(found, r.number("limit"), r.number("page"))) {
				result.put(String.valueOf(f.id), store.postJson(f, me));
			}
			return Store.ok(result);
		});
		server.on("favorite_create", r -> {
			Store.Account me = r.user();
			me.favorites.add(store.post(r.number("weibo_id")).id);
			return Store.ok(new JSONObject().put("favorite", "ok"));
		});
		server.on("favorite_del", r -> {
			Store.Account me = r.user();
			me.favorites.remove(r.number("weibo_id"));
			return Store.ok(new JSONObject().put("success", "ok"));
		});
		server.on("weibo_del", r -> {
			Store.Account me = r.user();
			Store.Post p = store.post(r.number("weibo_id"));
			if (p.uid != me.uid) {
				throw new Request.Refused("403");
			}
			p.deleted = true;
			return Store.ok(new JSONObject().put("success", "ok"));
		});
	}

	/** Whether the post is of the list type that WeiboType names (0 all, 1 picture, 2 original, 3 video, 4 music, 5 stock). */
	private static boolean ofType(Store.Post p, int type) {
		switch (type) {
		case 1:
			return !p.pic.isEmpty();
		case 2:
			return p.transpondId == 0;
		case 3:
		case 4:
			// the store keeps no video or music
			return false;
		case 5:
			return STOCK.matcher(p.text).find();
		default:
			return true;
		}
	}

	private static Store.Comment comment(Store store, Store.Account a, Store.Post p, String text) {
		Store.Comment c = new Store.Comment();
		c.id = store.comments.size() + 1;
		c.postId = p.id;
		c.uid = a.uid;
		c.text = text;
		store.comments.add(c);
		return c;
	}

	private static Store.Post forward(Store store, Store.Account a, Store.Post original, String text) {
		Store.Post p = new Store.Post();
		p.id = store.posts.size() + 1;
		p.uid = a.uid;
		p.text = text;
		p.transpondId = original.id;
		store.posts.add(p);
		return p;
	}
}
