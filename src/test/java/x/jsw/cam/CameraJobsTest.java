package x.jsw.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import launcher.Host;
import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.DatabaseHelper;
import x.jsw.cam.DataBase.Device;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.zxing.ui.CaptureActivity;

/** Cameras (bind by QR, holders, unbind), the settings menu, camera Wi-Fi, alarm and mail. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
	/**
	 * Every account in these tests shares this password; account and bound both rely on it.
	 */
	static final String PW = "pw123456";

	@Before
	public void setUp() {
		Jobs.setUp();
	}

	/** Scan a new camera's QR code, keep the default name, bind it; back hands both cameras to MainActivity. */
	@Test
	public void scanNamesBindsAndHandsListBack() throws Exception {
		account("scan", "XCAM100201");
		MainActivity main = Jobs.signedIn("scan", PW);
		menu(main, 2);
		ActivityController<MainDeviceActivity> c = open(MainDeviceActivity.class);
		MainDeviceActivity dev = c.get();
		assertEquals(1, ((ListView) dev.findViewById(R.id.dev_list)).getAdapter().getCount());
		Dialog name = scan(dev, "XCAM100203");
		assertEquals("Name the camera XCAM100203", text(name.findViewById(R.id.devname_title)));
		name.findViewById(R.id.updatename_cancal_btn).performClick();
		Host.settle(100);
		// the default name counts the cameras: the second is "Camera 2" (not "Camera 11")
		assertEquals("[XCAM100201, XCAM100203=Camera 2]", bound("scan"));
		assertEquals("XCAM100203", JswUtil.bindedDevice);
		assertTrue(dev.isFinishing());
		// the list handed back already holds the new camera
		backTo(main, c);
		main.initPopWindow(main.findViewById(R.id.main_dev_title));
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		assertEquals(2, ((ListView) pop.getContentView().findViewById(R.id.popdevlist)).getAdapter().getCount());
	}

	/** Binding rules: a row shows its own camera's holders, delete unbinds, past the limit the holders show. */
	@Test
	public void rowsShowHoldersDeleteUnbindsLimitShowsHolders() throws Exception {
		account("other", "XCAM100202");
		for (String n : new String[] { "full1", "full2", "full3" })
			account(n, "XCAM100203");
		// This account is made last, after the other accounts already hold its cameras.
		account("rows", "XCAM100201", "XCAM100202");
		new Device(app()).insert("XCAM100201", "Hall", "prev"); // signed in on this phone before
		MainActivity main = Jobs.signedIn("rows", PW);
		menu(main, 2);
		MainDeviceActivity dev = Jobs.next(MainDeviceActivity.class);
		ListView rows = dev.findViewById(R.id.dev_list);
		rows.performItemClick(rows, 0, 0);
		Host.settle(100);
		AlertDialog holders = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Users of this camera", shadowOf(holders).getTitle().toString());
		assertTrue(shadowOf(holders).getMessage().toString().contains("Nickname: rows"));
		holders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rows.performItemClick(rows, 1, 1);
		Host.settle(100);
		// the second row shows its own camera's holders, not the first one's
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Nickname: other"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A fresh row view is built from the adapter and its delete button tapped.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.deldev_btn).performClick();
		Host.settle(100);
		assertEquals("Camera deleted", toast());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("[XCAM100202]", bound("rows"));
		// Deleting a camera leaves the stored user row for "prev" in place.
		assertEquals("prev", new Device(app()).Get("prev").getUserName()); // kept
		Device table = new Device(app()); // a camera's passwords are kept in its row
		table.insert("XCAM100209", "Porch", "prev");
		table.updatePwd("XCAM100209", "lan1");
		table.updateWanpwd("XCAM100209", "wan1");
		assertEquals("lan1", table.GetPassword("XCAM100209"));
		// The WAN password is read straight from the DeviceNew table by its column.
		DatabaseHelper db = new DatabaseHelper(app(), null);
		Cursor row = db.getReadableDatabase().query("DeviceNew", new String[] { "WanPassword" }, "Devid=?",
				new String[] { "XCAM100209" }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("wan1", row.getString(0));
		row.close();
		db.close();
		// XCAM100203 already has three users: its holders show and nothing is bound
		Dialog name = scan(dev, "XCAM100203");
		((EditText) name.findViewById(R.id.devname_edit)).setText("Gate");
		name.findViewById(R.id.updatename_btn).performClick();
		Host.settle(100);
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This camera already has the most users it can have", shadowOf(full).getTitle().toString());
		// One line per holder: full1, full2 and full3.
		assertEquals(3, shadowOf(full).getMessage().toString().split("\n").length);
		assertFalse(dev.isFinishing());
		assertEquals("[XCAM100202]", bound("rows"));
		// signed out: no scanning
		JswUtil.isLogin = false;
		dev.ShowSysScanView(null);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Without the cloud a bind says it failed and a row shows nothing; an empty state value and other keys pass. */
	@Test
	public void bindWithoutTheCloudSaysFailed() throws Exception {
		account("fail", "XCAM100201");
		menu(Jobs.signedIn("fail", PW), 2);
		MainDeviceActivity dev = Jobs.next(MainDeviceActivity.class);
		Dialog name = scan(dev, "XCAM100202");
		ListView rows = dev.findViewById(R.id.dev_list);
		// Points the app away from the test server, so both the bind and the row's holders request
		// fail.
		System.setProperty("x.jsw.cam.server", "http://127.0.0.1:9");
		try {
			name.findViewById(R.id.updatename_btn).performClick();
			rows.performItemClick(rows, 0, 0);
			Host.settle(100);
		} finally {
			// Restored in finally, so a failing click cannot leave later tests talking to the
			// wrong address.
			System.setProperty("x.jsw.cam.server", Jobs.server.baseUrl());
		}
		assertEquals("The camera could not be added", toast());
		assertFalse(dev.isFinishing());
		// A status reply with an empty pwd value, delivered by hand; it must not throw.
		dev.OnCallbackFunForComData(119, 0, 0, "devid=XCAM100202;pwd=;status=1");
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// Keys other than Back are left to the system, so the volume key is not consumed.
		assertFalse(dev.onKeyDown(volume.getKeyCode(), volume));
	}

	/** On a LAN camera each item opens its screen, restore resets the camera; on a WAN camera Wi-Fi and update say LAN only. */
	@Test
	public void settingsMenuOnLanAndWanCamera() {
		account("menu", "XCAM100201", "XCAM100202");
		MainActivity main = Jobs.signedIn("menu", PW);
		MainSettingActivity set = settings(main, "XCAM100201");
		set.goWifi(null);
		assertStarted(ViewOfSettingWifi.class, "XCAM100201");
		set.goAlarm(null);
		assertStarted(ViewOfSettingAlarm.class, "XCAM100201");
		set.goMail(null);
		assertStarted(ViewOfSettingEmail.class, "XCAM100201");
		set.goSoundWifi(null);
		assertStarted(ViewOfSettingSoundWifi.class, "XCAM100201");
		OnlineService ons = OnlineService.getInstance();
		// The alarm settings are set away from the restore values first, so the check below proves
		// restore wrote them. Key 205 is where the alarm test reads them too.
		ons.setLanSysInfo(1, 205, "sens=0;audio=3;");
		set.restore(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("The camera is restarting", toast());
		assertEquals("sens=2;audio=1;", ons.getLanSysInfo(205, "XCAM100201"));
		set.findViewById(R.id.onkey_update_btn).performClick();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The camera is restarting", clickOk(update));
		// the WAN camera, picked in the title's list
		main.initPopWindow(main.findViewById(R.id.main_dev_title));
		ListView pop = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.popdevlist);
		pop.performItemClick(pop, 1, 1);
		MainSettingActivity wan = settings(main, "XCAM100202");
		wan.goWifi(null);
		Host.settle(10);
		assertEquals("This works only when the camera is on the same local network", toast());
		// Cleared so the next check cannot pass on the toast from the Wi-Fi item.
		ShadowToast.reset();
		wan.findViewById(R.id.onkey_update_btn).performClick();
		Host.settle(10);
		assertEquals("This works only when the camera is on the same local network", toast());
		// Neither WAN item may start a screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** The camera's Wi-Fi shown, the networks it sees listed, one picked, password shown, saved, reboot prompt. */
	@Test
	public void cameraWifiPickSaveReboot() {
		account("wifi", "XCAM100201");
		MainSettingActivity set = settings(Jobs.signedIn("wifi", PW), "XCAM100201");
		set.goWifi(null);
		ViewOfSettingWifi wifi = open(ViewOfSettingWifi.class).get();
		assertEquals("HomeNet", text(wifi.findViewById(R.id.setting_wifi_SSID_text)));
		wifi.SearchWifi(null);
		// peek leaves the intent queued for open() to consume.
		Jobs.await("network list", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ViewOfSettingSelect select = open(ViewOfSettingSelect.class).get();
		ListView nets = select.findViewById(R.id.setting_select_list);
		assertEquals(4, nets.getAdapter().getCount());
		nets.performItemClick(nets, 1, 1);
		select.goBack(null);
		shadowOf(wifi).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("Office-5G", text(wifi.findViewById(R.id.setting_wifi_SSID_text)));
		EditText pwd = wifi.findViewById(R.id.setting_wifi_pwd_edit);
		wifi.ShowPwd(null);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		pwd.setText("office2015");
		// Standard output is captured only while saving, then restored before any assertion.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		wifi.savedata(null);
		System.setOut(out);
		assertFalse(log.toString().contains("office2015")); // the password is kept out of the log
		ShadowDialog.getLatestDialog().findViewById(R.id.reboot_btn).performClick();
		assertTrue(wifi.isFinishing());
		// Everything from mac= to the end is cut, so only the fields chosen here are compared.
		assertEquals("open=1;sid=Office-5G;satype=WPAPSK;entype=TKIP;", wifiOf("XCAM100201").replaceAll("mac=.*", ""));
		// The password is read from the simulated camera, since it is not reported back.
		assertEquals("office2015", ReflectionHelpers.getField(camera("XCAM100201"), "wifiPswd"));
		// switched off, saved, and shown off when opened again
		set.goWifi(null);
		wifi = open(ViewOfSettingWifi.class).get();
		assertEquals("Office-5G", text(wifi.findViewById(R.id.setting_wifi_SSID_text)));
		wifi.setWifiSwitch(null);
		wifi.savedata(null);
		assertTrue(wifiOf("XCAM100201").startsWith("open=0;sid=Office-5G"));
		set.goWifi(null);
		assertEquals(View.GONE, open(ViewOfSettingWifi.class).get().findViewById(R.id.setting_wifi_param_layout).getVisibility());
	}

	/** The alarm settings shown, changed, saved on back and shown again on reopening. */
	@Test
	public void alarmSavedOnBackShownAgain() {
		account("alarm", "XCAM100201");
		MainSettingActivity set = settings(Jobs.signedIn("alarm", PW), "XCAM100201");
		set.goAlarm(null);
		ViewOfSettingAlarm alarm = open(ViewOfSettingAlarm.class).get();
		assertEquals("Medium", text(alarm.findViewById(R.id.setting_alarm_sens_text)));
		// The sound alarm shows an empty level until it is switched on.
		assertEquals("", text(alarm.findViewById(R.id.setting_voicealarm_sens_text)));
		alarm.setVoiceAlarmSens(null);
		alarm.goSens(null);
		ViewOfSettingSelect select = open(ViewOfSettingSelect.class).get();
		ListView levels = select.findViewById(R.id.setting_select_list);
		// Row 2 of the sensitivity list is High.
		levels.performItemClick(levels, 2, 2);
		select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(alarm).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		alarm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(alarm.isFinishing());
		set.goAlarm(null);
		alarm = open(ViewOfSettingAlarm.class).get();
		assertEquals("High", text(alarm.findViewById(R.id.setting_alarm_sens_text)));
		assertEquals("High ((>80dB)", text(alarm.findViewById(R.id.setting_voicealarm_sens_text)));
		// the list left with Back, no row tapped, keeps the level it marks
		alarm.goSens(null);
		select = open(ViewOfSettingSelect.class).get();
		select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(alarm).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("High", text(alarm.findViewById(R.id.setting_alarm_sens_text)));
		// motion alarm off, saved by the back button
		alarm.setAlarm(null);
		alarm.goBack(null);
		assertEquals("sens=0;audio=2;", OnlineService.getInstance().getLanSysInfo(205, "XCAM100201"));
	}

	/** Mail settings edited, test mail, saved on leaving and shown again in their own fields. */
	@Test
	public void mailSavedOnLeavingShownAgainNotSwapped() {
		account("mail", "XCAM100201");
		MainSettingActivity set = settings(Jobs.signedIn("mail", PW), "XCAM100201");
		set.goMail(null);
		ActivityController<ViewOfSettingEmail> mail = open(ViewOfSettingEmail.class);
		ViewOfSettingEmail m = mail.get();
		// The fields are filled when the camera's reply arrives. Typing before port shows 25 would
		// have the reply write over the typed values.
		Jobs.await("mail settings", () -> "25".equals(text(m.findViewById(R.id.setting_email_port_edit))));
		type(m, R.id.setting_email_send_edit, "cam@home.test");
		type(m, R.id.setting_email_receiver_edit, "me@home.test");
		type(m, R.id.setting_email_server_edit, "smtp.home.test");
		type(m, R.id.setting_email_port_edit, "2525");
		type(m, R.id.setting_email_user_edit, "cam");
		type(m, R.id.setting_email_password_edit, "mailpw");
		pick(m, () -> m.goSecurity(null), 1);
		pick(m, () -> m.goPic(null), 2);
		m.sendTestMail(m.findViewById(R.id.setting_email_test_btn));
		assertEquals("Test mail sent to me@home.test", ShadowToast.getTextOfLatestToast());
		assertEquals(1, (int) ReflectionHelpers.getField(camera("XCAM100201"), "testMails"));
		// Leaving the screen is what saves the settings.
		mail.pause().stop().destroy();
		for (int i = 0; i < 2; i++) { // shown again, and again after leaving untouched
			set.goMail(null);
			mail = open(ViewOfSettingEmail.class);
			ViewOfSettingEmail again = mail.get();
			Jobs.await("mail settings", () -> "cam@home.test".equals(text(again.findViewById(R.id.setting_email_send_edit))));
			assertEquals("me@home.test", text(again.findViewById(R.id.setting_email_receiver_edit)));
			assertEquals("smtp.home.test", text(again.findViewById(R.id.setting_email_server_edit)));
			assertEquals("2525", text(again.findViewById(R.id.setting_email_port_edit)));
			assertEquals("SSL", text(again.findViewById(R.id.setting_email_security_edit)));
			assertEquals("2", text(again.findViewById(R.id.setting_email_pic_text)));
			mail.pause().stop().destroy();
		}
		// left before the camera's reply filled the fields: nothing is written over its settings
		set.goMail(null);
		// The screen is built and torn down at once, before any reply could fill its fields.
		Robolectric.buildActivity(ViewOfSettingEmail.class, shadowOf(app()).getNextStartedActivity()).create().start().resume().pause().stop().destroy();
		set.goMail(null);
		ViewOfSettingEmail last = open(ViewOfSettingEmail.class).get();
		// Delivered by hand; the settings saved above must survive it.
		last.OnCallbackFunForLanDate("305", "", 1, 0, 0, ""); // an empty reply is passed over
		Jobs.await("mail settings", () -> "2525".equals(text(last.findViewById(R.id.setting_email_port_edit))));
		assertEquals("cam@home.test", text(last.findViewById(R.id.setting_email_send_edit)));
	}

	/** Camera Wi-Fi search: a camera that sees one network lists it; one that sees none ends the search, and the next tap asks again. */
	@Test
	public void cameraWifiSearchOfOneOrNoNetworks() {
		account("scan", "XCAM100201");
		MainSettingActivity set = settings(Jobs.signedIn("scan", PW), "XCAM100201");
		set.goWifi(null);
		ViewOfSettingWifi wifi = open(ViewOfSettingWifi.class).get();
		// An empty list makes the camera report no networks. The search dialog must then close
		// with no screen started.
		ReflectionHelpers.setField(camera("XCAM100201"), "networks", new String[0]);
		wifi.SearchWifi(null);
		Jobs.await("search ended", () -> !ShadowDialog.getLatestDialog().isShowing());
		ReflectionHelpers.setField(camera("XCAM100201"), "networks", new String[] { "Office-5G;TKIP;WPAPSK" });
		wifi.SearchWifi(null);
		Jobs.await("network list", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ViewOfSettingSelect select = open(ViewOfSettingSelect.class).get();
		ListView nets = select.findViewById(R.id.setting_select_list);
		assertEquals(1, nets.getAdapter().getCount());
		// After a one-network search the progress dialog is closed too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers

	static UserJson account(String name, String... cameras) {
		return Jobs.account(name, PW, cameras);
	}

	/** The cameras the server holds for name, "id" or "id=remark" when the remark is not the id. */
	static String bound(String name) {
		List<String> l = new ArrayList<String>();
		// The account is signed in again, so the list is what the server holds now, not what the
		// screen shows.
		for (DevInfo d : Jobs.signIn(name, PW).getDev_data())
			l.add(d.getDevId().equals(d.getRemark()) ? d.getDevId() : d.getDevId() + "=" + d.getRemark());
		return l.toString();
	}

	/** Taps a row of the side menu. */
	static void menu(MainActivity main, int row) {
		ListView menu = main.findViewById(R.id.lv);
		menu.performItemClick(menu, row, row);
	}

	/** Binds camera by its QR code under name and goes back to MainActivity. */
	static void bindByQr(MainActivity main, String camera, String name) throws Exception {
		menu(main, 2);
		ActivityController<MainDeviceActivity> dev = open(MainDeviceActivity.class);
		Dialog d = scan(dev.get(), camera);
		((EditText) d.findViewById(R.id.devname_edit)).setText(name);
		d.findViewById(R.id.updatename_btn).performClick();
		Host.settle(100);
		backTo(main, dev);
	}

	/** Plays camera (picked already, or the first) and taps settings. */
	static MainSettingActivity settings(MainActivity main, String camera) {
		main.callDevice(main.findViewById(R.id.play_icon));
		// The title shows the camera id once it plays; the settle then lets the play work finish
		// before settings opens.
		Jobs.await("playing " + camera, () -> camera.equals(text(main.findViewById(R.id.main_dev_title))));
		Host.settle(600);
		main.goSetting(null);
		return open(MainSettingActivity.class).get();
	}

	/** The screen the app started last, built and shown as the system would. */
	static <T extends Activity> ActivityController<T> open(Class<T> type) {
		// This takes the intent off the queue, so a screen can be opened only once, and any other
		// started screen must be consumed first.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, plus the post-create and visibility steps.
		return Robolectric.buildActivity(type, intent).setup();
	}

	static void assertStarted(Class<?> type, String camera) {
		// This also consumes the intent, so the next open or assertStarted sees the following
		// screen.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(camera, ((DevInfo) intent.getSerializableExtra("devInfo")).getDevId());
	}

	/** The screen from closes: MainActivity gets its result and comes to the front again. */
	static void backTo(MainActivity main, ActivityController<?> from) {
		// The closing screen is paused before MainActivity gets its result. MainActivity is then
		// paused and resumed, so its onResume runs after the result has arrived, as it would on a
		// device.
		Activity a = from.pause().get();
		shadowOf(main).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.callActivityOnPause(main);
		in.callActivityOnResume(main);
		// The closing screen is stopped and destroyed only after MainActivity is back in front.
		from.stop().destroy();
		Host.settle(600);
	}

	/** Opens the select screen with open, taps row and goes back with it. */
	static void pick(Activity from, Runnable open, int row) {
		open.run();
		ViewOfSettingSelect select = open(ViewOfSettingSelect.class).get();
		ListView list = select.findViewById(R.id.setting_select_list);
		list.performItemClick(list, row, row);
		select.goBack(null);
		shadowOf(from).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	static String clickOk(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return toast();
	}

	static String toast() {
		Host.settle(10);
		return text(ShadowToast.getLatestToast().getView().findViewById(R.id.tvMsg));
	}

	static String wifiOf(String id) {
		return OnlineService.getInstance().getLanSysInfo(204, id);
	}

	/** The simulated camera itself, to read what it holds but does not report. */
	static Object camera(String id) {
		// The simulated cameras live in OnlineService's private list and are matched by their id
		// field. An unknown id fails with that id as the message.
		for (Object c : (List<?>) ReflectionHelpers.getField(OnlineService.getInstance(), "cameras"))
			if (id.equals(ReflectionHelpers.getField(c, "id")))
				return c;
		throw new AssertionError(id);
	}

	/** Taps scan, shows the camera a QR code of p2p://dev/?u=id and hands the scan back; returns the name dialog. */
	static Dialog scan(MainDeviceActivity dev, String id) throws Exception {
		dev.ShowSysScanView(null);
		CaptureActivity capture = Jobs.next(CaptureActivity.class);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A single preview frame is enough; the scanner finishes as soon as it decodes the code.
		shadowOf(camera).invokePreviewCallback(qrFrame("p2p://dev/?u=" + id, size.width, size.height));
		assertTrue(capture.isFinishing());
		// Results are not routed between activities here, so the scanner's result is delivered by
		// hand.
		shadowOf(dev).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return ShadowDialog.getLatestDialog();
	}

	/** An NV21 preview frame showing a QR code of text in its middle. */
	static byte[] qrFrame(String text, int w, int h) throws Exception {
		// The code is three quarters of the shorter edge and centred, leaving a white border round
		// it. For 640x480 the side is 360 and the code starts at x 140, y 60.
		int side = Math.min(w, h) * 3 / 4;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes, so 640x480 gives
		// 460800 bytes. Filling with 128 leaves the chroma neutral grey; the loop below then
		// overwrites only the luma plane.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
				// Dark modules get luma 0 and everything else 255, so pixels outside the code read
				// as white. The cast turns 255 into the byte -1, which a decoder reading unsigned
				// luma sees as 255.
				frame[y * w + x] = (byte) (qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy) ? 0 : 255);
			}
		return frame;
	}
}
