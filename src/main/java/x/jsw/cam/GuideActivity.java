package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import x.jsw.cam.wxapi.WXEntryActivity;

/**
 * Shown once, on the very first start (StartupActivity decides); leads to the login screen.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
	}

	/**
	 * Opens the login screen; back from there does not return to the guide.
	 */
	public void goLogin(View v) {
		Intent intent = new Intent();
		intent.setClass(this, WXEntryActivity.class);
		startActivity(intent);
		finish();
	}
}
