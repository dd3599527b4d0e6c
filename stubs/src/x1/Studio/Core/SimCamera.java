// Stand-in for one network camera behind the camera SDK stand-in (OnlineService): its identity (id, password,
// video and audio type, LAN handle hkid, mac), where it is (lan, wan, or setup = new and waiting for Wi-Fi
// credentials), and its state: pan/tilt position and cruise, battery level and charging, Wi-Fi, alarm and
// alarm-mail settings, and the Wi-Fi networks it sees. It draws its live picture from the pan/tilt position.
package x1.Studio.Core;

import java.util.LinkedHashMap;
import java.util.Map;

class SimCamera {
	static final int PAN_MAX = 170;
	static final int TILT_MAX = 40;
	static final int PTZ_STEP = 3;
	static final int CRUISE_STEP = 2;

	final int hkid;
	final String id;
	final String password;
	final String videoType;
	final String audioType;
	final String mac;
	private final String firstPlace;
	/** lan, wan or setup */
	String place;

	int pan;
	int tilt;
	/** 0 stop, 1 left, 2 right, 3 up, 4 down */
	int moveDir;
	boolean cruise;
	private int cruiseDir = 1;

	int battery = 30;
	boolean charging;
	private int chargeTicks;
	private int useTicks;

	int wifiOpen;
	String wifiSid;
	String wifiPswd;
	String wifiSatype;
	String wifiEntype;

	int sens;
	int audio;
	final Map<String, String> mail = new LinkedHashMap<String, String>();
	int testMails;

	/** the networks in range, each "ssid;enc;safe" */
	final String[] networks;

	SimCamera(int hkid, String id, String password, String videoType, String audioType, String place) {
		this.hkid = hkid;
		this.id = id;
		this.password = password;
		this.videoType = videoType;
		this.audioType = audioType;
		this.firstPlace = place;
		int h = id.hashCode();
		this.mac = String.format("00:1C:C2:%02X:%02X:%02X", (h >> 8) & 0xff, h & 0xff, hkid & 0xff);
		this.networks = new String[] { "HomeNet;AES;WPA2PSK", "Office-5G;TKIP;WPAPSK", "CafeFree;NONE;OPEN",
				"Neighbour-" + hkid + ";AES;WPA1PSKWPA2PSK" };
		restoreFactory();
	}

	/** Settings as they came from the factory; a camera first met on the LAN or the internet keeps its network. */
	void restoreFactory() {
		place = firstPlace;
		pan = 0;
		tilt = 0;
		moveDir = 0;
		cruise = false;
		if (place.equals("setup")) {
			setWifi(0, "", "", "NONE", "NONE");
		} else if (place.equals("lan")) {
			setWifi(1, "HomeNet", "home2015net", "WPA2PSK", "AES");
		} else {
			setWifi(1, "Office-5G", "office2015", "WPAPSK", "TKIP");
		}
		sens = 2;
		audio = 1;
		mail.clear();
		mail.put("sedemail", "");
		mail.put("reemail", "");
		mail.put("smtpser", "");
		mail.put("port", "25");
		mail.put("user", "");
		mail.put("pwd", "");
		mail.put("entype", "0");
		mail.put("count", "1");
	}

	boolean onLan() {
		return place.equals("lan");
	}

	/** reachable through the P2P service (a camera on the LAN is online too) */
	boolean online() {
		return place.equals("lan") || place.equals("wan");
	}

	void setWifi(int open, String sid, String pswd, String satype, String entype) {
		wifiOpen = open;
		wifiSid = sid;
		wifiPswd = pswd;
		wifiSatype = satype;
		wifiEntype = entype;
	}

	/** A camera waiting in setup got the Wi-Fi name and password (by sound or smart link) and joins that network. */
	void join(String ssid, String pswd) {
		String satype = pswd.length() == 0 ? "OPEN" : "WPA2PSK";
		String entype = pswd.length() == 0 ? "NONE" : "AES";
		for (String n : networks) {
			String[] f = n.split(";");
			if (f[0].equals(ssid)) {
				entype = f[1];
				satype = f[2];
			}
		}
		setWifi(1, ssid, pswd, satype, entype);
		place = "lan";
	}

	/** 201: network node info */
	String netInfo() {
		return "ip=192.168.1." + (100 + hkid) + ";mask=255.255.255.0;gateway=192.168.1.1;mac=" + mac + ";";
	}

	/** 204: Wi-Fi config */
	String wifiInfo() {
		return "open=" + wifiOpen + ";sid=" + wifiSid + ";satype=" + wifiSatype + ";entype=" + wifiEntype + ";mac=" + mac + ";";
	}

	/** 205: alarm config */
	String alarmInfo() {
		return "sens=" + sens + ";audio=" + audio + ";";
	}

