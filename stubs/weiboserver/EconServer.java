// STAND-IN, not part of the app: the in-memory replacement for the econ-weibo server (see EconServer and the README).
package weiboserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * STAND-IN for the econ-weibo server that IDataCenter's @Url addresses name, which can't be had here.
 * A small in-memory HTTP server on a free loopback port: /api/android/NAME.php answers the call NAME from
 * the Store, /pic/N.jpg serves uploaded pictures, /apk/NAME serves the update apk. start() points the app at
 * it through the econ.server system property. Built with the test sources; not part of the app.
 */
public class EconServer {

	/** One server call: answers {"code": ..., "result": ...} from the request and the store. */
	public interface Call {
		JSONObject answer(Request request) throws Exception;
	}

	public final Store store;
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private final HttpServer http;

	private EconServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		store = new Store(url());
		Accounts.register(this);
		Posts.register(this);
		Messages.register(this);
		Search.register(this);
		More.register(this);
		Forecasts.register(this);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server and points HttpManager at it. */
	public static EconServer start() throws IOException {
		EconServer server = new EconServer();
		System.setProperty("econ.server", server.url());
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	void on(String name, Call call) {
		calls.put(name, call);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			if (path.startsWith("/pic/") || path.startsWith("/apk/")) {
				out = store.files.get(path);
				type = path.startsWith("/pic/") ? "image/jpeg" : "application/vnd.android.package-archive";
				if (out == null) {
					status = 404;
					out = new byte[0];
				}
			} else {
				String name = path.replaceFirst("^/api/android/", "").replaceFirst("\\.php$", "");
				Call call = calls.get(name);
				if (call == null) {
					status = 404;
					out = new byte[0];
				} else {
					Request request = new Request(store, readAll(ex.getRequestBody()),
							ex.getRequestHeaders().getFirst("Content-Type"));
					JSONObject answer;
					synchronized (store) {
						try {
							answer = call.answer(request);
						} catch (Request.Refused refused) {
							answer = Store.reply(refused.code, null);
						}
					}
					out = answer.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
