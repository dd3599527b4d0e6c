package x1.Studio.Core.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP calls to the cloud. Every failure gives "" (null from getbitmap).
 * When the system property x.jsw.cam.server holds a base address (e.g. http://127.0.0.1:40123),
 * every request goes to that base plus the URL's path and query instead of the URL's own host.
 */
public class HttpUtils {
	static final String SERVER_PROPERTY = "x.jsw.cam.server";
	static final int TIMEOUT = 10000;

	/**
	 * The address a request really goes to: url itself, or with the setting present, its path and
	 * query on the set base.
	 */
	static String toServerUrl(String url) {
		// Read on every call, so setting or clearing the property changes the next request without
		// any restart.
		String base = System.getProperty(SERVER_PROPERTY);
		if (base == null || base.length() == 0) {
			return url;
		}
		// Dropped so that base plus "/path" gives one slash.
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		int hostStart = url.indexOf("://");
		hostStart = hostStart == -1 ? 0 : hostStart + 3;
		int pathStart = url.indexOf('/', hostStart);
		int queryStart = url.indexOf('?', hostStart);
		// A "?" before the first "/" starts the part to keep, since that "/" then lies inside the
		// query.
		if (pathStart == -1 || (queryStart != -1 && queryStart < pathStart)) {
			pathStart = queryStart;
		}
		if (pathStart == -1) {
			return base + "/";
		}
		String rest = url.substring(pathStart);
		return base + (rest.startsWith("/") ? rest : "/" + rest);
	}

	static HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
		// Both waits are 10 s, so a server that never answers turns into a failure after that time
		// rather than a hang.
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);
		return conn;
	}

	/** POSTs params (already "k=v&k=v") as a form body in the encoding enc. */
	public static String submitPostData(String url, String params, String enc) {
		return request(url, "POST", params, enc);
	}

	/** GETs url + params (callers pass params with their own "?" or path part). */
	public static String submitGetData(String url, String params, String enc) {
		// params are appended as given; values in them must already be escaped, as encode() does.
		return request(url + params, "GET", null, enc);
	}

	public static String submitGetData(String url) {
		return request(url, "GET", null, "utf-8");
	}

	/** DELETEs url + params (params carry their own "?"). */
	public static String submitDelData(String url, String params) {
		return request(url + params, "DELETE", null, "utf-8");
	}

	/** value as a form or query value in UTF-8 ("&", "=", "+" and the like escaped); null as "null", as concatenation gives it. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Bitmap getbitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, "GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// decodeStream gives null for data it cannot decode, so null also covers a 200 answer
			// that is not an image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Sends the request (with body as a form, when given) and reads the answer; "" on any failure. */
	private static String request(String url, String method, String body, String enc) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, method);
			if (body != null) {
				// The body is turned into bytes first so Content-Length counts bytes, not
				// characters: "é" is 2 bytes in UTF-8.
				byte[] data = body.getBytes(enc);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", String.valueOf(data.length));
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			return readResponse(conn, enc);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every path, the early returns included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The body of a 200 answer decoded with enc; "" for any other status. */
	static String readResponse(HttpURLConnection conn, String enc) throws Exception {
		// Error statuses look the same as a network failure to callers: both give "".
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "";
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			bytes.write(buf, 0, len);
		}
		in.close();
		// Decoded with the caller's enc; any charset the server names in its headers is not used.
		return new String(bytes.toByteArray(), enc);
	}
}
