package weiboserver;

/** The calls of one part of the app; filled by its issue. */
class Forecasts {

	static void register(final EconServer server) {
	}

	/** Whether the account has made this week's forecast (login answers it as is_creat). */
	static int isCreat(Store store, Store.Account a) {
		return 0;
	}
}
