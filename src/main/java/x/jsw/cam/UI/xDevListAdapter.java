/*
 * Shows a list of DevInfo rows, each with the device id, its remark and a delete button. Every
 * button shares the click listener passed to the constructor. The button's tag holds the row
 * position, so the listener can tell which device was chosen.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.R;

public class xDevListAdapter extends BaseAdapter {
	/**
	 * Public and read on each getCount and getView call, so a caller can change it in place; null
	 * shows an empty list.
	 */
	public ArrayList<DevInfo> DataSource;
	private LayoutInflater mGroupInflater;
	private Context context;
	private View.OnClickListener IconOnClickListener;
	
	public xDevListAdapter(Context _context,ArrayList<DevInfo> _DataSource,View.OnClickListener _IconOnClickListener)
	{
		this.context=_context;
		this.mGroupInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.IconOnClickListener=_IconOnClickListener;
		this.DataSource=_DataSource;
	}
	@Override
	public int getCount() {
		int sum=0;
		if(DataSource!=null){
			sum=DataSource.size();
		}
		return sum;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		View view =null;
		try{
			ItemHolder holder=null;
			if(convertView==null){
				// Inflating with a null parent drops the layout's root params, so full-width
				// params are set on the next lines.
				view =this.mGroupInflater.inflate(R.layout.item_dev_list, null);
				holder =new ItemHolder();
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
				view.setTag(holder);
				holder.N = (TextView) view.findViewById(R.id.devid);
				holder.O = (TextView) view.findViewById(R.id.name);
				holder.B = (Button) view.findViewById(R.id.deldev_btn);
				// The listener is attached once when the row is inflated, and recycled rows keep
				// it.
				holder.B.setOnClickListener(IconOnClickListener);
			}else{
				view=convertView;
				holder =(ItemHolder) view.getTag(); 
			}
			DevInfo mData = null;
    		if (DataSource != null) {
    			mData =DataSource.get(position);
			}
    		if (mData != null && holder!=null) {
    			holder.N.setText(mData.getDevId());
    			holder.O.setText(mData.getRemark());
    			mData.getStatus();
    			// The tag is reset on every bind because a recycled row can show a different
    			// position, for example row 5 reused for row 0.
    			holder.B.setTag(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}
