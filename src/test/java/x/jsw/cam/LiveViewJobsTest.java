/*
 * Robolectric tests of MainActivity's live view, camera controls and AP mode, driven as a user
 * would drive them. Each test signs in through Jobs and taps views found by their label text. It
 * then waits in real time while background threads deliver frames and answers; Jobs.await and
 * Host.settle run the main thread during the wait. Results are read from MainActivity's private
 * fields (VideoBit, popupWindow, listView, isWan) and from OnlineService's "calls" and "cameras"
 * through ReflectionHelpers. Native graphics mode gives bitmaps real pixels for frame() to
 * compare. Error-path tests call MainActivity's callback methods directly, and tests that change
 * system properties restore them, and reset OnlineService, in finally.
 */
package x.jsw.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import launcher.Host;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.UI.Global;
import x.jsw.cam.wxapi.WXEntryActivity;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

/** Live view and AP mode, through MainActivity as the user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewJobsTest {
	/**
	 * Every account these tests create uses this password.
	 */
	private static final String PWD = "pw123456";

	@Before
	public void setUp() {
		// Restarts the server, clears the login flags, and stops the timers of main screens opened
		// by earlier tests.
		Jobs.setUp();
	}

	// ---- what the user does

	@Test
	public void playsTheLanCameraAfterSignIn() {
		MainActivity main = main("lan", "XCAM100201");
		// the P2P login's answer asks the bound cameras for their battery
		Jobs.await("P2P login", () -> "40%".equals(text(main, R.id.battery_tv)));
		// Play is found by its label and clicked.
		tap(main, R.string.lbl_play);
		// Runs the pending main-thread work so that the connecting layer is visible when checked.
		Host.settle(0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.call_state_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.video_connecting).getVisibility());
		assertEquals(Jobs.app().getString(R.string.Video_Connecting), text(main, R.id.video_connecting_tv));
		// With null as the old bitmap, any first frame counts.
		awaitNewPicture(main, null);
		assertEquals("XCAM100201", text(main, R.id.main_dev_title));
		// The default stream is 640 wide.
		assertEquals(640, picture(main).getWidth());
	}

	@Test
	public void theTitleListPicksAnotherCamera() {
		MainActivity main = play(main("list", "XCAM100201", "XCAM100202"));
		// Tapping the title opens a popup listing the bound cameras.
		main.findViewById(R.id.main_dev_title).performClick();
		PopupWindow popup = ReflectionHelpers.getField(main, "popupWindow");
		assertTrue(popup.isShowing());
		ListView list = ReflectionHelpers.getField(main, "listView");
		assertEquals(2, list.getAdapter().getCount());
		// Picking row 1 closes the popup; the camera changes only when play is tapped.
		pick(main, 1);
		assertFalse(popup.isShowing());
		// Kept so that awaitNewPicture waits for a bitmap from the new call rather than the old
		// one.
		Bitmap lan = picture(main);
		tap(main, R.string.lbl_play);
		Jobs.await("title", () -> "XCAM100202".equals(text(main, R.id.main_dev_title)));
		awaitNewPicture(main, lan);
		// The second camera is reached through the P2P service, not the LAN.
		assertTrue("through the P2P service", ReflectionHelpers.<Boolean>getField(main, "isWan"));
	}

	@Test
	public void theStreamSwitchCallsAgainAtTheOtherSize() {
		MainActivity main = play(main("stream", "XCAM100201"));
		Bitmap hd = picture(main);
		// radiobutton1 calls again at 320×180, and radiobutton2 goes back to 640 wide; each switch
		// brings a new bitmap.
		main.findViewById(R.id.radiobutton1).performClick();
		awaitNewPicture(main, hd);
		assertEquals(320, picture(main).getWidth());
		assertEquals(180, picture(main).getHeight());
		Bitmap sd = picture(main);
		main.findViewById(R.id.radiobutton2).performClick();
		awaitNewPicture(main, sd);
		assertEquals(640, picture(main).getWidth());
	}

	@Test
	public void holdingAnArrowPansAndTheCentreCruises() {
		MainActivity main = play(main("ptz", "XCAM100201"));
		int[] before = frame(main);
		View left = main.findViewById(R.id.button_ptz_left);
		// Holding the arrow down keeps the camera turning until the finger is lifted.
		touch(left, MotionEvent.ACTION_DOWN);
		Jobs.await("the view to move", () -> !Arrays.equals(before, frame(main)));
		touch(left, MotionEvent.ACTION_UP);
		// Lets frames already in flight land before the still picture is taken.
		pause(300);
		int[] stopped = frame(main);
		pause(500);
		assertArrayEquals("released: the camera stands", stopped, frame(main));
		// The centre button starts a cruise, which keeps the view changing with no finger held.
		main.findViewById(R.id.button_ptz_center).performClick();
		Jobs.await("the cruise to move", () -> !Arrays.equals(stopped, frame(main)));
		int[] cruising = frame(main);
		Jobs.await("the cruise to go on", () -> !Arrays.equals(cruising, frame(main)));
	}

	@Test
	public void snapshotWritesThePictureAsPng() throws IOException {
		MainActivity main = play(main("snap", "XCAM100201"));
		// The day folder the app writes into, named by today's date.
		File dir = today();
		List<File> before = files(dir, ".png");
		tap(main, R.string.lbl_snapshot);
		List<File> after = files(dir, ".png");
		// Only files made by this tap remain.
		after.removeAll(before);
		assertEquals(1, after.size());
		Bitmap png = BitmapFactory.decodeFile(after.get(0).getPath());
		Bitmap shown = picture(main);
		assertEquals(640, png.getWidth());
		assertEquals(360, png.getHeight());
		// 356 is 360 less the 4 rows that frame() leaves out, so the bar is not compared.
		int[] px = new int[640 * 356];
		png.getPixels(px, 0, 640, 0, 0, 640, 356);
		assertArrayEquals("the picture on screen", frame(main), px);
		// Deleted so later tests start from the same file set.
		Files.delete(after.get(0).toPath());
	}

	@Test
	public void recordStartAndStopWriteAnAvi() throws IOException {
		MainActivity main = play(main("rec", "XCAM100201"));
		File dir = today();
		List<File> before = files(dir, ".avi");
		tap(main, R.string.lbl_record);
		assertTrue(toasted(R.string.DeviceList_CallDevice_Record));
		// Gives the recording a second of frames.
		pause(1000);
		tap(main, R.string.lbl_record);
		assertTrue(toasted(R.string.Video_Record_Success));
		List<File> after = files(dir, ".avi");
		after.removeAll(before);
		assertEquals(1, after.size());
		byte[] avi = Files.readAllBytes(after.get(0).toPath());
		// An AVI is a RIFF file: bytes 0 to 3 are "RIFF" and bytes 8 to 11 the form type "AVI ".
		assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
		assertEquals("AVI ", new String(avi, 8, 4, "US-ASCII"));
		assertTrue("frames in it: " + avi.length, avi.length > 2000);
		Files.delete(after.get(0).toPath());
	}

	@Test
	public void listenStartsAndStopsTheCamerasSound() {
		MainActivity main = play(main("listen", "XCAM100201"));
		AtomicInteger sound = new AtomicInteger();
		// Sums the bytes written to any AudioTrack; it is removed in finally so it does not count
		// in later tests.
		ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> sound.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(heard);
		try {
			tap(main, R.string.lbl_listen);
			assertTrue(toasted(R.string.DeviceList_CallDevice_Audio));
			Jobs.await("the camera's sound", () -> sound.get() > 0);
			tap(main, R.string.lbl_listen);
			assertTrue(toasted(R.string.DeviceList_CallDevice_Audio_Stop));
			// Writes already queued may still land; after that, 600 ms more must add nothing.
			pause(300);
			int heardSoFar = sound.get();
			pause(600);
			assertEquals("silent after stop", heardSoFar, sound.get());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(heard);
		}
	}

	@Test
	public void batteryReportsShowAndChargeThroughTheActionSheet() {
		MainActivity main = play(main("charge", "XCAM100201"));
		Jobs.await("battery report", () -> "40%".equals(text(main, R.id.battery_tv)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.battery_info).getVisibility());
		// Tapping the battery area opens the charge action sheet.
		main.findViewById(R.id.battery_layout).performClick();
		Host.settle(0);
		tap(main, R.string.Video_Charger_OK);
		Host.settle(0);
		// Confirming removes the sheet's fragment, tagged "actionSheet".
		assertNull("the sheet closed", main.getSupportFragmentManager().findFragmentByTag("actionSheet"));
		Jobs.await("the camera charging", () -> "70%".equals(text(main, R.id.battery_tv)));
	}

	@Test
	public void withoutACameraTheControlsSayNoDevice() {
		MainActivity main = main("nocam");
		for (int label : new int[] { R.string.lbl_snapshot, R.string.lbl_record, R.string.lbl_listen,
				R.string.lbl_settings }) {
			// Reset before each tap so the toast checked is the one this tap made.
			ShadowToast.reset();
			tap(main, label);
			assertTrue(Jobs.app().getString(label), toasted(R.string.Toast_NoDevice));
		}
		ShadowToast.reset();
		touch(main.findViewById(R.id.button_ptz_up), MotionEvent.ACTION_DOWN);
		assertTrue("arrow", toasted(R.string.Toast_NoDevice));
		ShadowToast.reset();
		main.findViewById(R.id.button_ptz_center).performClick();
		assertTrue("cruise", toasted(R.string.Toast_NoDevice));
		ShadowToast.reset();
		main.findViewById(R.id.radiobutton1).performClick();
		assertTrue("stream", toasted(R.string.Toast_NoDevice));
		// Charging with no camera asserts nothing; the taps must simply not throw.
		main.findViewById(R.id.battery_layout).performClick();
		Host.settle(0);
		tap(main, R.string.Video_Charger_OK);
		tap(main, R.string.lbl_play);
		Host.settle(0);
		assertEquals("play does nothing", View.VISIBLE, main.findViewById(R.id.play_icon).getVisibility());
		// the side menu's sound Wi-Fi item asks to add a camera first
		ListView menu = main.findViewById(R.id.lv);
		// Item 3 clicked directly on the list, without a row view.
		menu.performItemClick(null, 3, 3);
		Host.settle(0);
		android.app.AlertDialog bind = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(Jobs.app().getString(R.string.Video_Unbind), shadowOf(bind).getMessage().toString());
		bind.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainDeviceActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra("scan", false));
	}

	@Test
	public void theHelpDialogShowsAndATapCloses() {
		MainActivity main = main("help", "XCAM100201");
		tap(main, R.string.lbl_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		View title = find(help.getWindow().getDecorView(), Jobs.app().getString(R.string.lbl_video_help_title));
		assertNotNull(title);
		((View) title.getParent()).performClick();
		assertFalse(help.isShowing());
		tap(main, R.string.lbl_close);
		// The close label hides the help layer on the main screen.
		assertEquals(View.GONE, main.findViewById(R.id.call_help_layout).getVisibility());
	}

	@Test
	public void twoBacksExit() {
		MainActivity main = play(main("exit", "XCAM100201"));
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// onKeyDown returns false for keys it does not handle.
		assertFalse("other keys go on to the system", main.onKeyDown(volume.getKeyCode(), volume));
		// The first back only shows the press-again toast.
		back(main);
		assertTrue(toasted(R.string.app_exit_again));
		assertFalse(main.isFinishing());
		SecurityManager previous = System.getSecurityManager();
		// NoExit makes the System.exit of the second back throw a SecurityException instead of
		// ending the JVM; the previous manager is restored in finally.
		System.setSecurityManager(new NoExit());
		try {
			back(main);
			fail("the second back did not exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		assertTrue(main.isFinishing());
		// Exiting drops the video bitmap and ends every open call.
		assertNull("video stopped", ReflectionHelpers.getField(main, "VideoBit"));
		Map<?, ?> calls = ReflectionHelpers.getField(OnlineService.getInstance(), "calls");
		assertTrue("the SDK quit", calls.isEmpty());
	}

	@Test
	public void apModePlaysTheBoundCameraFoundOnTheLan() {
		MainActivity main = apMain("XCAM100201");
		awaitNewPicture(main, null);
		// "Door" is the name that saved() stored for the camera.
		assertEquals("Door", text(main, R.id.main_dev_title));
		assertTrue(JswUtil.isAp);
		assertFalse("no sign-in", JswUtil.isLogin);
		Map<?, ?> calls = ReflectionHelpers.getField(OnlineService.getInstance(), "calls");
		// Exactly one call is open at the camera.
		assertEquals("one video call open at the camera", 1, calls.size());
	}

	// ---- the rules and error paths they rest on

	/** Without a cloud answer the start opens MainActivity unsigned: no P2P login, the network dialog instead. */
	@Test
	public void withoutTheCloudMainShowsTheNetworkDialog() {
		// Points the cloud address at a local port with no cloud behind it, so the start gets no
		// answer; finally restores the real server.
		System.setProperty("x.jsw.cam.server", "http://127.0.0.1:9");
		saved("offline", "XCAM100201");
		MainActivity main;
		try {
			main = startedMain();
			Host.settle(0);
		} finally {
			System.setProperty("x.jsw.cam.server", Jobs.server.baseUrl());
		}
		android.app.AlertDialog bad = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(Jobs.app().getString(R.string.Video_Network_Exception), shadowOf(bad).getMessage().toString());
		assertTrue(bad.isShowing());
		assertFalse(JswUtil.isLogin);
		// No P2P login happened, so no battery report came.
		assertEquals("", text(main, R.id.battery_tv));
		// Menu item 2 opens the device screen even when signed out.
		CameraJobsTest.menu(main, 2);
		assertEquals(MainDeviceActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Play: a camera already playing, one that is offline, and controls before the call connects. */
	@Test
	public void playRefusesTheSameCameraAndReportsAnOfflineOne() {
		MainActivity main = play(main("branches", "XCAM100201", "XCAM100203"));
		main.findViewById(R.id.main_dev_title).performClick();
		// Row 0 is the camera already playing, so only a toast results.
		pick(main, 0);
		assertTrue(toasted(R.string.DeviceList_Useing_Message));
		main.findViewById(R.id.main_dev_title).performClick();
		// Row 1 is XCAM100203; playing it reports "not connected", and the first camera keeps its
		// title.
		pick(main, 1);
		tap(main, R.string.lbl_play);
		Jobs.await("offline camera", () -> toasted(R.string.Device_NotCinnect));
		assertEquals("still the first camera", "XCAM100201", text(main, R.id.main_dev_title));
		// a new call that has not connected yet: nothing to record or listen to
		main.findViewById(R.id.radiobutton1).performClick();
		tap(main, R.string.lbl_record);
		assertTrue(toasted(R.string.app_failed));
		tap(main, R.string.lbl_listen);
		assertTrue(toasted(R.string.DeviceList_CallDevice_Audio_Fail));
	}

	/** A WAN-only camera turns through setWanPTZ and reports its battery through the P2P service. */
	@Test
	public void aWanCameraTurnsAndReportsThroughTheP2PService() {
		// XCAM100202 is reached only over the WAN, so both the battery report and the arrows go
		// through the P2P service.
		MainActivity main = play(main("wan", "XCAM100202"));
		Jobs.await("battery", () -> "40%".equals(text(main, R.id.battery_tv)));
		int[] before = frame(main);
		View right = main.findViewById(R.id.button_ptz_right);
		touch(right, MotionEvent.ACTION_DOWN);
		Jobs.await("the view to move", () -> !Arrays.equals(before, frame(main)));
		touch(right, MotionEvent.ACTION_UP);
	}

	/** A frame with no surface to draw on, and a late one of the call a stream switch closed, draw nothing. */
	@Test
	public void framesWithoutSurfaceOrAfterStopDrawNothing() {
		MainActivity main = play(main("late", "XCAM100201"));
		// A 640×360 buffer of 2 bytes per pixel sent under a name that is not playing; there are
		// no assertions, so the calls must not throw.
		main.OnCallbackFunForDataServer("late", ByteBuffer.wrap(new byte[640 * 360 * 2]), 640, 360, 0, 0);
		// The switch closes the call, so the second frame arrives for a stopped call.
		main.findViewById(R.id.radiobutton1).performClick();
		main.OnCallbackFunForDataServer("late", ByteBuffer.wrap(new byte[640 * 360 * 2]), 640, 360, 0, 0);
	}

	/** A late state answer for another bound camera leaves the one playing; one for it, empty password, calls it again. */
	@Test
	public void stateAnswersCallOnlyTheCameraAskedFor() {
		MainActivity main = play(main("state", "XCAM100202", "XCAM100201"));
		// A state answer (code 119) for the other bound camera, XCAM100201, while XCAM100202
		// plays: nothing changes.
		main.OnCallbackFunForComData(119, 0, 0, "devid=XCAM100201;pwd=888888;status=1;devtype=H264;audiotype=G711");
		Host.settle(600);
		assertEquals("XCAM100202", text(main, R.id.main_dev_title));
		// The same answer for the playing camera, with an empty password, drops the bitmap at once
		// and starts a new call.
		main.OnCallbackFunForComData(119, 0, 0, "devid=XCAM100202;pwd=;status=1;devtype=H264;audiotype=PCM");
		assertNull("called again", picture(main));
		awaitNewPicture(main, null);
	}

	/** AP mode with two bound cameras on the LAN plays one of them, one call. */
	@Test
	public void apModeWithTwoBoundCamerasCallsOne() throws IOException {
		File cams = File.createTempFile("cameras", ".txt");
		// Two cameras on the LAN, one line each with comma-separated fields; OnlineService.reset()
		// reloads them from the file named by the property.
		Files.write(cams.toPath(), "XCAM100201, 1, H264, PCM, lan\nXCAM100204, 1, H264, PCM, lan\n".getBytes("UTF-8"));
		System.setProperty(OnlineService.CAMERAS_PROPERTY, cams.getPath());
		try {
			OnlineService.reset();
			// The second camera is saved as bound too, yet only one of them is called.
			new Device(Jobs.app()).insert("XCAM100204", "Yard", "ap");
			MainActivity main = apMain("XCAM100201");
			awaitNewPicture(main, null);
			assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(OnlineService.getInstance(), "calls")).size());
		} finally {
			System.clearProperty(OnlineService.CAMERAS_PROPERTY);
			OnlineService.reset();
			cams.delete();
		}
	}

	/** The charge sheet: Cancel, its title button and a tap beside it close it without charging. */
	@Test
	public void theChargeSheetChargesOnlyOnItsConfirmButton() {
		MainActivity main = play(main("sheet", "XCAM100201"));
		// The first camera the service knows; its "charging" field shows whether a charge was
		// sent.
		Object camera = ((List<?>) ReflectionHelpers.getField(OnlineService.getInstance(), "cameras")).get(0);
		for (String button : new String[] { "cancel", "title", "beside" }) {
			main.findViewById(R.id.battery_layout).performClick();
			Host.settle(0);
			android.support.v4.app.Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("actionSheet");
			if (button.equals("cancel"))
				tap(main, R.string.app_cannel);
			else if (button.equals("title"))
				tap(main, R.string.Video_Charger);
			else
				sheet.getView().findViewById(10).performClick();
			Host.settle(0);
			assertNull(button, main.getSupportFragmentManager().findFragmentByTag("actionSheet"));
			// None of the three ways sends a charge.
			assertFalse(button, ReflectionHelpers.<Boolean>getField(camera, "charging"));
		}
	}

	/** 106 / 107 / 108 are 40% / 70% / 100%; a LAN report counts only while a call runs. */
	@Test
	public void batteryReportsMapToTheViews() {
		MainActivity main = main("levels", "XCAM100201");
		Jobs.await("P2P login", () -> "40%".equals(text(main, R.id.battery_tv)));
		// A LAN report that arrives before any call is ignored.
		main.OnCallbackFunForLanDate("302", "", 108, 105, 0, "");
		assertEquals("no call yet", "40%", text(main, R.id.battery_tv));
		play(main);
		main.OnCallbackFunForLanDate("302", "", 107, 105, 0, "");
		assertEquals("70%", text(main, R.id.battery_tv));
		main.OnCallbackFunForLanDate("302", "", 108, 105, 0, "");
		assertEquals("100%", text(main, R.id.battery_tv));
		// A report through the P2P service carries the level in its second argument and counts
		// with or without a call.
		main.OnCallbackFunForComData(107, 107, 105, "");
		assertEquals("70%", text(main, R.id.battery_tv));
		main.OnCallbackFunForComData(107, 106, 105, "");
		assertEquals("40%", text(main, R.id.battery_tv));
	}

	/** AP mode with the bound camera not on the LAN: "not connected"; the user panel leads to sign-in. */
	@Test
	public void apModeWithoutTheCameraSaysNotConnected() throws IOException {
		File cams = File.createTempFile("cameras", ".txt");
		// The only camera is WAN-only, so in AP mode it is not found on the LAN.
		Files.write(cams.toPath(), "XCAM100202, 123456, H264, PCM, wan\n".getBytes("UTF-8"));
		System.setProperty(OnlineService.CAMERAS_PROPERTY, cams.getPath());
		try {
			OnlineService.reset();
			MainActivity main = apMain("XCAM100202");
			Host.settle(0);
			assertTrue(toasted(R.string.Device_NotCinnect));
			// The user panel leads to the sign-in screen and finishes main.
			main.findViewById(R.id.UserInfolayout).performClick();
			assertEquals(WXEntryActivity.class.getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(main.isFinishing());
		} finally {
			System.clearProperty(OnlineService.CAMERAS_PROPERTY);
			OnlineService.reset();
			cams.delete();
		}
	}

	// ---- helpers

	/** Signs in with an account bound to the cameras, as the start does with a saved account. */
	private static MainActivity main(String user, String... cameras) {
		Jobs.account(user, PWD, cameras);
		MainActivity main = Jobs.signedIn(user, PWD);
		// The user name shown on screen marks sign-in as finished.
		Jobs.await("user name", () -> user.equals(text(main, R.id.main_user_name)));
		return main;
	}

	private static MainActivity play(MainActivity main) {
		// Plays whichever camera the title shows and waits for its first frame.
		tap(main, R.string.lbl_play);
		awaitNewPicture(main, null);
		return main;
	}

	/** A saved account (not first run) whose camera the phone remembers. */
	private static void saved(String user, String camera) {
		// With isFirstIn false the start skips the first-run screens.
		Jobs.app().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		new Account(Jobs.app()).insert("", user, PWD, "0");
		SharedPreferencesMaganger.setUser(Jobs.app(), user);
		// The device's name "Door" is what the title shows in AP mode.
		new Device(Jobs.app()).insert(camera, "Door", user);
	}

	/** The start, run to the MainActivity it opens after its wait. */
	private static MainActivity startedMain() {
		Robolectric.buildActivity(StartupActivity.class).setup();
		// The start opens main only after a wait. peek does not remove the intent, so Jobs.next
		// can still take it.
		Jobs.await("the start to open main", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return Jobs.next(MainActivity.class);
	}

	/** The phone on the camera's access point (gateway 192.168.100.2), a camera bound before. */
	private static MainActivity apMain(String camera) {
		DhcpInfo dhcp = new DhcpInfo();
		// A gateway on the camera's network is what puts the app into AP mode.
		dhcp.gateway = 0x0264A8C0;
		shadowOf((WifiManager) Jobs.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		saved("ap", camera);
		return startedMain();
	}

	/** Waits for a new call's first frame: the connecting layer gone and the picture in a new video bitmap. */
	private static void awaitNewPicture(MainActivity main, Bitmap old) {
		// The first pixel must also not be opaque black, so a new bitmap that has not been drawn
		// into yet does not count.
		Jobs.await("frames", () -> main.findViewById(R.id.call_state_layout).getVisibility() == View.GONE
				&& picture(main) != null && picture(main) != old && frame(main)[0] != 0xFF000000);
	}

	private static Bitmap picture(MainActivity main) {
		return ReflectionHelpers.getField(main, "VideoBit");
	}

	/** The picture MainActivity holds now, without the running bar along its bottom edge. */
	private static int[] frame(MainActivity main) {
		Bitmap b = picture(main);
		// No bitmap gives null, which Arrays.equals compares without failing.
		if (b == null)
			return null;
		// For 640×360 this is 640×356 pixels.
		int[] px = new int[b.getWidth() * (b.getHeight() - 4)];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight() - 4);
		return px;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Taps the button showing that label. */
	private static void tap(MainActivity main, int label) {
		// Matches the label exactly; the assertion names the label that was not found.
		View v = find(main.getWindow().getDecorView(), Jobs.app().getString(label));
		assertNotNull("no button " + Jobs.app().getString(label), v);
		v.performClick();
	}

	private static View find(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text that contains the label, ignoring case, so the loop
		// keeps only an exact match.
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (((TextView) v).getText().toString().equals(label))
				return v;
		return null;
	}

	/** Picks a row of the title's device list. */
	private static void pick(MainActivity main, int row) {
		ListView list = ReflectionHelpers.getField(main, "listView");
		// The row view comes from the adapter, so no laid-out child is needed.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	private static void touch(View v, int action) {
		// A single event at (5, 5) in the view; the button reacts to down and up separately.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	private static void back(MainActivity main) {
		// Only a key-down is sent, which is what MainActivity's back handling reacts to.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static boolean toasted(int res) {
		// Custom toasts carry their text in the R.id.tvMsg view.
		return ShadowToast.showedCustomToast(Jobs.app().getString(res), R.id.tvMsg);
	}

	private static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Waits through Jobs.await so the main thread keeps running during the pause.
		Jobs.await("time", () -> System.currentTimeMillis() >= end);
	}

	private static File today() {
		// The same yyyy-MM-dd folder under Global.root where snapshots and recordings are written.
		return new File(Global.root + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	private static List<File> files(File dir, String ending) {
		List<File> list = new ArrayList<File>();
		File[] all = dir.listFiles();
		// A folder that does not exist yet gives an empty list.
		for (File f : all == null ? new File[0] : all)
			if (f.getName().endsWith(ending))
				list.add(f);
		return list;
	}

	/** Keeps System.exit from ending the test JVM. */
	private static final class NoExit extends SecurityManager {
		/**
		 * Both checkPermission overrides allow everything, so only exit is blocked.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// The message carries the status, for example "exit 0".
			throw new SecurityException("exit " + status);
		}
	}
}
