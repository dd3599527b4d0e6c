// Stand-in for the Wi-Fi chip maker's smart-link library: while a connection is being sent, the Wi-Fi name and
// password go out once a second; cameras waiting in setup (through OnlineService.hearSmartLink) pick them up and
// join that network. Target "FF:FF:FF:FF:FF:FF" reaches every camera, another mac only that camera.
package mediatek.android.IoTManager;

import java.util.Timer;
import java.util.TimerTask;

import x1.Studio.Core.OnlineService;

public class IoTManagerNative {
	private Timer sender;

	public int InitSmartConnection() {
		return 0;
	}

	public synchronized int StartSmartConnection(final String ssid, final String password, final String target, byte authMode) {
		StopSmartConnection();
		sender = new Timer("smart-link", true);
		sender.schedule(new TimerTask() {
			@Override
			public void run() {
				OnlineService.getInstance().hearSmartLink(ssid, password, target);
			}
		}, 1000, 1000);
		return 0;
	}

	public synchronized int StopSmartConnection() {
		if (sender != null) {
			sender.cancel();
			sender = null;
		}
		return 0;
	}
}
