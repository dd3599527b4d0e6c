/*
 * Lists the events stored in the local Event table in a swipe list, where each row's menu deletes
 * that event and a button clears them all. eventList is read from the database only on the first
 * getEventList call. Later calls reuse that same list and just tell the existing adapter to
 * redraw.
 */
package x.jsw.cam;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import x.jsw.cam.Bean.EventInfo;
import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.DensityUtil;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenu;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuCreator;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuItem;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuListView;
import x.jsw.cam.UI.xEventListAdapter;

import x1.Studio.Core.OnlineService;

public class MainEventActivity extends Activity {

	private OnlineService ons;
	private Event eventDb;
	private List<EventInfo> eventList;

	private SwipeMenuListView eventListView;
	private xEventListAdapter eventAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_event);
		eventDb = new Event(MainEventActivity.this);
		initView();
		getEventList();
	}

	private void initView() {
		eventListView = (SwipeMenuListView) findViewById(R.id.event_list);
		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			// Each row gets one red delete item, 80 dp wide after conversion to pixels, so it is
			// always menu index 0.
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				// set item width
				deleteItem.setWidth(DensityUtil.dip2px(MainEventActivity.this,
						80));
				// set item title
				deleteItem.setTitle(getResources().getString(
						R.string.DeviceList_Delete_Device_Title));
				// set item title fontsize
				deleteItem.setTitleSize(18);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		eventListView.setMenuCreator(creator);

		// listen for menu item clicks
		eventListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						switch (index) {
						case 0:
							// delete
							if (eventDb.Del(eventList.get(position).getTime())) {
								// The list entry is removed only when the database delete, keyed
								// by the event's time, succeeds; getEventList then only notifies
								// the adapter, because eventList is already loaded.
								eventList.remove(eventList.get(position));
								getEventList();
							}
							break;
						}
						// false : close the menu; true : not close the menu
						return false;
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Clears every stored event and the adapter's DataSource. Because eventList is non-null,
	 * getEventList does not reload it and only calls notifyDataSetChanged.
	 */
	public void DelectEvent(View v) {
		eventDb.Del(this);
		eventAdapter.DataSource = null;
		getEventList();
	}

	public void goBack(View v) {
		this.finish();
	}

	private void getEventList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The database is read once; afterwards the in-memory list is the source of truth.
				if (eventList == null)
					eventList = eventDb.GetEventList();
				if (eventAdapter == null) {
					eventAdapter = new xEventListAdapter(MainEventActivity.this,
							eventList);
					eventListView.setAdapter(eventAdapter);
				} else {
					System.out.println("notifyDataSetChanged...");
					eventAdapter.notifyDataSetChanged();
				}
			};
		});
	}
}
