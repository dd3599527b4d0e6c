/*
 * Drives the account screens as a user would under Robolectric: first start and guide, sign-in by
 * password, QQ and WeChat, registration, password reset by code, profile and avatar edits, phone
 * change and logout. Each test instance gets a fresh user name from a static counter, so accounts
 * that tests create on the server stay apart. Results are judged by toasts, by the next started
 * activity, by the saved Account row, and by a direct sign-in that reads what the server stored.
 * The helpers find controls by visible label and click the nearest clickable ancestor. They also
 * hand a finished child's result back to its parent by hand.
 */
package x.jsw.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import launcher.Host;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.UI.Global;
import x.jsw.cam.wxapi.WXEntryActivity;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

/** Start, sign-in (password, QQ, WeChat), register, password reset, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private static int users;
	/** A user name of its own for each test. */
	private final String name = "anna" + (++users) + "@mail.example";

	@Before
	public void setUp() {
		Jobs.setUp();
	}

	@After
	public void tearDown() {
		// These hold "id|nickname", the account the QQ or WeChat login answers with. Clearing them
		// matters because without one the login answers as cancelled, which
		// qqAndWeChatCancelledOrRefused relies on.
		System.clearProperty("x.jsw.cam.qq");
		System.clearProperty("x.jsw.cam.wechat");
	}

	// ---- what the user does

	@Test
	public void startFirstRunGuideThenLoginThenSavedAccountOpensMain() {
		Robolectric.buildActivity(StartupActivity.class).setup();
		// The guide is not started during setup, so the test waits until some activity has been
		// started.
		Jobs.await("the guide", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		GuideActivity guide = Jobs.next(GuideActivity.class);
		guide.findViewById(R.id.guide_start).performClick();
		// Tapping start closes the guide, opens login and stores isFirstIn as false, so later
		// starts skip the guide.
		assertTrue(guide.isFinishing());
		Jobs.next(WXEntryActivity.class);
		assertFalse(Jobs.app().getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));

		Jobs.account(name, "pw1", "XCAM100201");
		MainActivity main = Jobs.signedIn(name, "pw1");
		Jobs.await("user name", () -> name.equals(text(main, R.id.main_user_name)));

		// MainActivity fetched the ad: the next start shows it, the one after that only the splash (once a day)
		File ad = new File(Global.AD_PATH, "ad.jpg");
		Jobs.await("the ad", ad::exists);
		SharedPreferencesMaganger.setAdDate(Jobs.app(), "2000-01-01"); // a new day (an earlier start may have shown it)
		assertNotNull(splash().getDrawable());
		assertNull(splash().getDrawable());
	}

	private static ImageView splash() {
		// Each call builds a new StartupActivity and returns its splash view; whether that view
		// holds a drawable is what tells the two starts apart.
		return Robolectric.buildActivity(StartupActivity.class).setup().get().findViewById(R.id.startup);
	}

	@Test
	public void signInWithNameAndPassword() {
		Jobs.account(name, "pw1", "XCAM100201", "XCAM100202");
		WXEntryActivity login = login();
		type(login, R.id.username_edit, name);
		type(login, R.id.password_edit, "pw1");
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		assertEquals(login.getString(R.string.Login_Success), toast());
		MainActivity main = Jobs.next(MainActivity.class);
		// Flag "0" marks a saved password account, "1" a QQ or WeChat one, and "" means no account
		// is saved, as the later checks in this class use it.
		Account saved = new Account(Jobs.app()).GetDefault();
		assertEquals("0", saved.getFlag());
		assertEquals(name, saved.getUserName());
		assertEquals("pw1", saved.getPassWord());
		assertEquals(name, SharedPreferencesMaganger.getUser(Jobs.app()));
		Jobs.await("user name", () -> name.equals(text(main, R.id.main_user_name)));
		assertEquals(2, new Device(Jobs.app()).GetDevList(name).size()); // the user's cameras, as MainActivity keeps them
		assertEquals("pw1", new Account(Jobs.app()).Get(name).getPassWord());
		// Deleting by user id brings GetDefault back to the empty flag.
		assertTrue(new Account(Jobs.app()).Del(saved.getUserId()));
		assertEquals("", new Account(Jobs.app()).GetDefault().getFlag());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void signInWithQQ() {
		// The part before "|" becomes the saved user id; the part after is the nickname shown on
		// the main screen.
		System.setProperty("x.jsw.cam.qq", "QQ0001|Qiang");
		WXEntryActivity login = login();
		tap(login, R.string.lbl_login_qq);
		Host.settle(0);
		MainActivity main = Jobs.next(MainActivity.class);
		Jobs.await("nickname", () -> "Qiang".equals(text(main, R.id.main_user_name)));
		Account saved = new Account(Jobs.app()).GetDefault();
		assertEquals("1", saved.getFlag());
		assertEquals("QQ0001", saved.getUserId());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void signInWithWeChat() {
		System.setProperty("x.jsw.cam.wechat", "WX0001|Wei");
		WXEntryActivity login = login();
		tap(login, R.string.lbl_login_wx);
		// The login goes out and comes back through a second WXEntryActivity; taking it here lets
		// its answer be handled.
		Jobs.next(WXEntryActivity.class); // the WeChat app answers to the app's WXEntryActivity
		Host.settle(0);
		MainActivity main = Jobs.next(MainActivity.class);
		Jobs.await("nickname", () -> "Wei".equals(text(main, R.id.main_user_name)));
		Account saved = new Account(Jobs.app()).GetDefault();
		assertEquals("1", saved.getFlag());
		assertEquals("WX0001", saved.getUserId());
	}

	@Test
	public void registerThenLoginWithTheFieldsFilled() {
		WXEntryActivity login = login();
		tap(login, R.string.lbl_register);
		MainRegisterActivity reg = Jobs.next(MainRegisterActivity.class);
		type(reg, R.id.reg_username_edit, name);
		type(reg, R.id.reg_password_edit, "pw1");
		reg.findViewById(R.id.reg_btn).performClick();
		Host.settle(0);
		assertEquals(reg.getString(R.string.Regrister_Success), toast());
		// After a successful registration the login screen opens with the new name and password
		// already filled in.
		login = Jobs.next(WXEntryActivity.class);
		assertEquals(name, text(login, R.id.username_edit));
		assertEquals("pw1", text(login, R.id.password_edit));
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		Jobs.next(MainActivity.class);
	}

	@Test
	public void resetForgottenPasswordWithCode() {
		Jobs.account(name, "old-pass");
		WXEntryActivity login = login();
		tap(login, R.string.lbl_reset_with_code);
		SendVerifyActivity reset = Jobs.next(SendVerifyActivity.class);
		type(reset, R.id.phone_edit, name);
		reset.findViewById(R.id.send_verify_btn).performClick();
		Host.settle(0);
		assertEquals(reset.getString(R.string.Password_Str_Sending_Success), toast());
		// codeFor gives the code the server issued for this address, so the right one is typed.
		type(reset, R.id.verify_edit, Jobs.server.codeFor(name));
		type(reset, R.id.password_edit, "new-pass");
		reset.findViewById(R.id.password_update_btn).performClick();
		Host.settle(0);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reset.getString(R.string.PassWord_Update_Success), shadowOf(done).getMessage().toString());
		// Confirming the success dialog closes the reset screen.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(0);
		assertTrue(reset.isFinishing());

		// The first login screen is still alive under the closed reset screen and is reused.
		type(login, R.id.username_edit, name);
		type(login, R.id.password_edit, "old-pass");
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		// Refusals show the server's own message text, as the busy-server case in
		// startOfflineOrOnAnotherAnswerLeavesTheSplash shows.
		assertEquals("wrong password", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		type(login, R.id.password_edit, "new-pass");
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		Jobs.next(MainActivity.class);
	}

	@Test
	public void profileEditedThroughSelectScreensSavedOnBack() {
		Jobs.account(name, "pw1");
		MainActivity main = Jobs.signedIn(name, "pw1");
		Jobs.await("user name", () -> name.equals(text(main, R.id.main_user_name)));
		UpdateUserInfoActivity info = profile(main);
		type(info, R.id.info_nickname_edit, "Anna B");
		// Row 29 shows as age "30", so ages start at 1. Sex row 1 is women, stored as "1". Area
		// row 4 shows as "Area 5" and is stored as "5".
		pick(info, R.string.lbl_age, 29);
		pick(info, R.string.lbl_sex, 1);
		pick(info, R.string.lbl_area, 4);
		assertEquals("30", text(info, R.id.info_age_text));
		assertEquals(info.getString(R.string.UserInfo_sex_women), text(info, R.id.info_sex_text));
		assertEquals("Area 5", text(info, R.id.info_area_text));
		pick(info, R.string.lbl_area, -1); // the list left without a tap keeps the area
		assertEquals("Area 5", text(info, R.id.info_area_text));
		// The back key, not a button, is what saves the profile here.
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle(0);
		backTo(main, info);
		Jobs.await("new nickname", () -> "Anna B".equals(text(main, R.id.main_user_name)));
		UserInfo onServer = Jobs.signIn(name, "pw1").getUser_data();
		assertEquals("Anna B", onServer.getNickname());
		assertEquals("30", onServer.getAge());
		assertEquals("1", onServer.getSex());
		assertEquals("5", onServer.getFamily_area());
	}

	// ---- the rules and error paths they rest on

	@Test
	public void startWithoutAccountWithQQAccountAndWithRefusedAccounts() {
		// Skips the guide so StartupActivity goes straight to its account check.
		Jobs.app().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		Robolectric.buildActivity(StartupActivity.class).setup(); // no account: the login screen after the timer
		Host.settle(0);
		Jobs.await("the login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Jobs.next(WXEntryActivity.class);

		// A direct post makes the server hold this openid with nickname Qiang before the start
		// signs in with it.
		HttpUtils.submitPostData("http://cloud.example/api/user/sso_login", "openid=QQ" + name + "&nickname=Qiang", "utf-8");
		// The arguments are user id, user name, password and flag, as getUserId and the password
		// account below show.
		new Account(Jobs.app()).insert("QQ" + name, "", "", "1"); // saved QQ account: sso_login
		Robolectric.buildActivity(StartupActivity.class).setup();
		Host.settle(2500);
		MainActivity main = Jobs.next(MainActivity.class);
		Jobs.await("nickname", () -> "Qiang".equals(text(main, R.id.main_user_name)));

		// Removes the saved QQ account so only the next insert is present.
		new Account().Del(Jobs.app());
		new Account(Jobs.app()).insert(null, "", "", "1"); // a QQ/WeChat account the server refuses
		Robolectric.buildActivity(StartupActivity.class).setup();
		Host.settle(0);
		assertEquals("sign-in refused: no account id", toast());
		Jobs.next(WXEntryActivity.class);
		// A refused sign-in at start also removes the saved account.
		assertEquals("", new Account(Jobs.app()).GetDefault().getFlag());

		Jobs.account(name, "pw1");
		// The saved password no longer matches the server's "pw1".
		new Account(Jobs.app()).insert("", name, "changed-since", "0"); // refused password account
		Robolectric.buildActivity(StartupActivity.class).setup();
		Host.settle(0);
		assertEquals("wrong password", toast());
		Jobs.next(WXEntryActivity.class);
		assertEquals("", new Account(Jobs.app()).GetDefault().getFlag());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordAndHidesQQOutsideChina() {
		Jobs.account(name, "pw1");
		WXEntryActivity login = login();
		// Default locale: the QQ and WeChat area is hidden.
		assertEquals(View.GONE, login.findViewById(R.id.login_util).getVisibility());
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.Login_UserName_Empty), toast());
		type(login, R.id.username_edit, name);
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.Login_Password_Empty), toast());
		// No progress dialog appeared, so neither empty field led to a request.
		assertNull("nothing sent", ShadowDialog.getLatestDialog());
		type(login, R.id.password_edit, "pw2");
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		assertEquals("wrong password", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", new Account(Jobs.app()).GetDefault().getFlag());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void qqAndWeChatCancelledOrRefused() {
		WXEntryActivity login = login();
		tap(login, R.string.lbl_login_qq); // no QQ account on the phone: cancelled
		Host.settle(0);
		// Cancelling closes the progress dialog without starting any screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(login, R.string.lbl_login_wx); // nor WeChat: it answers "cancelled"
		Jobs.next(WXEntryActivity.class);
		Host.settle(0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", new Account(Jobs.app()).GetDefault().getFlag());

		System.setProperty("x.jsw.cam.wechat", "WX" + name + "|Wei");
		tap(login, R.string.lbl_login_wx);
		// The started Intent is kept as the WeChat answer so the same answer can be delivered
		// twice.
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		Host.settle(0);
		Jobs.next(MainActivity.class);
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup(); // the used code again: refused
		Host.settle(0);
		assertEquals("绑定失败", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Nothing listens on port 1, so the request fails, HttpUtils returns "", and the app shows
		// its network error. The same happens for the password login below.
		System.setProperty("x.jsw.cam.server", "http://127.0.0.1:1"); // the network is down
		tap(login, R.string.lbl_login_wx);
		Jobs.next(WXEntryActivity.class);
		Host.settle(0);
		assertEquals(login.getString(R.string.Video_Network_Exception), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(login, R.id.username_edit, name);
		type(login, R.id.password_edit, "pw1");
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		assertEquals(login.getString(R.string.Video_Network_Exception), toast());
	}

	@Test
	public void registerRefusesEmptyAndTakenNamesAndBackKeepsTheFields() {
		Jobs.account(name, "pw1");
		MainRegisterActivity reg = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		reg.findViewById(R.id.reg_btn).performClick();
		assertEquals(reg.getString(R.string.Register_mail_notvalid), toast());
		type(reg, R.id.reg_username_edit, name);
		type(reg, R.id.reg_password_edit, "pw9");
		reg.findViewById(R.id.reg_btn).performClick();
		Host.settle(0);
		assertEquals("the user name " + name + " is already taken", toast());
		assertFalse(reg.isFinishing());
		tap(reg, R.string.lbl_back);
		WXEntryActivity login = Jobs.next(WXEntryActivity.class);
		assertEquals(name, text(login, R.id.username_edit));
		assertEquals("pw9", text(login, R.id.password_edit));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void passwordAndNicknameWithFormCharactersArriveWhole() throws Exception {
		// Creates the account with the raw password p&w+1, which is URL-encoded in the form so the
		// "&" and "+" reach the server intact.
		HttpUtils.submitPostData("http://cloud.example/api/user/", "username=" + name + "&password=" + URLEncoder.encode("p&w+1", "utf-8"), "utf-8");
		Jobs.signedIn(name, "p&w+1"); // the start with the saved account
		WXEntryActivity login = login();
		type(login, R.id.username_edit, name);
		type(login, R.id.password_edit, "p&w+1");
		login.findViewById(R.id.login_btn).performClick();
		Host.settle(0);
		Jobs.next(MainActivity.class);

		// A nickname holding "&" and spaces must still appear whole on the main screen.
		System.setProperty("x.jsw.cam.wechat", "WX" + name + "|Wei & Co");
		tap(login(), R.string.lbl_login_wx);
		Jobs.next(WXEntryActivity.class);
		Host.settle(0);
		MainActivity main = Jobs.next(MainActivity.class);
		Jobs.await("nickname", () -> "Wei & Co".equals(text(main, R.id.main_user_name)));
	}

	@Test
	public void startOfflineOrOnAnotherAnswerLeavesTheSplash() throws Exception {
		Jobs.app().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		new Account(Jobs.app()).insert("QQ" + name, "", "", "1");
		System.setProperty("x.jsw.cam.server", "http://127.0.0.1:1"); // offline: the main screen after the timer
		Robolectric.buildActivity(StartupActivity.class).setup();
		Host.settle(0);
		Jobs.await("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Jobs.next(MainActivity.class);

		// Port 0 lets the system pick a free port, read back below for the server setting.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets HTTP 200 with result "500" and msg "busy", so the start treats it as a
		// refusal and toasts the msg.
		busy.createContext("/", e -> {
			byte[] b = "{\"result\":\"500\",\"msg\":\"busy\"}".getBytes();
			e.sendResponseHeaders(200, b.length);
			e.getResponseBody().write(b);
			e.close();
		});
		busy.start();
		System.setProperty("x.jsw.cam.server", "http://127.0.0.1:" + busy.getAddress().getPort());
		Robolectric.buildActivity(StartupActivity.class).setup();
		Host.settle(0);
		// Stopped once the start has settled; the toast was already shown by then.
		busy.stop(0);
		assertEquals("busy", toast());
		Jobs.next(WXEntryActivity.class);
	}

	@Test
	public void resetNeedsAddressCodeAndPasswordAndTheRightCode() {
		Jobs.account(name, "old-pass");
		tap(login(), R.string.lbl_forgot_password);
		SendVerifyActivity reset = Jobs.next(SendVerifyActivity.class);
		reset.findViewById(R.id.send_verify_btn).performClick();
		assertEquals(reset.getString(R.string.Register_mail_notvalid), toast());
		type(reset, R.id.phone_edit, "a@b.cn");
		reset.findViewById(R.id.password_update_btn).performClick();
		assertEquals(reset.getString(R.string.PassWord_Update_NeedPhone), toast());
		type(reset, R.id.phone_edit, name);
		reset.findViewById(R.id.password_update_btn).performClick();
		assertEquals(reset.getString(R.string.PassWord_Update_NeedCode), toast());
		type(reset, R.id.verify_edit, "000000");
		reset.findViewById(R.id.password_update_btn).performClick();
		assertEquals(reset.getString(R.string.PassWord_Update_NeedPassword), toast());
		type(reset, R.id.password_edit, "new-pass");
		reset.findViewById(R.id.password_update_btn).performClick();
		Host.settle(0);
		assertEquals("no code was sent to " + name, toast());
		reset.findViewById(R.id.send_verify_btn).performClick();
		Host.settle(0);
		// Types whichever of two codes differs from the issued one, so the code is always wrong.
		type(reset, R.id.verify_edit, Jobs.server.codeFor(name).equals("000000") ? "111111" : "000000");
		reset.findViewById(R.id.password_update_btn).performClick();
		Host.settle(0);
		assertEquals("wrong code", toast());
		assertFalse("no success dialog", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Signing in with the old password still succeeds, showing the failed reset changed
		// nothing.
		Jobs.signIn(name, "old-pass");
	}

	@Test
	public void avatarPickedUploadedAndServed() throws Exception {
		Jobs.account(name, "pw1");
		UpdateUserInfoActivity info = profile(Jobs.signedIn(name, "pw1"));
		tap(info, R.string.lbl_change_photo);
		SelectPicActivity pic = Jobs.next(SelectPicActivity.class);
		File photo = new File(Jobs.app().getCacheDir(), "me.png");
		// A small 6x4 PNG stands in for the gallery picture.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
		pic.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery answers with a file Uri; SelectPicActivity returns that file's path as
		// photo_path.
		shadowOf(pic).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(photo.getPath(), shadowOf(pic).getResultIntent().getStringExtra("photo_path"));
		backTo(info, pic);
		// The upload runs in the background, so the test waits until the server reports an avatar
		// URL.
		Jobs.await("the uploaded avatar", () -> Jobs.signIn(name, "pw1").getUser_data().getLogo_url() != null);
		try (InputStream in = new URL(Jobs.signIn(name, "pw1").getUser_data().getLogo_url()).openStream()) {
			// The served avatar must match the picked file byte for byte.
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void selectPicReturnsOnlyAPictureThatExists() {
		SelectPicActivity pic = Robolectric.buildActivity(SelectPicActivity.class).setup().get();
		pic.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A cancelled pick, then a Uri of a file that does not exist: neither closes the screen,
		// and the second shows SelectPic_Fail.
		shadowOf(pic).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		shadowOf(pic).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such.png"))));
		assertEquals(pic.getString(R.string.SelectPic_Fail), toast());
		assertFalse(pic.isFinishing());
		pic.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The camera answer carries a bitmap in "data"; the screen saves it and returns a path to
		// a non-empty file.
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(pic).receiveResult(camera, Activity.RESULT_OK, shot);
		assertTrue(pic.isFinishing());
		assertTrue(new File(shadowOf(pic).getResultIntent().getStringExtra("photo_path")).length() > 0);
	}

	@Test
	public void phoneChangedWithCode() {
		Jobs.account(name, "pw1");
		UpdateUserInfoActivity info = profile(Jobs.signedIn(name, "pw1"));
		tap(info, R.string.lbl_phone);
		UpdateUserPhoneActivity phone = Jobs.next(UpdateUserPhoneActivity.class);
		phone.findViewById(R.id.send_verify_btn).performClick();
		assertEquals(phone.getString(R.string.Register_mail_notvalid), toast());
		// Unique per test: with users at 7 this gives 13910000007.
		String number = "139" + (10000000 + users);
		type(phone, R.id.update_phone_edit, number);
		phone.findViewById(R.id.send_verify_btn).performClick();
		Host.settle(0);
		assertEquals(phone.getString(R.string.Password_Str_Sending_Success), toast());
		String code = Jobs.server.codeFor(number);
		type(phone, R.id.verify_edit, code.equals("000000") ? "111111" : "000000");
		phone.findViewById(R.id.phone_update_btn).performClick();
		Host.settle(0);
		assertEquals("wrong code", toast());
		assertFalse(phone.isFinishing());
		phone.findViewById(R.id.send_verify_btn).performClick();
		Host.settle(0);
		type(phone, R.id.verify_edit, Jobs.server.codeFor(number));
		phone.findViewById(R.id.phone_update_btn).performClick();
		Host.settle(0);
		backTo(info, phone);
		assertEquals(number, text(info, R.id.info_phone_text));
		assertEquals(number, Jobs.signIn(name, "pw1").getUser_data().getMobile());
	}

	@Test
	public void resetToAPasswordWithFormCharacters() throws Exception {
		Jobs.account(name, "old-pass");
		SendVerifyActivity reset = Robolectric.buildActivity(SendVerifyActivity.class).setup().get();
		type(reset, R.id.phone_edit, name);
		reset.findViewById(R.id.send_verify_btn).performClick();
		Host.settle(0);
		type(reset, R.id.verify_edit, Jobs.server.codeFor(name));
		type(reset, R.id.password_edit, "a&b+c%d");
		reset.findViewById(R.id.password_update_btn).performClick();
		Host.settle(0);
		// The new password is passed URL-encoded, the form the sign-in body needs; success shows
		// the reset stored a&b+c%d whole.
		Jobs.signIn(name, URLEncoder.encode("a&b+c%d", "utf-8"));
	}

	@Test
	public void profileSavesMailAndNameKeepsWhatItCannotShowAndClosesOffline() {
		UserJson user = Jobs.account(name, "pw1");
		// Sets an empty sex with age 30 and area 5 on the server directly, so the profile opens
		// with no sex chosen.
		HttpUtils.submitPostData("http://cloud.example/api/user/info", "userid=" + user.getUserid()
				+ "&access_token=" + user.getAccess_token() + "&sex=&age=30&family_area=5", "utf-8");
		MainActivity main = Jobs.signedIn(name, "pw1");
		UpdateUserInfoActivity info = profile(main);
		type(info, R.id.info_email_edit, "a+b@mail.example");
		type(info, R.id.info_name_edit, "Anna & Bo");
		// goBack saves the profile before closing; the checks below read the saved values from the
		// server.
		info.goBack(null);
		Host.settle(0);
		UserInfo onServer = Jobs.signIn(name, "pw1").getUser_data();
		assertEquals("30", onServer.getAge());
		assertEquals("5", onServer.getFamily_area());
		assertEquals("a+b@mail.example", onServer.getEmail());
		assertEquals("Anna & Bo", onServer.getName());
		backTo(main, info);
		info = profile(main);
		assertEquals("a+b@mail.example", text(info, R.id.info_email_edit)); // shown although the sex is empty
		// Nothing listens on port 9, so the save fails; the finally block points requests back at
		// the test server for the check that follows.
		System.setProperty("x.jsw.cam.server", "http://127.0.0.1:9"); // no network
		try {
			info.goBack(null);
			Host.settle(0);
		} finally {
			System.setProperty("x.jsw.cam.server", Jobs.server.baseUrl());
		}
		// The screen closes even though the save failed, and the server keeps the earlier mail
		// address.
		assertTrue(info.isFinishing());
		assertEquals("a+b@mail.example", Jobs.signIn(name, "pw1").getUser_data().getEmail());
	}

	@Test
	public void logoutThenNextStartShowsLogin() {
		Jobs.account(name, "pw1");
		UpdateUserInfoActivity info = profile(Jobs.signedIn(name, "pw1"));
		// Logout returns to the login screen and clears the saved account, so the next start shows
		// login again.
		tap(info, R.string.lbl_logout);
		Jobs.next(WXEntryActivity.class);
		assertEquals("", new Account(Jobs.app()).GetDefault().getFlag());
		Robolectric.buildActivity(StartupActivity.class).setup();
		Host.settle(0);
		Jobs.await("the login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Jobs.next(WXEntryActivity.class);
	}

	// ---- helpers

	private static WXEntryActivity login() {
		return Robolectric.buildActivity(WXEntryActivity.class).setup().get();
	}

	private static UpdateUserInfoActivity profile(MainActivity main) {
		// Tapping the user area on the main screen opens the profile.
		main.findViewById(R.id.UserInfolayout).performClick();
		return Jobs.next(UpdateUserInfoActivity.class);
	}

	/** Opens the select screen of the row labelled label, taps row index (none for -1), goes back with it. */
	private static void pick(UpdateUserInfoActivity info, int label, int index) {
		tap(info, label);
		ViewOfSettingSelect select = Jobs.next(ViewOfSettingSelect.class);
		ListView list = select.findViewById(R.id.setting_select_list);
		// Clicks a freshly built row view for that position; with -1 the list is closed without a
		// choice.
		if (index >= 0)
			list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		select.goBack(null);
		backTo(info, select);
	}

	/** Hands the result of the finished child to the parent that started it. */
	private static void backTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Robolectric does not pass a result back by itself. The child's own Intent, result code
		// and data are handed to the parent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Host.settle(0);
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the shown control labelled label (or the row holding that label). */
	private static void tap(Activity a, int label) {
		View v = find(a.getWindow().getDecorView(), a.getString(label));
		assertNotNull("no " + a.getString(label) + " on " + a, v);
		assertTrue(a.getString(label) + " is not shown", v.isShown());
		// Climbs from the labelled TextView to the nearest ancestor with a click listener, such as
		// the row that holds the label.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static View find(View v, String label) {
		// Depth-first in child order; the first view whose text equals the label wins.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the last toast shown (the app's toasts carry their own view). */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// null when no toast has been shown yet.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.tvMsg)).getText().toString();
	}
}
