package x.jsw.cam.UI.gallery;

import android.content.Context;
import android.widget.ImageView;

/**
 * One gallery page: the image fitted inside the view, keeping its aspect ratio.
 */
public class MyImageView extends ImageView {

	/**
	 * w and h are the bitmap's pixel size; the view itself is sized by the layout params the
	 * adapter sets, and FIT_CENTER scales the bitmap into it.
	 */
	public MyImageView(Context context, int w, int h) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
