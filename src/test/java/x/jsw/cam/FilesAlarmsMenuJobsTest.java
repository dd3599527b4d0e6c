/*
 * Robolectric tests that drive the app's files, gallery, alarm-event, about and help, side-menu,
 * web, rank and update-password screens through their views, intents and dialogs. Each test starts
 * from Jobs.setUp, a zeroed Global.pushTime and an emptied Global.root. It then makes its data by
 * writing PNG and AVI files into dated folders or by broadcasting alarm pushes, and opens screens
 * either by a click followed by building the last started intent, or directly with
 * Robolectric.buildActivity. State kept in statics, files, the event store and shared preferences
 * outlives a single test, which is why setUp and tearDown reset it. The helpers rows, indexOf and
 * openInGallery tie list and grid positions to the folder listing order.
 */
package x.jsw.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.Global;
import x1.Studio.Core.Util.FileUtil;

/** Files, alarms, about and help, side menu and web page, rank and update password. */
@RunWith(RobolectricTestRunner.class)
public class FilesAlarmsMenuJobsTest {
	/**
	 * Folder names under Global.root; the files screen shows one row per folder, and rows() keys
	 * each row by this name.
	 */
	private static final String DAY = "2026-01-02", OTHER_DAY = "2026-01-01";

	@Before
	public void setUp() {
		// Brings the cloud server back up and clears the sign-in, AP and bound-device flags that
		// the previous test may have left set.
		Jobs.setUp();
		// Zeroed so the first push of this test is not dropped as coming within 2 s of a push from
		// an earlier test.
		Global.pushTime = 0;
		wipe(new File(Global.root)); // Global.root is fixed for the JVM: other tests' files may be there
	}

	@After
	public void tearDown() {
		// Zeroed again so a later test class in the same JVM does not inherit this test's last
		// alarm time.
		Global.pushTime = 0;
	}

