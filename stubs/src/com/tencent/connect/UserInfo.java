// Stand-in for the QQ sign-in SDK's UserInfo: answers get_user_info for the session's account (system property
// x.jsw.cam.qq = "openid|nickname") with its nickname and avatar addresses; a session that is no longer valid,
// or whose account is no longer signed in, gets the error the open API gives for a bad access token.
package com.tencent.connect;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {

	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final String openId = token.getOpenId();
		final boolean valid = token.isSessionValid();
		// This stub answers locally on the main thread, while the SDK sends get_user_info to the
		// open API over the network.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String[] account = Tencent.account();
				if (!valid || account == null || !account[0].equals(openId)) {
					listener.onError(new UiError(100016, "access token check failed", null));
					return;
				}
				String avatar = "http://qlogo.example/qqapp/" + token.getAppId() + "/" + openId;
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("msg", "");
					response.put("nickname", account[1]);
					response.put("figureurl", avatar + "/30");
					response.put("figureurl_qq_2", avatar + "/100");
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
					return;
				}
				listener.onComplete(response);
			}
		});
	}
}
