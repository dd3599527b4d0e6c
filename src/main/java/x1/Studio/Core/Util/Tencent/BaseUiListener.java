package x1.Studio.Core.Util.Tencent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ listener that hands a completed answer's JSONObject to doComplete, which callers override.
 */
public class BaseUiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		// An answer that is not a JSONObject throws ClassCastException here.
		doComplete((JSONObject) response);
	}

	protected void doComplete(JSONObject values) {
	}

	/**
	 * Errors and cancels are dropped unless a subclass overrides these.
	 */
	@Override
	public void onError(UiError e) {
	}

	@Override
	public void onCancel() {
	}
}
