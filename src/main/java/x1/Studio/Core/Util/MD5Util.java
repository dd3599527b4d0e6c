package x1.Studio.Core.Util;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * MD5 of the string's UTF-8 bytes as 32 lower-case hex digits; "" if MD5 is unavailable.
	 */
	public static String string2MD5(String inStr) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5Bytes = md5.digest(inStr.getBytes("UTF-8"));
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < md5Bytes.length; i++) {
				// The mask turns the signed byte into 0..255.
				int val = md5Bytes[i] & 0xff;
				// A value below 16 gives one hex digit, so the 0 keeps every byte at two
				// characters and the result at 32.
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
			return hexValue.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
