package x.jsw.cam.UI;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels for the current screen.
 */
public class DensityUtil {

	/**
	 * Rounds to the nearest pixel, e.g. 80dp on a 1.5 density screen gives 120px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
