/*
 * Shows a list of DevInfo rows with one text per row holding the device's remark, using the same
 * holder recycling as xDevListAdapter. There is no button, so no click handling is wired into
 * rows.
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

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.R;

public class xDevListForMainAdapter extends BaseAdapter {
	/**
	 * Public and read on each getCount and getView call; null gives zero rows.
	 */
	public List<DevInfo> DataSource;
	private LayoutInflater mGroupInflater;
	private Context context;
	private View.OnClickListener IconOnClickListener;
	
	public xDevListForMainAdapter(Context _context,List<DevInfo> _DataSource)
	{
		this.context=_context;
		this.mGroupInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.IconOnClickListener=IconOnClickListener;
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
		// Always null; callers use DataSource with the position.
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
				// The layout is inflated without a parent, so explicit width and height params are
				// set before the row is used.
				view =this.mGroupInflater.inflate(R.layout.item_dev_list_for_main, null);
				holder =new ItemHolder();
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
				view.setTag(holder);
				holder.N = (TextView) view.findViewById(R.id.devid);
			}else{
				view=convertView;
				// A recycled row gets back the holder that was stored as its tag when it was
				// inflated.
				holder =(ItemHolder) view.getTag(); 
			}
			DevInfo mData = null;
    		if (DataSource != null) {
    			// An out-of-range position throws inside the try. The exception is printed, and
    			// the view is returned without new text.
    			mData =DataSource.get(position);
			}
    		if (mData != null && holder!=null) {
    			// Writes the remark to standard output on every bind.
    			System.out.println(mData.getRemark()+"....");
    			holder.N.setText(mData.getRemark());
    			mData.getStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}
