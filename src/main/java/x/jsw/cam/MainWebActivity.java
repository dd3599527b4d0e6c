package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra (help, web page menu item).
 */
public class MainWebActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		webView = (WebView) findViewById(R.id.web_view);
		// Links open inside this page instead of in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * Steps back in the page history first; leaves the screen from its first page.
	 */
	public void goBack(View v) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			this.finish();
		}
	}
}
