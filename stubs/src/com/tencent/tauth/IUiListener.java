// Stand-in for the QQ sign-in SDK's IUiListener: how the SDK answers a login or an open-API request.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
