// Stand-in for the WeChat SDK's WXAPIFactory and the WeChat app behind it: sendReq(SendAuth.Req) answers as the
// WeChat app does, by starting the calling app's <package>.wxapi.WXEntryActivity with the answer in the Intent's
// extras: a one-time code (WXAccounts) for the account in system property x.jsw.cam.wechat, or, with no account
// set, the user-cancel error. handleIntent turns those extras back into onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is ignored in this stub, while the SDK uses it to check the WeChat app's
		// signature.
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {

		private Context context;
		private String appId;
		private boolean registered;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || !appId.equals(this.appId)) {
				return false;
			}
			registered = true;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!registered || !(req instanceof SendAuth.Req)) {
				return false;
			}
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.transaction = req.transaction;
			resp.state = ((SendAuth.Req) req).state;
			resp.code = WXAccounts.issueCode();
			resp.errCode = resp.code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
			Bundle extras = new Bundle();
			resp.toBundle(extras);
			extras.putString("_wxapi_appid", appId);
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !appId.equals(intent.getStringExtra("_wxapi_appid"))) {
				return false;
			}
			Bundle extras = intent.getExtras();
			if (extras.getInt("_wxresp_type") != SendAuth.TYPE) {
				return false;
			}
			handler.onResp(new SendAuth.Resp(extras));
			return true;
		}
	}
}
