/*
 * Single-choice list of strings. The row whose text equals name shows the item_img marker and
 * every other row hides it. Rows come from item_select_list and are recycled through an ItemHolder
 * stored as the view tag. Exceptions while filling a row are printed and swallowed.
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

import x.jsw.cam.R;

public class xSelectListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mGroupInflater;
	public String[] DataSource;
	/**
	 * Compared with equals against each entry; changing it takes effect on the next redraw. A null
	 * value throws on every row, the catch swallows it, and rows are left without text.
	 */
	public String name;

	public xSelectListAdapter(Context context, String[] DataSourceList,
			String name) {
		this.context = context;
		this.name = name;
		this.mGroupInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.DataSource = DataSourceList;
	}

	public int getCount() {
		int count = 0;
		if (DataSource != null) {
			count = DataSource.length;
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
				convertView = mGroupInflater.inflate(
						R.layout.item_select_list, null);

				holder = new ItemHolder();

				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(lp);
				// Setting the tag before filling the holder works because the tag holds the same
				// object that the next two lines fill in.
				convertView.setTag(holder);

				holder.N = ((TextView) convertView.findViewById(R.id.item_text));

				holder.T = (ImageView) convertView.findViewById(R.id.item_img);

			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// For example, with entries {"A", "B"} and name "B", only row 1 shows the marker.
			if (name.equals(DataSource[position])) {
				holder.T.setVisibility(View.VISIBLE);
			} else {
				// Hiding is explicit because a recycled row may still have its marker visible from
				// an earlier position.
				holder.T.setVisibility(View.GONE);
			}

			holder.N.setText(DataSource[position]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;

	}

}
