// Stand-in for the WeChat service's account side: an in-process registry of the one-time sign-in codes
// that the WeChat app stand-in (IWXAPI.sendReq) hands out for the account in system property
// x.jsw.cam.wechat ("openid|nickname"), and that the replacement server's /sns/oauth2/access_token redeems.
package com.tencent.mm.sdk.openapi;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class WXAccounts {

	private static final Map<String, String[]> codes = new HashMap<String, String[]>();
	private static final SecureRandom random = new SecureRandom();

	/** The signed-in WeChat account {openid, nickname}, or null when none is set. */
	static String[] account() {
		String value = System.getProperty("x.jsw.cam.wechat");
		if (value == null || value.length() == 0) {
			return null;
		}
		int bar = value.indexOf('|');
		if (bar < 0) {
			return new String[] { value, value };
		}
		return new String[] { value.substring(0, bar), value.substring(bar + 1) };
	}

	/** Makes a one-time code for the current account; null when no account is signed in. */
	public static synchronized String issueCode() {
		String[] account = account();
		if (account == null) {
			return null;
		}
		String code = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		codes.put(code, account);
		return code;
	}

	/** {openid, nickname} for a valid unused code (which is then used up), else null. */
	public static synchronized String[] redeem(String code) {
		if (code == null) {
			return null;
		}
		return codes.remove(code);
	}
}
