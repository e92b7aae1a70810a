package weiboserver;

/** The calls of one part of the app; filled by its issue. */
class Posts {

	static void register(final EconServer server) {
	}
}