	String mailInfo() {
		return "sedemail=" + mail.get("sedemail") + ";reemail=" + mail.get("reemail") + ";smtpser=" + mail.get("smtpser")
				+ ";port=" + mail.get("port") + ";user=" + mail.get("user") + ";pwd=" + mail.get("pwd")
				+ ";entype=" + mail.get("entype") + ";count=" + mail.get("count");
	}

	/** the networks it sees, "ssid;enc;safe:ssid;enc;safe..." */
	String networkList() {
		StringBuilder sb = new StringBuilder();
		for (String n : networks) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(n);
		}
		return sb.toString();
	}

	/** "k=v;k=v" to a map; items without "=" are skipped */
	static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null)
			return m;
		for (String item : s.split(";")) {
			int i = item.indexOf('=');
			if (i > 0)
				m.put(item.substring(0, i).trim(), item.substring(i + 1));
		}
		return m;
	}

	/** battery as the camera reports it: 106 low, 107 medium, 108 full */
	int batteryCode() {
		if (battery < 40)
			return 106;
		if (battery < 80)
			return 107;
		return 108;
	}

	/** One tick (100 ms) of the camera's life: the head moves or cruises, the battery charges or runs down. */
	void tick(boolean streaming) {
		if (moveDir == 1)
			pan = Math.max(-PAN_MAX, pan - PTZ_STEP);
		else if (moveDir == 2)
			pan = Math.min(PAN_MAX, pan + PTZ_STEP);
		else if (moveDir == 3)
			tilt = Math.min(TILT_MAX, tilt + PTZ_STEP);
		else if (moveDir == 4)
			tilt = Math.max(-TILT_MAX, tilt - PTZ_STEP);
		else if (cruise) {
			pan += cruiseDir * CRUISE_STEP;
			if (pan >= PAN_MAX || pan <= -PAN_MAX) {
				pan = Math.max(-PAN_MAX, Math.min(PAN_MAX, pan));
				cruiseDir = -cruiseDir;
			}
		}
		if (charging) {
			// 5% a second
			if (++chargeTicks % 2 == 0)
				battery++;
			if (battery >= 100) {
				battery = 100;
				charging = false;
			}
		} else if (streaming) {
			// 1% a minute while it sends video
			if (++useTicks % 600 == 0 && battery > 5)
				battery--;
		}
	}

	/**
	 * The picture the lens sees, as RGB565 (little-endian, as the SDK hands decoded frames). The scene is fixed
	 * around the camera: sky and ground split at the horizon, a 10-degree grid, coloured posts every 30 degrees
	 * and a red home marker at pan 0 / tilt 0; the view is 60 degrees wide, centred on (pan, tilt). A bar along
	 * the bottom edge runs with the time so that a still view still shows it is live.
	 */
	static byte[] render(int w, int h, int pan, int tilt, long timeMs, int hkid) {
		byte[] px = new byte[w * h * 2];
		double hfov = 60.0;
		double vfov = hfov * h / w;
		int bar = (int) ((timeMs % 2000) * w / 2000);
		int i = 0;
		for (int y = 0; y < h; y++) {
			double el = tilt + (0.5 - (y + 0.5) / h) * vfov;
			for (int x = 0; x < w; x++) {
				double az = pan + ((x + 0.5) / w - 0.5) * hfov;
				int r, g, b;
				if (el >= 0) {
					int k = (int) Math.min(60, el * 1.5);
					r = 110 - k;
					g = 170 - k;
					b = 235;
				} else {
					int k = (int) Math.min(60, -el * 1.5);
					r = 120 - k;
					g = 150 - k;
					b = 80 - k / 2;
				}
				double ma = az - 10 * Math.floor(az / 10);
				double me = el - 10 * Math.floor(el / 10);
				if (ma < 0.25 || ma > 9.75 || me < 0.25 || me > 9.75) {
					r = r * 3 / 4;
					g = g * 3 / 4;
					b = b * 3 / 4;
				}
				double pa = az + 15 - 30 * Math.floor((az + 15) / 30);
				if (pa > 13 && pa < 17 && el > -18 && el < 8) {
					int post = (int) Math.floor((az + 15) / 30) + hkid;
					int c = ((post % 6) + 6) % 6;
					r = (c == 0 || c == 3 || c == 4) ? 240 : 60;
					g = (c == 1 || c == 3 || c == 5) ? 220 : 60;
					b = (c == 2 || c == 4 || c == 5) ? 230 : 60;
				}
				if (az * az + el * el < 9) {
					r = 230;
					g = 20;
					b = 20;
				}
				if (y >= h - 4 && x < bar) {
					r = 255;
					g = 255;
					b = 255;
				}
				int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				px[i++] = (byte) v;
				px[i++] = (byte) (v >> 8);
			}
		}
		return px;
	}
}
