package x.jsw.cam.UI.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a row shows when swiped open, in the order added; a button's index in this list
 * is the index onMenuItemClick reports.
 */
public class SwipeMenu {

	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
