/*
 * A GridView that measures its height against a very large AT_MOST limit instead of the parent's
 * height spec, so it takes the full height of all its rows; xFileListAdapter nests it inside list
 * rows.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class xListGridView extends GridView
{
	public xListGridView(Context context, AttributeSet attrs)  {
		super(context, attrs);
	}

	/**
	 * 重写该方法，达到使GridView适应ScrollView的效果
	 */
	@Override  
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			// The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two
			// bits, and a larger size would spill into them. Any exception from measuring is
			// swallowed.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >>2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
		catch(Exception ex){}
	}
}
