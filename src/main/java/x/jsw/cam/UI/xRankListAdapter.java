/*
 * Adapter for a ranking list of TopWorkDate entries. The first three positions show the medal
 * drawables rank_1 to rank_3. Every later position hides the medal and shows its rank number as
 * text. Each row also shows the entry's nickname, the launcher icon and its work time formatted
 * through the Rank_Time string. Rows are recycled through an ItemHolder kept in the view tag, and
 * any exception while filling a row is printed and swallowed.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import x.jsw.cam.Bean.TopWorkDate;
import x.jsw.cam.R;

public class xRankListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mGroupInflater;
	/**
	 * A null list is reported as zero rows by getCount.
	 */
	public ArrayList<TopWorkDate> DataSource;

	public xRankListAdapter(Context context,
			ArrayList<TopWorkDate> DataSourceList) {
		this.context = context;
		this.mGroupInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.DataSource = DataSourceList;
	}

	public int getCount() {
		int count = 0;
		if (DataSource != null) {
			count = DataSource.size();
		}
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ItemHolder holder;

			if (convertView == null) {
				convertView = mGroupInflater.inflate(R.layout.item_rank_list,
						null);

				holder = new ItemHolder();

				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(lp);

				holder.SI = (ImageView) convertView
						.findViewById(R.id.rank_list_icon);
				holder.N = ((TextView) convertView
						.findViewById(R.id.rank_list_text));
				holder.O = ((TextView) convertView
						.findViewById(R.id.rank_list_name));
				holder.T = (ImageView) convertView
						.findViewById(R.id.rank_list_logo);
				holder.S = ((TextView) convertView
						.findViewById(R.id.rank_list_count));

				convertView.setTag(holder);

			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			TopWorkDate info = null;
			if (DataSource != null) {
				info = DataSource.get(position);
			}
			// Prints each row's position and raw work time to standard output on every bind.
			System.out.println(position+"..."+info.getWork_time());

			if (info != null && holder != null) {
				// Every branch sets the visibility of both SI and N. A recycled view that showed a
				// medal at position 0 therefore hides it when reused for, say, position 5.
				if (position == 0) {
					holder.SI.setBackgroundResource(R.drawable.rank_1);
					holder.SI.setVisibility(View.VISIBLE);
					holder.N.setVisibility(View.GONE);
				} else if (position == 1) {
					holder.SI.setBackgroundResource(R.drawable.rank_2);
					holder.SI.setVisibility(View.VISIBLE);
					holder.N.setVisibility(View.GONE);
				} else if (position == 2) {
					holder.SI.setBackgroundResource(R.drawable.rank_3);
					holder.SI.setVisibility(View.VISIBLE);
					holder.N.setVisibility(View.GONE);
				} else {
					holder.SI.setVisibility(View.GONE);

					holder.N.setVisibility(View.VISIBLE);
					// Evaluation runs left to right, so position + 1 is added as integers before
					// the concatenation: position 3 shows "4", not "31".
					holder.N.setText(position + 1 + "");
				}

				holder.T.setBackgroundResource(R.drawable.ic_launcher);
				holder.O.setText(info.getNickname());
				// The work time is stored as a String and parsed here. A non-numeric value throws
				// NumberFormatException, which the catch below swallows, so the recycled row keeps
				// whatever count text it showed before.
				holder.S.setText(String.format(context.getResources().getString(R.string.Rank_Time), Integer.parseInt(info.getWork_time())));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;

	}

}
