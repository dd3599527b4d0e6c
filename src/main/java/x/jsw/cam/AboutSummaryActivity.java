/*
 * Shows the about-summary layout and returns to the previous screen when the layout's back control
 * invokes goBack.
 */
package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AboutSummaryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_summary);
	}

	public void goBack(View v) {
		this.finish();
	}

}
