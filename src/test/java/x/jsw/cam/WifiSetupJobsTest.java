package x.jsw.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static x.jsw.cam.CameraJobsTest.account;
import static x.jsw.cam.CameraJobsTest.app;
import static x.jsw.cam.CameraJobsTest.backTo;
import static x.jsw.cam.CameraJobsTest.bindByQr;
import static x.jsw.cam.CameraJobsTest.camera;
import static x.jsw.cam.CameraJobsTest.menu;
import static x.jsw.cam.CameraJobsTest.open;
import static x.jsw.cam.CameraJobsTest.text;
import static x.jsw.cam.CameraJobsTest.toast;
import static x.jsw.cam.CameraJobsTest.type;
import static x.jsw.cam.CameraJobsTest.wifiOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import launcher.Host;

import x.jsw.cam.Bean.DevInfo;

/** A new camera gets the phone's Wi-Fi by sound or smart link (wizard and single pages). */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupJobsTest {
	private static final String SETUP = "XCAM100203";

	@Before
	public void setUp() {
		Jobs.setUp();
		// the phone is on the home network (WPA2)
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", 2412, -40)));
	}

	/** Sound wizard: the camera bound by QR gets the Wi-Fi by the wizard's tones; the page returns it and MainActivity plays it. */
	@Test
	public void soundWizardJoinsBoundCameraAndMainPlaysIt() throws Exception {
		account("sound", "XCAM100201");
		MainActivity main = Jobs.signedIn("sound", CameraJobsTest.PW);
		bindByQr(main, SETUP, "Porch");
		menu(main, 3);
		ActivityController<ViewOfSettingWifiNew> c = open(ViewOfSettingWifiNew.class);
		ViewOfSettingWifiNew w = c.get();
		w.showNext(null);
		assertEquals("HomeNet", text(w.findViewById(R.id.ssid_text)));
		type(w, R.id.wifi_pwd, "home2015net");
		w.showNext(null);
		w.showNext(null);
		w.setWifi(null);
		Jobs.await("camera on the Wi-Fi", () -> wifiOf(SETUP).startsWith("open=1;sid=HomeNet;"));
		assertEquals("home2015net", ReflectionHelpers.getField(camera(SETUP), "wifiPswd"));
		w.showNext(null);
		Jobs.await("page closed", w::isFinishing);
		assertEquals(SETUP, ((DevInfo) shadowOf(w).getResultIntent().getSerializableExtra("devInfo")).getDevId());
		backTo(main, c);
		assertEquals("Porch", text(main.findViewById(R.id.main_dev_title)));
		Jobs.await("frames", () -> main.findViewById(R.id.call_state_layout).getVisibility() == View.GONE);
	}

	/** Sound wizard rules: a short password is refused; with no camera just bound the first LAN answer closes the page empty. */
	@Test
	public void soundWizardRefusesShortPasswordAndWithoutNewCameraClosesEmpty() throws Exception {
		account("wizard", "XCAM100201");
		MainActivity main = Jobs.signedIn("wizard", CameraJobsTest.PW);
		menu(main, 3);
		ActivityController<ViewOfSettingWifiNew> c = open(ViewOfSettingWifiNew.class);
		ViewOfSettingWifiNew w = c.get();
		w.showNext(null);
		type(w, R.id.wifi_pwd, "home201");
		w.showNext(null);
		w.showNext(null);
		w.setWifi(null);
		assertEquals("The Wi-Fi password must have at least 8 characters", toast());
		assertEquals(View.GONE, w.findViewById(R.id.sound_step_4_pb).getVisibility());
		w.showNext(null);
		Jobs.await("page closed", w::isFinishing);
		assertNull(shadowOf(w).getResultIntent().getExtras());
		assertEquals("", wifiOf(SETUP));
		backTo(main, c);
		assertEquals("XCAM100201", text(main.findViewById(R.id.main_dev_title)));
	}

	/** Sound wizard pages: back from the sound page to the first while it animates; sending again after a pause; leaving. */
	@Test
	public void soundWizardStepsBackSendsAgainAndLeaves() throws Exception {
		ActivityController<ViewOfSettingWifiNew> c = Robolectric.buildActivity(ViewOfSettingWifiNew.class).setup();
		ViewOfSettingWifiNew w = c.get();
		w.showNext(null);
		w.showNext(null);
		Jobs.await("sound page frames", () -> (int) ReflectionHelpers.getField(w, "animIndex") > 1);
		w.showPrevious(null);
		w.showPrevious(null);
		View step1 = w.findViewById(R.id.sound_step_1_img);
		Drawable frame = step1.getBackground();
		Jobs.await("first page frame", () -> step1.getBackground() != frame);
		w.showNext(null);
		type(w, R.id.wifi_pwd, "home2015net");
		w.showNext(null);
		w.showNext(null);
		w.setWifi(null);
		c.pause().resume();
		w.setWifi(null);
		Host.settle(2500);
		assertEquals(2, ((ProgressBar) w.findViewById(R.id.sound_step_4_pb)).getProgress());
		c.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(w, "animTimer"));
	}

	/** The smart-link wizard: the same by smart link (menu item 4). */
	@Test
	public void smartLinkWizardJoinsBoundCameraAndMainPlaysIt() throws Exception {
		account("smart", "XCAM100201");
		MainActivity main = Jobs.signedIn("smart", CameraJobsTest.PW);
		bindByQr(main, SETUP, "Shed");
		menu(main, 4);
		ActivityController<ViewOfSettingWifiNew> c = open(ViewOfSettingWifiNew.class);
		ViewOfSettingWifiNew w = c.get();
		w.showNext(null);
		assertEquals("One-key Wi-Fi setup", text(w.findViewById(R.id.setwifi_btn)));
		type(w, R.id.wifi_pwd, "home2015net");
		w.showNext(null);
		Jobs.await("camera on the Wi-Fi", () -> wifiOf(SETUP).startsWith("open=1;sid=HomeNet;"));
		assertEquals("home2015net", ReflectionHelpers.getField(camera(SETUP), "wifiPswd"));
		Jobs.await("page closed", w::isFinishing);
		backTo(main, c);
		assertEquals("Shed", text(main.findViewById(R.id.main_dev_title)));
	}

	/** The single sound page (settings menu) plays what was typed; a short password is refused. */
	@Test
	public void soundPageSendsWhatWasTyped() throws Exception {
		account("spage", "XCAM100201");
		MainSettingActivity set = CameraJobsTest.settings(Jobs.signedIn("spage", CameraJobsTest.PW), "XCAM100201");
		set.goSoundWifi(null);
		ViewOfSettingSoundWifi s = open(ViewOfSettingSoundWifi.class).get();
		assertEquals("HomeNet", text(s.findViewById(R.id.ssid_text)));
		type(s, R.id.wifi_pwd, "short");
		s.setWifi(null);
		assertEquals("The Wi-Fi password must have at least 8 characters", toast());
		type(s, R.id.wifi_pwd, "typed2015pw");
		s.setWifi(null);
		Host.settle(10);
		assertEquals(View.VISIBLE, s.findViewById(R.id.sound_sending_layout).getVisibility());
		Jobs.await("camera on the Wi-Fi", () -> wifiOf(SETUP).startsWith("open=1;sid=HomeNet;"));
		assertEquals("typed2015pw", ReflectionHelpers.getField(camera(SETUP), "wifiPswd"));
		s.goBack(null);
		assertEquals(0, s.bSendVocie);
	}

	/** The single smart-link page (nothing in the app opens it) sends the network and password typed. */
	@Test
	public void smartLinkPageSendsWhatWasTyped() {
		ViewOfSettingSmartLink s = Robolectric.buildActivity(ViewOfSettingSmartLink.class).setup().get();
		assertEquals("HomeNet", text(s.findViewById(R.id.smart_ssid_text)));
		type(s, R.id.smart_ssid_text, "Office-5G");
		type(s, R.id.smart_wifi_pwd, "office2015");
		s.findViewById(R.id.smartlink_ok).performClick();
		Host.settle(10);
		assertEquals(View.VISIBLE, s.findViewById(R.id.sound_sending_layout).getVisibility());
		Jobs.await("camera on the Wi-Fi", () -> wifiOf(SETUP).startsWith("open=1;sid=Office-5G;satype=WPAPSK;entype=TKIP;"));
		assertEquals("office2015", ReflectionHelpers.getField(camera(SETUP), "wifiPswd"));
		s.goBack(null);
		assertTrue(s.isFinishing());
	}
}
