package x.jsw.cam.UI.SwipeMenuListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: its title, look and width in pixels.
 */
public class SwipeMenuItem {

	private String title;
	private Drawable background;
	private int titleSize;
	private int titleColor;
	private int width;

	/**
	 * The context is not kept; sizes are given in pixels and the view is made by the list.
	 */
	public SwipeMenuItem(Context context) {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	/**
	 * Size in sp.
	 */
	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
