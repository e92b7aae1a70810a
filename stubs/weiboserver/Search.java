package weiboserver;

/** The calls of one part of the app; filled by its issue. */
class Search {

	static void register(final EconServer server) {
	}
}
