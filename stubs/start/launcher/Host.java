/*
 * Start/test host setup, not part of the app: makes the Robolectric host look like the phone the app runs on.
 * It starts the replacement cloud server (stubs/src/cloudserver) on a free loopback port and points HttpUtils'
 * setting at it, uses the stubs/ camera file, registers every raw sound with the media player as the device
 * would have them, and runs AsyncTasks on an executor that settle() drains.
 */
package launcher;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import cloudserver.CloudServer;
import x.jsw.cam.R;
import x1.Studio.Core.OnlineService;

public final class Host {
	private static CloudServer server;
	private static PausedExecutorService executor;

	private Host() {
	}

	/** Call first in each Robolectric test or start; each call starts an empty server (cameras keep a bind limit). */
	public static CloudServer prepare() {
		if (server != null) {
			server.stop();
		}
		server = CloudServer.start();
		System.setProperty("x.jsw.cam.server", server.baseUrl());
		// the phone's Wi-Fi: an ordinary home network, not a camera's access point
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0101A8C0; // 192.168.1.1
		shadowOf(wifi).setDhcpInfo(dhcp);
		OnlineService.reset();
		for (Field f : R.raw.class.getFields()) {
			try {
				ShadowMediaPlayer.addMediaInfo(
						DataSource.toDataSource("android.resource://x.jsw.cam/" + f.getInt(null)),
						new ShadowMediaPlayer.MediaInfo(60000, 0));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		return server;
	}

	/** Runs the pending background tasks and what they posted to the main thread, advancing its clock by ms. */
	public static void settle(long ms) {
		for (int i = 0; i < 5; i++) {
			executor.runAll();
			shadowOf(getMainLooper()).idle();
		}
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		executor.runAll();
		shadowOf(getMainLooper()).idle();
	}
}
