package x.jsw.cam.UI;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import x.jsw.cam.R;

/**
 * Rows of the side menu, in the order MainActivity's item click reads them: 0 home, 1 files,
 * 2 cameras, 3 sound Wi-Fi setup, 4 smart link setup, 5 web page.
 */
public class xMainMenu {

	public static List<Map<String, Object>> getMenuItem(Context context) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Rows are added in position order, and the click handler acts by position, so inserting
		// or moving a row shifts the action of every later one.
		list.add(getItem(context, R.string.MainMenu_Home, R.drawable.main_menu_home));
		list.add(getItem(context, R.string.MainMenu_File, R.drawable.main_menu_file));
		list.add(getItem(context, R.string.MainMenu_Device, R.drawable.main_menu_device));
		list.add(getItem(context, R.string.MainMenu_SoundWifi, R.drawable.main_menu_sound));
		list.add(getItem(context, R.string.MainMenu_SmartLink, R.drawable.main_menu_smart));
		list.add(getItem(context, R.string.MainMenu_Web, R.drawable.main_menu_web));
		return list;
	}

	/**
	 * One row: "title" holds the text, "img" the drawable id, as xMenuListAdapter reads them.
	 */
	private static Map<String, Object> getItem(Context context, int title, int img) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The title is resolved now from the context's resources, so a built list keeps the
		// language it was built in.
		map.put("title", context.getResources().getString(title));
		map.put("img", img);
		return map;
	}
}
