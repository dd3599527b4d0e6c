package x1.Studio.Core.Util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.Locale;
import java.util.Random;

public class JswUtil {
	/** Set when the phone is on a camera's own access point. */
	public static boolean isAp = false;
	/** Set once the cloud sign-in has succeeded. */
	public static boolean isLogin = false;
	public static String appid = "YOUR_APP_ID";
	/** Id of the camera bound last, until the Wi-Fi wizard finds it on the LAN. */
	public static String bindedDevice = null;

	/** Largest side of the copy comp makes, small enough for an Intent extra. */
	private static final int COMP_SIZE = 100;

	/** Seconds since the epoch. */
	public static String getTimestamp() {
		// Integer division drops the milliseconds.
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** A random state string sent with each request. */
	public static String getState() {
		// 100000 plus 0..899999 is always six digits, 100000 to 999999.
		return String.valueOf(100000 + new Random().nextInt(900000));
	}

	/** The text whose MD5 is sent as the request's sign. */
	public static String getSign(String timestamp, String a, String b, String c, String state) {
		// No separators: the order appid, a, b, c, timestamp, state is part of the sign, and
		// moving any part changes the digest.
		return appid + a + b + c + timestamp + state;
	}

	/** "zh-cn" for a Chinese locale, else "en"; callers compare the result with ==. */
	public static String isZh(Context context) {
		// Only the language is checked, so every zh region gives "zh-cn".
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale.getLanguage().equals("zh")) {
			return "zh-cn";
		}
		return "en";
	}

	public static void CheckDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// Creates missing parents too; its result is not checked.
			dir.mkdirs();
		}
	}

	/** The bitmap itself when no side exceeds COMP_SIZE, else a scaled copy that fits; null for null. */
	public static Bitmap comp(Bitmap image) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		if (w <= COMP_SIZE && h <= COMP_SIZE) {
			return image;
		}
		// Example: 400x200 gives min(0.25, 0.5) = 0.25, so 100x50.
		float scale = Math.min((float) COMP_SIZE / w, (float) COMP_SIZE / h);
		// Keeps very thin images at one pixel or more: 1000x4 scales by 0.1 to 100 x round(0.4) =
		// 0, then 1.
		int nw = Math.max(1, Math.round(w * scale));
		int nh = Math.max(1, Math.round(h * scale));
		return Bitmap.createScaledBitmap(image, nw, nh, true);
	}
}
