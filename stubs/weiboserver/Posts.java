package weiboserver;

/** Posts: send (with a picture), comment and reply. */
class Posts {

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
			Store.Comment c = new Store.Comment();
			c.id = store.comments.size() + 1;
			c.postId = p.id;
			c.uid = a.uid;
			c.text = r.text("content");
			c.replyId = r.number("comment_id");
			store.comments.add(c);
			return Store.ok(new org.json.JSONObject().put("comment_id", c.id));
		});
	}
}