	/**
	 * Deletes depth-first, children before their folder, because File.delete does not remove a
	 * folder that still has entries. listFiles returns null for a plain file or a missing path,
	 * which ends the recursion, and the root itself is deleted last.
	 */
	private static void wipe(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				wipe(c);
			}
		}
		f.delete();
	}

	private static ShadowApplication app() {
		// The shadow gives access to the queue of activities the app has started, which is read
		// with getNextStartedActivity.
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** A snapshot as the camera stand-in writes it: a PNG in a dated folder. */
	private static File png(String day, String name, int w, int h) throws Exception {
		File f = new File(Global.root + day, name);
		// Creates the day folder if it does not exist yet, so a test can write its first file into
		// a new day.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes a blank w×h bitmap losslessly; only the image's size matters to the tests,
			// for example 64 wide stays 64 and 1280×720 is thumbnailed to 160×90.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static File avi(String day, String name) throws Exception {
		File f = new File(Global.root + day, name);
		f.getParentFile().mkdirs();
		// Writes a zero-length file. Only the name and extension count: an .avi gets the video
		// icon, and filesRules uses it to make an empty .png.
		new FileOutputStream(f).close();
		return f;
	}

	/** The screen the app started last, with its controller (to pause and resume it). */
	private static <T extends android.app.Activity> ActivityController<T> started(Class<T> type) {
		// Removes the intent from the queue, so each call sees the next screen started.
		Intent intent = app().getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume; the controller is returned so the test can later
		// pause and resume the screen.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The files screen's rows by folder name: the row view. */
	private static Map<String, View> rows(MainFileActivity files) {
		// Reads only the rows the list has laid out as children.
		ListView list = files.findViewById(R.id.file_list);
		Map<String, View> rows = new HashMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.put(((TextView) row.findViewById(R.id.file_date)).getText().toString(), row);
		}
		// Fails if a row is not laid out, or if two rows carry the same folder label and one
		// replaces the other in the map.
		assertEquals(list.getCount(), rows.size());
		return rows;
	}

	private static String count(View row) {
		return ((TextView) row.findViewById(R.id.file_count)).getText().toString();
	}

	/** Grid position of the file named name in a folder row (the grid keeps the folder's listing order). */
	private static int indexOf(String day, String name) {
		// Uses the same FileUtil listing as the screen, so the index found here is the cell to
		// click.
		List<File> files = FileUtil.GetThumbnailFileList(Global.root + day);
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getName().equals(name)) {
				return i;
			}
		}
		// Fails the test with the missing name rather than returning -1.
		throw new AssertionError(name);
	}

	private static GalleryActivity openInGallery(View row, String day, String name) {
		GridView grid = row.findViewById(R.id.file_gridview);
		int pos = indexOf(day, name);
		// The clicked cell's position is also passed as its id.
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		// The gallery intent carries the folder and position that the click chose.
		GalleryActivity gallery = Jobs.next(GalleryActivity.class);
		// Runs the work posted to the main thread so that filename_tv is filled before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(name, ((TextView) gallery.findViewById(R.id.filename_tv)).getText().toString());
		return gallery;
	}

	private static MainActivity openMenu(String name, String... cameras) {
		// Creates the account with its bound cameras, then signs in through the startup screen.
		Jobs.account(name, "pw123456", cameras);
		MainActivity main = Jobs.signedIn(name, "pw123456");
		// Drops the intents queued during sign-in, so the next started activity comes from a menu
		// click.
		app().clearNextStartedActivities();
		// The icon opens the side drawer; sideMenuOpensEachScreen checks this.
		main.findViewById(R.id.iv_icon).performClick();
		return main;
	}

	private static void push(String message) {
		// The message is "camera;kind"; the part before ';' becomes the event and notification
		// title, as pushesBecomeEventsAndBadge shows.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("alarm.action.broadcast").putExtra("message", message));
		// Lets the registered receiver handle the broadcast before the test checks events or
		// notifications.
		ShadowLooper.idleMainLooper();
	}

	private static List<x.jsw.cam.Bean.EventInfo> events() {
		// The list comes newest first, as the events-screen checks rely on.
		return new Event(RuntimeEnvironment.getApplication()).GetEventList();
	}

	private static List<Notification> notifications() {
		Context c = RuntimeEnvironment.getApplication();
		// Every notification posted through the shadowed NotificationManager, including those from
		// earlier pushes in the same test.
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static boolean shows(View v, String text) {
		// isShown requires the view and all of its ancestors to be visible, so hidden labels do
		// not match; the text must match exactly.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// Searches depth-first through every child and stops at the first match.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A finger drags the row at index leftwards by dx pixels. */
	private static void swipe(ListView list, int index, int dx) {
		// Down at x 300 in the middle of the row, then two moves and an up 10 ms apart. For dx 200
		// the finger goes 300, 200, 100.
		View row = list.getChildAt(index);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 - dx / 2f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 - dx, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300 - dx, y, 0));
	}

	// The files screen (menu item 1) lists the dated folders, the gallery shows, plays, shares, deletes.
	@Test
	public void filesListedShownPlayedSharedDeleted() throws Exception {
		MainActivity main = openMenu("filer", "XCAM100201");
		// The main screen creates the ad folder on another thread; waiting for it means the
		// assertion below proves that the folder is excluded from the list.
		Jobs.await("the ad folder", () -> new File(Global.AD_PATH).exists());
		png(DAY, "10:00:00.png", 64, 48);
		File video = avi(DAY, "10:00:05.avi");
		png(OTHER_DAY, "09:00:00.png", 64, 48);
		// Side-menu item 1 opens the files screen.
		shadowOf((ListView) main.findViewById(R.id.lv)).performItemClick(1);
		ActivityController<MainFileActivity> filesScreen = started(MainFileActivity.class);
		Map<String, View> rows = rows(filesScreen.get());
		assertEquals(java.util.Set.of(DAY, OTHER_DAY), rows.keySet()); // AD left out
		// The still and the clip in DAY are both counted.
		assertEquals("2 files", count(rows.get(DAY)));
		assertEquals("1 files", count(rows.get(OTHER_DAY)));
		GridView grid = rows.get(DAY).findViewById(R.id.file_gridview);
		ImageView still = grid.getChildAt(indexOf(DAY, "10:00:00.png")).findViewById(R.id.file_grid_image);
		// A small still keeps its own width here, unlike the 1280-wide one in filesRules.
		assertEquals(64, ((BitmapDrawable) still.getDrawable()).getBitmap().getWidth());
		ImageView clip = grid.getChildAt(indexOf(DAY, "10:00:05.avi")).findViewById(R.id.file_grid_image);
		// A clip shows the video icon resource instead of a picture.
		assertEquals(R.drawable.video, shadowOf(clip.getDrawable()).getCreatedFromResId());

		GalleryActivity gallery = openInGallery(rows.get(DAY), DAY, "10:00:05.avi");
		// The play icon shows because the selected page is a video.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.image_play).getVisibility());
		Gallery pages = gallery.findViewById(R.id.gallery);
		// A click on the selected page starts a player for the clip through ACTION_VIEW.
		pages.performItemClick(pages.getSelectedView(), pages.getSelectedItemPosition(), 0);
		Intent play = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(video), play.getData());
		// Share and Delete are the gallery's button handlers and are called here with no view.
		gallery.Share(null);
		Intent chooser = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose stream is the clip's file Uri.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
		gallery.Delete(null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming deletes the file, and the gallery then finishes.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(video.exists());
		assertTrue(gallery.isFinishing());
		// Pausing and resuming makes the files screen list the folders again, so DAY drops to one
		// file.
		filesScreen.pause().resume(); // back on the files screen
		ShadowLooper.idleMainLooper();
		assertEquals("1 files", count(rows(filesScreen.get()).get(DAY)));
	}

	/** Two fingers x0 and x1 apart on one line. */
	private static MotionEvent fingers(int action, float x0, float x1) {
		// p[0] keeps the default id 0, so the two pointers are ids 0 and 1, both at y 0.
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = x0;
		c[1].x = x1;
		long t = SystemClock.uptimeMillis();
		// The event has two pointers; metaState, buttonState, deviceId, edgeFlags, source and
		// flags are 0, and x and y precision are 1.
		return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	// What the files screen rests on: empty folders go, a still has no player, cancel keeps the file, thumbnails shrink,
	// two fingers zoom, a file that is no picture shows empty.
	@Test
	public void filesRules() throws Exception {
		// Global.root was emptied in setUp, so there is no latest picture yet.
		assertNull(FileUtil.GetThumbnailFile()); // nothing taken yet
		File still = png(DAY, "08:00:00.png", 1280, 720);
		new File(Global.root + OTHER_DAY).mkdirs(); // a recording that failed left its folder empty
		// Built directly with no intent, the way the launcher would open it.
		MainFileActivity files = Robolectric.buildActivity(MainFileActivity.class).setup().get();
		Map<String, View> rows = rows(files);
		assertEquals(java.util.Set.of(DAY), rows.keySet());
		// Listing the folders also deletes the empty folder.
		assertFalse(new File(Global.root + OTHER_DAY).exists());
		// The first grid cell holds the only file in DAY.
		Bitmap thumb = ((BitmapDrawable) ((ImageView) ((GridView) rows.get(DAY).findViewById(R.id.file_gridview))
				.getChildAt(0).findViewById(R.id.file_grid_image)).getDrawable()).getBitmap();
		assertEquals(160, thumb.getWidth()); // read at 1/8
		assertEquals(90, thumb.getHeight());

		GalleryActivity gallery = openInGallery(rows.get(DAY), DAY, "08:00:00.png");
		// A still has no play icon, and a click on it starts nothing.
		assertEquals(View.GONE, gallery.findViewById(R.id.image_play).getVisibility());
		Gallery pages = gallery.findViewById(R.id.gallery);
		pages.performItemClick(pages.getSelectedView(), 0, 0);
		assertNull(app().getNextStartedActivity());
		gallery.Delete(null);
		// The negative button cancels: the file stays and the gallery stays open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(still.exists());
		assertFalse(gallery.isFinishing());
		long t = SystemClock.uptimeMillis();
		// One finger goes down at x 100.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 0, 0));
		// A second pointer goes down at index 1, coded into the action's pointer-index bits, 100
		// px from the first.
		pages.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		// The two fingers spread from 100 to 200 px apart, which must widen the selected page.
		pages.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 250));
		assertTrue(pages.getSelectedView().getLayoutParams().width > 480);

		avi(DAY, "08:00:01.png"); // a snapshot left empty
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone decodes it: no bitmap
		// The gallery reads the folder from "path" and the page to show from "position".
		gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("path", Global.root + DAY)
				.putExtra("position", indexOf(DAY, "08:00:01.png"))).setup().get();
		ShadowLooper.idleMainLooper();
		// The name still shows even though the file decodes to no bitmap.
		assertEquals("08:00:01.png", ((TextView) gallery.findViewById(R.id.filename_tv)).getText().toString());
	}

	// Pushes become events and notifications; the badge counts them; the events screen reads, deletes.
	@Test
	public void pushesBecomeEventsAndBadge() throws Exception {
		push("XCAM100201;motion");
		Thread.sleep(2100); // the receiver keeps 2 s between alarms
		push("XCAM100202;motion");
		// Both pushes stored, one per camera.
		assertEquals(2, events().size());
		java.util.Set<String> titles = new java.util.HashSet<>();
		for (Notification n : notifications()) {
			titles.add(shadowOf(n).getContentTitle().toString());
			// Each notification says "Alarm", and tapping it opens the startup screen.
			assertEquals("Alarm", shadowOf(n).getContentText().toString());
			assertEquals(StartupActivity.class.getName(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(java.util.Set.of("XCAM100201", "XCAM100202"), titles);

		Jobs.account("alarm", "pw123456", "XCAM100201");
		MainActivity main = Jobs.signedIn("alarm", "pw123456");
		TextView badge = main.findViewById(R.id.alarmcount_text);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge shows the number of unread events.
		assertEquals("2", badge.getText().toString());
		// Opening the events screen marks every event read, which hides the badge.
		main.goEvent(null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, new Event().GetisReadEventCount(main));
		MainEventActivity screen = Jobs.next(MainEventActivity.class);
		ListView list = screen.findViewById(R.id.event_list);
		assertEquals(2, list.getChildCount());
		// Row 0 is the newest push, from the second camera.
		View newest = list.getChildAt(0);
		assertEquals("XCAM100202", ((TextView) newest.findViewById(R.id.alarm_title_text)).getText().toString());
		assertEquals(main.getString(R.string.AlarmConfig_Msg),
				((TextView) newest.findViewById(R.id.alarm_info_text)).getText().toString());
		assertEquals(events().get(0).getTime(), ((TextView) newest.findViewById(R.id.alarm_time_text)).getText().toString());

		// A 200 px drag far enough to open the row's delete item.
		swipe(list, 0, 200);
		assertEquals(x.jsw.cam.UI.DensityUtil.dip2px(screen, 80), newest.getScrollX()); // the delete item shows
		((ViewGroup) newest).getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getCount());
		assertEquals("XCAM100201", events().get(0).getTitle());
		assertEquals(1, events().size());
		// DelectEvent removes every stored event, and the list empties.
		screen.DelectEvent(null);
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getCount());
		assertEquals(0, events().size());
	}

	// What the alarms rest on: a second push within 2 s is dropped, pushes can be off, a short swipe
	// opens nothing, and after deleting all a new alarm is stored again while an empty store shows no badge.
	@Test
	public void alarmRules() {
		push("XCAM100201;motion");
		// The same camera again at once: dropped, so only one event and one notification result.
		push("XCAM100201;sound");
		assertEquals(1, events().size());
		assertEquals(1, notifications().size());

		// Built directly with the one stored event.
		MainEventActivity screen = Robolectric.buildActivity(MainEventActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.event_list);
		// A 30 px drag is too short, so the row does not scroll.
		swipe(list, 0, 30);
		assertEquals(0, list.getChildAt(0).getScrollX());
		screen.DelectEvent(null);
		// Cleared so the next push is judged only by the pushFlag setting and not by the 2 s
		// spacing.
		Global.pushTime = 0;
		// With "push" false in pushFlag, an incoming alarm is not stored.
		RuntimeEnvironment.getApplication().getSharedPreferences("pushFlag", Context.MODE_PRIVATE).edit()
				.putBoolean("push", false).commit();
		push("XCAM100202;motion");
		assertEquals(0, events().size());
		// Switched back on for the rest of the test.
		RuntimeEnvironment.getApplication().getSharedPreferences("pushFlag", Context.MODE_PRIVATE).edit()
				.putBoolean("push", true).commit();

		Jobs.account("quiet", "pw123456", "XCAM100201");
		MainActivity main = Jobs.signedIn("quiet", "pw123456");
		// The store is empty after the deletion, so signing in shows no badge.
		assertEquals(View.GONE, main.findViewById(R.id.alarmcount_text).getVisibility());
		push("XCAM100202;motion");
		// Stored again after the earlier delete-all.
		assertEquals(1, events().size());
		assertEquals("XCAM100202", events().get(0).getTitle());
	}

	// About, its summary, and the help page of the locale.
	@Test
	public void aboutSummaryAndHelpPage() {
		Jobs.account("about", "pw123456", "XCAM100201");
		MainActivity main = Jobs.signedIn("about", "pw123456");
		// goAbout opens the about screen, and from there goSummary and goHelp open the next ones.
		main.goAbout(null);
		AboutActivity about = Jobs.next(AboutActivity.class);
		about.goSummary(null);
		AboutSummaryActivity summary = Jobs.next(AboutSummaryActivity.class);
		// goBack finishes the summary.
		summary.goBack(null);
		assertTrue(summary.isFinishing());
		about.goHelp(null);
		MainWebActivity web = Jobs.next(MainWebActivity.class);
		// The help page's address uses the en path under the default locale.
		assertEquals("http://app.vendor.example/en/help", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		// With no page history, back finishes the web screen.
		web.goBack(null);
		assertTrue(web.isFinishing());
	}

	// The side menu opens from the icon, each entry opens its screen, the first closes it.
	@Test
	public void sideMenuOpensEachScreen() {
		MainActivity main = openMenu("menu", "XCAM100201");
		View icon = main.findViewById(R.id.iv_icon);
		ViewGroup drawer = main.findViewById(R.id.dl);
		// openMenu opened the drawer: its first child is visible and the icon is faded out
		// completely.
		assertEquals(View.VISIBLE, drawer.getChildAt(0).getVisibility());
		assertEquals(0f, icon.getAlpha(), 0.001f);
		ListView menu = main.findViewById(R.id.lv);
		assertEquals(6, menu.getChildCount());
		// Item 0 opens nothing; items 3 and 4 start the same Wi-Fi wizard and differ only in their
		// "smart" extra.
		String[] screens = { null, MainFileActivity.class.getName(), MainDeviceActivity.class.getName(),
				ViewOfSettingWifiNew.class.getName(), ViewOfSettingWifiNew.class.getName(), MainWebActivity.class.getName() };
		Intent[] opened = new Intent[6];
		for (int i = 1; i < 6; i++) {
			// The drawer stays usable between clicks, so every item is clicked in turn.
			shadowOf(menu).performItemClick(i);
			opened[i] = app().getNextStartedActivity();
			assertEquals(screens[i], opened[i].getComponent().getClassName());
		}
		// Opened from the menu, the device screen does not start scanning.
		assertFalse(opened[2].getBooleanExtra("scan", true));
		assertFalse(opened[3].getBooleanExtra("smart", false));
		assertTrue(opened[4].getBooleanExtra("smart", false));
		// Building the web screen from the menu's intent loads the open page on the en path.
		MainWebActivity web = Robolectric.buildActivity(MainWebActivity.class, opened[5]).setup().get();
		assertEquals("http://app.camcloud.example/en/open", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		// Item 0 closes the drawer: the first child is hidden and the icon's alpha is back to 1.
		shadowOf(menu).performItemClick(0);
		assertNull(app().getNextStartedActivity());
		assertEquals(View.INVISIBLE, drawer.getChildAt(0).getVisibility());
		assertEquals(1f, icon.getAlpha(), 0.001f);
	}

	// What the menu rests on: the Wi-Fi wizards need a bound camera, else the need-bind dialog leads to scanning.
	@Test
	public void menuWithoutCameraAsksToBind() {
		// An account with no bound camera.
		MainActivity main = openMenu("nobind");
		ListView menu = main.findViewById(R.id.lv);
		// Items 3 and 4 start no screen; each shows the Video_Unbind dialog instead.
		for (int item : new int[] { 3, 4 }) {
			shadowOf(menu).performItemClick(item);
			assertNull(app().getNextStartedActivity());
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(ask.isShowing());
			assertEquals(main.getString(R.string.Video_Unbind), shadowOf(ask).getMessage().toString());
		}
		// Confirming the latest dialog opens the device screen with scanning on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent scan = app().getNextStartedActivity();
		assertEquals(MainDeviceActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra("scan", false));
	}

	// The pages of a Chinese phone (region CN), and the web page's back stepping through its history first.
	@Test
	public void chinesePagesAndWebBack() {
		// A Chinese locale and CN region make the app choose the pages on the cn path.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		MainActivity main = openMenu("zhong", "XCAM100201");
		shadowOf((ListView) main.findViewById(R.id.lv)).performItemClick(5);
		MainWebActivity web = Jobs.next(MainWebActivity.class);
		WebView page = web.findViewById(R.id.web_view);
		assertEquals("http://app.camcloud.example/cn/open", shadowOf(page).getLastLoadedUrl());
		// The shadow's history gets the open page and then a followed link, so there is a page to
		// go back to.
		shadowOf(page).pushEntryToHistory("http://app.camcloud.example/cn/open");
		shadowOf(page).pushEntryToHistory("http://app.camcloud.example/cn/open/more"); // a link followed in the page
		// goBack steps back once in the page's history instead of finishing.
		web.goBack(null);
		assertFalse(web.isFinishing());
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertEquals("http://app.camcloud.example/cn/open", page.getUrl());
		main.goAbout(null);
		Jobs.next(AboutActivity.class).goHelp(null);
		// About's help is checked only through the "url" extra of the intent it starts.
		assertEquals("http://app.vendor.example/cn/help",
				app().getNextStartedActivity().getStringExtra("url"));
	}

	// The rank list (medals for the first three, places after) and the update-password page. Nothing in
	// the app starts either (MainRankActivity's goRank is never called; goUpdatePwd opens SendVerifyActivity).
	@Test
	public void rankListAndUpdatePasswordPage() {
		// Built directly, since no path in the app starts it.
		MainRankActivity rank = Robolectric.buildActivity(MainRankActivity.class).setup().get();
		ListView list = rank.findViewById(R.id.rank_list);
		// The list holds ten rows.
		assertEquals(10, list.getCount());
		View first = list.getChildAt(0), fourth = list.getChildAt(3);
		// Hours fall by one per place, so place 1 shows 10 hours and place 4 shows 7.
		assertEquals("用户_10", ((TextView) first.findViewById(R.id.rank_list_name)).getText().toString());
		assertEquals("10 hours", ((TextView) first.findViewById(R.id.rank_list_count)).getText().toString());
		// Places 1 to 3 show a medal icon and hide the number; from place 4 on, the number shows
		// instead.
		assertEquals(View.VISIBLE, first.findViewById(R.id.rank_list_icon).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.rank_list_text).getVisibility());
		assertEquals(View.GONE, fourth.findViewById(R.id.rank_list_icon).getVisibility());
		assertEquals("4", ((TextView) fourth.findViewById(R.id.rank_list_text)).getText().toString());
		assertEquals("7 hours", ((TextView) fourth.findViewById(R.id.rank_list_count)).getText().toString());

		UpdatePwdActivity pwd = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
		// The title and tip must be on screen, not just present in the layout.
		assertTrue(shows(pwd.getWindow().getDecorView(), pwd.getString(R.string.lbl_update_password_title)));
		assertTrue(shows(pwd.getWindow().getDecorView(), pwd.getString(R.string.lbl_update_password_tip)));
		pwd.goBack(null);
		assertTrue(pwd.isFinishing());
	}
}
