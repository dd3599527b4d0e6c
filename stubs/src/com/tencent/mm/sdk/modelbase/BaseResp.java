// Stand-in for the WeChat SDK's BaseResp: the WeChat app's answer to a request, carried back to the app
// in the extras of the Intent that starts its WXEntryActivity.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String errStr;
	public String transaction;

	/** Which command this answers. */
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("_wxresp_type", getType());
		bundle.putInt("_wxresp_errcode", errCode);
		bundle.putString("_wxresp_errstr", errStr);
		bundle.putString("_wxresp_transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("_wxresp_errcode");
		errStr = bundle.getString("_wxresp_errstr");
		transaction = bundle.getString("_wxresp_transaction");
	}
}
