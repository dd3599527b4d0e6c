// Stand-in for the QQ sign-in SDK's Tencent: login signs in the QQ account set in system property
// x.jsw.cam.qq ("openid|nickname") and answers the listener on the main thread, as the SDK does when its
// own sign-in screen returns; with no account set the sign-in is cancelled.
package com.tencent.tauth;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	/** Lifetime of a session, in seconds (the login answer's "expires_in"). */
	private static final String EXPIRES_IN = "7776000";

	private QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** The signed-in QQ account {openid, nickname}, or null when none is set. */
	public static String[] account() {
		String value = System.getProperty("x.jsw.cam.qq");
		if (value == null || value.length() == 0) {
			return null;
		}
		int bar = value.indexOf('|');
		if (bar < 0) {
			return new String[] { value, value };
		}
		return new String[] { value.substring(0, bar), value.substring(bar + 1) };
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String[] account = account();
				if (account == null) {
					listener.onCancel();
					return;
				}
				String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("openid", account[0]);
					response.put("access_token", accessToken);
					response.put("expires_in", EXPIRES_IN);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
					return;
				}
				token.setOpenId(account[0]);
				token.setAccessToken(accessToken, EXPIRES_IN);
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void logout(Context context) {
		token.setAccessToken(null, "0");
		token.setOpenId(null);
	}

	public QQToken getQQToken() {
		return token;
	}

	/** The stand-in answers login without a screen of its own, so no result of it comes back here. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
