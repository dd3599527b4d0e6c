/*
 * Shows EventInfo rows with three texts: the title, a fixed string resource and the time. Rows
 * keep DataSource order, so a list taken from Event.GetEventList appears newest first. Views are
 * recycled through ItemHolder tags as in the other adapters.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import x.jsw.cam.Bean.EventInfo;
import x.jsw.cam.R;

public class xEventListAdapter extends BaseAdapter {
	private String tag=this.getClass().getName();
	/**
	 * Public and read live by getCount and getView; null shows no rows.
	 */
	public List<EventInfo> DataSource;
	private LayoutInflater mGroupInflater;
	private Context context;
	private View.OnClickListener IconOnClickListener;
	
	public xEventListAdapter(Context _context,
			List<EventInfo> _DataSource) {
		this.context = _context;
		this.mGroupInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.DataSource = _DataSource;
	}

	@Override
	public int getCount() {
		int sum = 0;
		if (this.DataSource != null) {
			sum = this.DataSource.size();
		}
		return sum;
	}

	@Override
	public Object getItem(int arg0) {
		// Always returns null, so items are reached through DataSource.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		View view = null;
		try {
			ItemHolder holder = null;
			if (convertView == null) {
				// Inflated with a null parent, so the params that follow supply the full-width,
				// wrap-height size.
				view = this.mGroupInflater.inflate(R.layout.item_event_list,null);
				holder = new ItemHolder();
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
				holder.N = (TextView) view.findViewById(R.id.alarm_title_text);
				holder.O = (TextView) view.findViewById(R.id.alarm_info_text);
				holder.S = (TextView) view.findViewById(R.id.alarm_time_text);
				// The tag is set once here, and later binds of a recycled row read it back.
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemHolder) view.getTag();
			}
			EventInfo mData = null;
			if (this.DataSource != null) {
				mData = this.DataSource.get(position);
			}
			if (mData != null && holder != null) {
				holder.N.setText(mData.getTitle());
				// Every row shows the same AlarmConfig_Msg resource in the second text; the
				// EventInfo message is not displayed.
				holder.O.setText(R.string.AlarmConfig_Msg);
				holder.S.setText(mData.getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}
