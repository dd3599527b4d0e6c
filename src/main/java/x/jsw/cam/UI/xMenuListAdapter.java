/*
 * List adapter for a menu, one row per map in DataSource. Each map must hold a String under
 * "title" and an Integer drawable id under "img". A new row is inflated from item_mian_menu only
 * when there is no view to recycle. Its looked-up views are kept in an ItemHolder stored as the
 * row's tag, so reused rows skip the findViewById calls. Any exception while filling a row is
 * printed and swallowed, and the row is returned as far as it got.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import x.jsw.cam.R;

public class xMenuListAdapter extends BaseAdapter {

    private String                 tag = this.getClass().getName();
    private Context                context;
    private LayoutInflater         mGroupInflater;
    /**
     * Public and read on every call, so replacing or editing the list shows up on the next redraw;
     * a null list counts as zero rows.
     */
    public List<Map<String,Object>> DataSource;
    private View.OnClickListener  IconOnClickListener;
    public xMenuListAdapter(Context context, List<Map<String,Object>> DataSourceList)
    {
        this.context=context;
        this.mGroupInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.DataSource=DataSourceList;
    }

    public int getCount() {
        int count = 0;
        if (DataSource != null) {
            count= DataSource.size();
        }
        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        try{
            ItemHolder holder;

            if (convertView == null) {
                convertView = mGroupInflater.inflate(R.layout.item_mian_menu,
                        null);

                holder = new ItemHolder();

                // AbsListView params are needed because the row was inflated without a parent and
                // so has no layout params of its own.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                convertView.setLayoutParams(lp);

                holder.N = ((TextView) convertView
                        .findViewById(R.id.main_menu_text));
                holder.T = (ImageView) convertView
                        .findViewById(R.id.main_menu_icon);
                holder.SI = (ImageView) convertView
                        .findViewById(R.id.main_menu_right);

                // The holder is attached here so the recycling branch below can fetch the same
                // views back.
                convertView.setTag(holder);

            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // An alpha of 204 out of 255 gives about 80% opacity, the same level later applied to
            // both icon backgrounds.
            holder.N.setTextColor(Color.argb(204, 255, 255, 255 ));
            holder.N.setText((String) DataSource.get(position).get("title"));
            // The cast requires the "img" value to be an Integer resource id; anything else throws
            // ClassCastException, which the catch below swallows.
            holder.T.setBackgroundResource((Integer) DataSource.get(position).get("img"));
            holder.T.getBackground().setAlpha(204);
            // This relies on the layout giving main_menu_right a background drawable; if it has
            // none, the resulting NullPointerException is caught below.
            holder.SI.getBackground().setAlpha(204);

        }catch(Exception e){
            e.printStackTrace();
        }
        return convertView;

    }


}
