/*
 * Shows a fixed ranking list of ten entries built in code, with no data read from storage or the
 * network.
 */
package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import x.jsw.cam.Bean.TopWorkDate;
import x.jsw.cam.UI.xRankListAdapter;

public class MainRankActivity extends Activity {

	private ListView rankListView;
	private xRankListAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		MyApplication.getInstance().addActivity(this);
		initView();
	}

	private void initView() {
		rankListView = (ListView) findViewById(R.id.rank_list);
		adapter = new xRankListAdapter(this, getRankList());
		rankListView.setAdapter(adapter);
	}

	private ArrayList<TopWorkDate> getRankList() {
		ArrayList<TopWorkDate> list = new ArrayList<TopWorkDate>();
		// Counts down from 10 to 1, so the first entry is ("用户_10", "", "10", 11) and the last is
		// ("用户_1", "", "1", 2).
		for (int i = 10; i > 0; i--) {
			list.add(new TopWorkDate("用户_" + i, "", i + "", i + 1));
		}

		return list;
	}

	public void goBack(View v) {
		this.finish();
	}
}
