/*
 * Turns each IDataCenter call into one HTTP POST. The first argument receives the outcome, the
 * second picks form or multipart encoding, and every later argument becomes a field. The call
 * returns the HTTP status after the callback has run, or -1 after an I/O error. One proxy serves
 * all callers, and the econ.server system property can redirect every request.
 */
package com.lt.econimics.datacenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.graphics.Bitmap;

import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.datacenter.annotation.ProtcolParam;
import com.lt.econimics.datacenter.annotation.Url;

/**
 * Builds the IDataCenter implementation: each call reads @Url and the @ProtcolParam names and
 * sends the request synchronously on the calling thread.
 */
public class HttpManager {

	/*b 请求方式：普通表单POST，带图片的multipart POST*/
	public enum HttpMethod {
		POST, PICPOST
	}

	private static final String CHARSET = "UTF-8";
	private static final String BOUNDARY = "----econimics7d9a3c1f";
	private static final int TIMEOUT = 20000;

	private static IDataCenter dataCenter;

	/**
	 * Synchronized so that concurrent first callers on different worker threads create only one
	 * proxy.
	 */
	public static synchronized IDataCenter getDataCenter() {
		if (dataCenter == null) {
			dataCenter = (IDataCenter) Proxy.newProxyInstance(IDataCenter.class.getClassLoader(),
					new Class<?>[] { IDataCenter.class }, new RequestHandler());
		}
		return dataCenter;
	}

	/**
	 * When the system property econ.server is set, replaces the scheme and host(+port) of url
	 * with it and keeps the path.
	 */
	public static String toServer(String url) {
		String server = System.getProperty("econ.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		int path = url.indexOf('/', start < 0 ? 0 : start + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	private static class RequestHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods such as toString or equals are answered by this handler instead of
			// becoming requests.
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			// Each interface method is expected to take the listener first and the HttpMethod
			// second.
			IDataCenterEvent listener = (IDataCenterEvent) args[0];
			HttpMethod httpMethod = (HttpMethod) args[1];
			Annotation[][] annotations = method.getParameterAnnotations();
			// 参数名与值，从第三个参数开始
			String[] names = new String[args.length];
			// names is sized to args so the indexes match. Slots 0 and 1 stay null, and an
			// argument without ProtcolParam keeps a null name.
			for (int i = 2; i < args.length; i++) {
				for (Annotation a : annotations[i]) {
					if (a instanceof ProtcolParam) {
						names[i] = ((ProtcolParam) a).value();
					}
				}
			}

			HttpURLConnection conn = null;
			try {
				URL url = new URL(toServer(method.getAnnotation(Url.class).url()));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				// The verb is always POST; HttpMethod only chooses the body encoding.
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);

				byte[] body;
				if (httpMethod == HttpMethod.PICPOST) {
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					body = multipartBody(names, args);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
					body = formBody(names, args);
				}
				// The body is fully built in memory first, so its length is known and sent as a
				// fixed length.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();

				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					listener.onDataRequestSucc(readAll(conn.getInputStream()));
				} else {
					// On a non-200 status the listener gets the status line message, not the
					// response body.
					listener.onDataRequestFail(code, conn.getResponseMessage());
				}
				return code;
			} catch (IOException e) {
				// Only I/O errors become a failure callback. A runtime exception thrown by the
				// listener passes out of the call after the connection is closed.
				listener.onDataRequestFail(-1, e.getMessage());
				return -1;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/*b 表单编码，空值与图片不发送*/
	private static byte[] formBody(String[] names, Object[] args) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < args.length; i++) {
			// Example: fields a and b with values "x y" and 3 give a=x+y&b=3, because URLEncoder
			// writes a space as +.
			if (args[i] == null || args[i] instanceof Bitmap) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(names[i], CHARSET)).append('=')
					.append(URLEncoder.encode(String.valueOf(args[i]), CHARSET));
		}
		return sb.toString().getBytes(CHARSET);
	}

	/*b multipart编码，Bitmap作为JPEG文件上传，空值不发送*/
	private static byte[] multipartBody(String[] names, Object[] args) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 2; i < args.length; i++) {
			if (args[i] == null) {
				continue;
			}
			StringBuilder head = new StringBuilder();
			head.append("--").append(BOUNDARY).append("\r\n");
			// A Bitmap part is written as a JPEG at quality 80 with the filename name.jpg; other
			// values are written as UTF-8 text.
			if (args[i] instanceof Bitmap) {
				head.append("Content-Disposition: form-data; name=\"").append(names[i])
						.append("\"; filename=\"").append(names[i]).append(".jpg\"\r\n");
				head.append("Content-Type: image/jpeg\r\n\r\n");
				out.write(head.toString().getBytes(CHARSET));
				((Bitmap) args[i]).compress(Bitmap.CompressFormat.JPEG, 80, out);
			} else {
				head.append("Content-Disposition: form-data; name=\"").append(names[i]).append("\"\r\n");
				head.append("Content-Type: text/plain; charset=").append(CHARSET).append("\r\n\r\n");
				head.append(String.valueOf(args[i]));
				out.write(head.toString().getBytes(CHARSET));
			}
			out.write("\r\n".getBytes(CHARSET));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(CHARSET));
		return out.toByteArray();
	}

	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		is.close();
		// All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
		// 1024-byte reads still decodes correctly.
		return out.toString(CHARSET);
	}
}
