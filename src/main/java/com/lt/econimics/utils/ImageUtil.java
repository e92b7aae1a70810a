/*
 * Image helpers. getUrlBitMap downloads and decodes a picture over HTTP and returns null on any
 * failure. getUrlScaleImage passes that result through scaleImage, which keeps the aspect ratio
 * and sizes the longer side to a target. getCompressBit reads a local file at a reduced sample
 * rate so that large photos decode small. Each method passes a null bitmap through as null.
 */
package com.lt.econimics.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lt.econimics.datacenter.HttpManager;

/**
 * Downloads, scales and compresses pictures.
 */
public class ImageUtil {

	/*b 服务器图片所在主机，设置了econ.server时换成它*/
	private static final String SERVER_HOST = "www.econ-weibo.example";
	/*b 压缩后图片的最大边长*/
	private static final int COMPRESS_MAX_SIDE = 800;

	/**
	 * 下载网络图片，url为空或失败返回null
	 */
	public static Bitmap getUrlBitMap(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			// Only URLs on SERVER_HOST are rewritten through HttpManager.toServer; any other host
			// is fetched exactly as given.
			if (SERVER_HOST.equals(u.getHost())) {
				u = new URL(HttpManager.toServer(url));
			}
			conn = (HttpURLConnection) u.openConnection();
			// The connect timeout and the read timeout are each 20 seconds, so a stalled server
			// holds this call for at most about that long per phase.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so an HTTP 200 reply can still
			// give null.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Disconnecting in finally releases the connection on the success path, the non-200
			// path and the exception path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载网络图片并按最长边size缩放
	 */
	public static Bitmap getUrlScaleImage(String url, int size) {
		return scaleImage(getUrlBitMap(url), size);
	}

	/**
	 * 等比缩放，最长边为size
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The longer side becomes size and the other side scales by integer division. For example,
		// 1600x900 with size 400 gives 400 by 900*400/1600 = 225. Math.max keeps the short side at
		// least 1 pixel, so 4000x10 with size 100 gives 100x1 rather than a zero height.
		if (w >= h) {
			return scaleImage(bitmap, size, Math.max(1, h * size / w));
		}
		return scaleImage(bitmap, Math.max(1, w * size / h), size);
	}

	/**
	 * 缩放到宽w高h
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		// The true flag turns on bilinear filtering, which gives smoother results when scaling
		// down.
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 读取本地图片，按采样率压缩到最长边不超过COMPRESS_MAX_SIDE，失败返回null
	 */
	public static Bitmap getCompressBit(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decoding reads just the dimensions into outWidth and outHeight, without
		// allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// When the file is missing or not an image, the dimensions do not come back positive, so
		// the method stops before the real decode.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles until the longest side divided by it is at most COMPRESS_MAX_SIDE.
		// For example, 3000x2000 gives 3000, then 1500, then 750, so the sample is 4. Powers of
		// two are used because the decoder works in those steps.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > COMPRESS_MAX_SIDE) {
			sample *= 2;
		}
		// A fresh Options object clears inJustDecodeBounds, so this second decode returns real
		// pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
