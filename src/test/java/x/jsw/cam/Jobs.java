package x.jsw.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cloudserver.CloudServer;
import launcher.Host;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

/** What the tests share: the host as the phone has it, accounts on the cloud, the screens the app opens. */
final class Jobs {
	static CloudServer server;
	/** The main screens opened, whose reconnect and connecting-animation timers (LAN searches) outlive them. */
	private static final List<MainActivity> mains = new ArrayList<MainActivity>();

	private Jobs() {
	}

	/** Server up, cameras as stubs/cameras.txt has them, nobody signed in. Call in each test's @Before. */
	static void setUp() {
		// Their timers would fire during the next test; clearing isTimeout and stopping the
		// animation quiets them before the list is emptied.
		for (MainActivity main : mains) {
			ReflectionHelpers.setField(main, "isTimeout", false);
			ReflectionHelpers.callInstanceMethod(main, "stopConnectingAnim");
		}
		mains.clear();
		server = Host.prepare();
		// Static sign-in state lives on in the JVM across tests, so it is reset here.
		JswUtil.isLogin = false;
		JswUtil.isAp = false;
		JswUtil.bindedDevice = null;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers name/password on the cloud and binds each camera to it, as the register and bind screens send them. */
	static UserJson account(String name, String password, String... cameras) {
		HttpUtils.submitPostData("http://cloud.example/api/user/", "username=" + name + "&password=" + password, "utf-8");
		// Binding needs the user id and token from a sign-in.
		UserJson user = signIn(name, password);
		for (String camera : cameras) {
			HttpUtils.submitGetData("http://cloud.example/api/dev/", "?devid=" + camera + "&remark=" + camera
					+ "&userid=" + user.getUserid() + "&access_token=" + user.getAccess_token(), "utf-8");
		}
		// Signed in again after the binds, so the returned answer is taken with the cameras bound.
		return signIn(name, password);
	}

	static UserJson signIn(String name, String password) {
		String answer = HttpUtils.submitPostData("http://cloud.example/api/user/login",
				"username=" + name + "&password=" + password, "utf-8");
		UserJson user = new Gson().fromJson(answer, UserJson.class);
		// The raw answer is the failure message.
		assertEquals(answer, "200", user.getResult());
		return user;
	}

	/** The user has signed in before (a sign-in saved the account): the start signs in and opens MainActivity. */
	static MainActivity signedIn(String name, String password) {
		// Not first run, so the start skips its first-run path and signs in with the saved
		// account.
		app().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		new Account(app()).insert("", name, password, "0");
		SharedPreferencesMaganger.setUser(app(), name);
		SharedPreferencesMaganger.setLoginPwd(app(), password);
		Robolectric.buildActivity(StartupActivity.class).setup();
		// Lets the start's wait pass so it has opened MainActivity.
		Host.settle(2500);
		return next(MainActivity.class);
	}

	/** The screen the app started last, built as the system would start it. */
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		if (screen instanceof MainActivity) {
			// Kept so the next setUp can stop its timers.
			mains.add((MainActivity) screen);
		}
		return screen;
	}

	/** Waits up to 10 s of real time for what the stand-ins' threads bring, settling the main thread meanwhile. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Checked before each sleep: a condition already true returns at once; one never met
			// fails after 10 s, naming what.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			Host.settle(50);
		}
	}
}
