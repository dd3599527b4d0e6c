package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	/**
	 * Opens the summary screen on top of this one; back returns here.
	 */
	public void goSummary(View v) {
		Intent intent = new Intent();// 创建Intent对象
		intent.setClass(this, AboutSummaryActivity.class);// 打开简介页面
		startActivity(intent);// 跳转
	}

	public void goHelp(View v) {
		Intent intent = new Intent();// 创建Intent对象
		Locale locale = getResources().getConfiguration().locale;
		String country = locale.getCountry();
		// Only a CN region gets the Chinese help page; every other region gets the English one.
		if (!country.equals("CN"))
			intent.putExtra("url", "http://app.vendor.example/en/help");
		else
			intent.putExtra("url", "http://app.vendor.example/cn/help");
		intent.setClass(this, MainWebActivity.class);
		startActivity(intent);
	}

	public void goBack(View v) {
		this.finish();
	}

}
