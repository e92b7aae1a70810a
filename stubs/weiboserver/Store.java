// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in's in-memory data: accounts, tokens, follows, posts, comments, favourites and files. */
public class Store {

	public static class Account {
		public int uid;
		public String email, nikename, pw, summary = "", cert = "";
		public int sex = 1, province, city;
		/** "user", or "expert" / "org" for the recommended lists, or "stock" (Search.STOCKS) */
		public String kind = "user";
		/** a stock's code (kind "stock"); a stock has no email and does not log in */
		public String code = "";
		public String pic = "";
		public final Set<Integer> following = new HashSet<Integer>();
		public final Set<Integer> favorites = new HashSet<Integer>();
	}

	public static class Post {
		public int id, uid, transpondId, from = 2;
		public String text, pic = "";
		public Date created = new Date();
		public boolean deleted;
	}

	public static class Comment {
		public int id, postId, uid, replyId;
		public String text;
		public Date created = new Date();
	}

	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	final String base;
	public final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	final Map<String, Account> tokens = new HashMap<String, Account>();
	public final List<Post> posts = new ArrayList<Post>();
	public final List<Comment> comments = new ArrayList<Comment>();
	/** path -> bytes, for /pic/ and /apk/ */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** forecasts, closing points and the PK (Forecasts) */
	public final Forecasts.Data forecasts = new Forecasts.Data();

	Store(String base) {
		this.base = base;
	}

	/** {"code": code, "result": result}; the app reads code as a string. */
	static JSONObject reply(String code, Object result) throws JSONException {
		JSONObject json = new JSONObject().put("code", code);
		return result == null ? json : json.put("result", result);
	}

	static JSONObject ok(Object result) throws JSONException {
		return reply("200", result);
	}

	static String time(Date date) {
		return new SimpleDateFormat(TIME).format(date);
	}

	/** Keeps an uploaded file and gives its URL. */
	String keep(String folder, String name, byte[] bytes) {
		String path = "/" + folder + "/" + name;
		files.put(path, bytes);
		return base + path;
	}

	/** The newest app version the server offers (0: none yet) and its apk's URL (version_update). */
	public int version;
	String apk;

	/** Offers a newer app version; its apk is served under /apk/. */
	public synchronized void release(int version, byte[] apk) {
		this.version = version;
		this.apk = keep("apk", "econimics_" + version + ".apk", apk);
	}

	/** The front picture's URL, which friends_weibo sends as android_pic (null: none yet). */
	String front;

	/** Holds a front picture for Home; it is served under /pic/. */
	public synchronized void front(byte[] jpeg) {
		this.front = keep("pic", "front_" + files.size() + ".jpg", jpeg);
	}

	/** The lowest uid no account holds (the stocks' uids lie above the users'). */
	int newUid() {
		int uid = 1;
		while (accounts.containsKey(uid)) {
			uid++;
		}
		return uid;
	}

	/** One page (1-based; below 1 means the first) of limit rows. */
	static <T> List<T> page(List<T> all, int limit, int page) {
		int from = Math.max(page, 1) * limit - limit;
		return all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size()));
	}

	Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email != null && a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	Account byName(String nikename) {
		for (Account a : accounts.values()) {
			if (a.nikename.equals(nikename)) {
				return a;
			}
		}
		return null;
	}

	Post post(int id) throws Request.Refused {
		for (Post p : posts) {
			if (p.id == id && !p.deleted) {
				return p;
			}
		}
		throw new Request.Refused("404");
	}

	int followers(Account a) {
		int n = 0;
		for (Account other : accounts.values()) {
			n += other.following.contains(a.uid) ? 1 : 0;
		}
		return n;
	}

	int postCount(Account a) {
		int n = 0;
		for (Post p : posts) {
			n += p.uid == a.uid && !p.deleted ? 1 : 0;
		}
		return n;
	}

	/** A user as the lists and profiles read one; is_following is seen from viewer. */
	JSONObject userJson(Account a, Account viewer) throws JSONException {
		return new JSONObject().put("uid", a.uid).put("uname", a.nikename).put("email", a.email)
				.put("middle_pic", a.pic).put("sex", a.sex).put("province", a.province).put("city", a.city)
				.put("summary", a.summary).put("weibo_num", postCount(a)).put("follower", followers(a))
				.put("following", a.following.size())
				.put("is_following", viewer != null && viewer.following.contains(a.uid) ? 1 : 0);
	}

	/** A post as the timelines read one, with its original under tr_weibo when it is a forward. */
	JSONObject postJson(Post p, Account viewer) throws JSONException {
		Account author = accounts.get(p.uid);
		int comments = 0, forwards = 0;
		for (Comment c : this.comments) {
			comments += c.postId == p.id ? 1 : 0;
		}
		for (Post other : posts) {
			forwards += other.transpondId == p.id && !other.deleted ? 1 : 0;
		}
		JSONObject json = new JSONObject().put("weibo_id", p.id).put("text", p.text)
				.put("created_at", time(p.created)).put("weibo_from", p.from).put("thumburl", p.pic)
				.put("thumbmiddleurl", p.pic).put("comment", comments).put("transpond", forwards)
				.put("transpond_id", p.transpondId)
				.put("is_favorite", viewer != null && viewer.favorites.contains(p.id) ? 1 : 0)
				.put("user", new JSONObject().put("uid", author.uid).put("uname", author.nikename)
						.put("middle_pic", author.pic));
		if (p.transpondId > 0) {
			for (Post original : posts) {
				if (original.id == p.transpondId) {
					Account by = accounts.get(original.uid);
					json.put("tr_weibo", new JSONObject().put("text", original.deleted ? "" : original.text)
							.put("created_at", time(original.created)).put("uname", by.nikename).put("uid", by.uid));
				}
			}
		}
		return json;
	}
}
