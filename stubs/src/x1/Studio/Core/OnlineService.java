// Stand-in for the native camera SDK (LAN search, the P2P service, video and audio calls, camera commands) and for
// the cameras behind it, simulated in-process (SimCamera). The cameras come from stubs/cameras.txt, or the file named
// by system property x.jsw.cam.cameras: one line each, "id password videotype audiotype where" (commas or spaces),
// where = lan, wan, or setup (new, waiting for Wi-Fi credentials by sound or smart link); a camera's LAN handle hkid
// is its line number from 1. As the native layer does, every answer reaches the IVideoDataCallCack of the last
// setCallBackData on the SDK's own thread ("camera-sdk"), never on the caller's; an exception thrown by a callback
// is reported once and does not stop that thread. reset() stops everything and reloads the cameras (for the start
// and the tests).
package x1.Studio.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import x.jsw.cam.UI.Global;
import x1.Studio.Core.Util.HttpUtils;

public class OnlineService {
	public static final String CAMERAS_PROPERTY = "x.jsw.cam.cameras";
	private static final int TICK_MS = 100;
	private static final int BATTERY_MS = 5000;

	private static OnlineService instance;

	private volatile IVideoDataCallCack callBack;
	private final List<SimCamera> cameras = new ArrayList<SimCamera>();
	private final Map<String, VideoCall> calls = new LinkedHashMap<String, VideoCall>();
	private final Map<String, Listen> listens = new LinkedHashMap<String, Listen>();
	private ScheduledExecutorService exec;
	private int lastId;
	private final Set<String> reported = new HashSet<String>();

	private final Object rec = new Object();
	private File aviFile;
	private int aviFps;
	private String aviCall;
	private long aviStart;
	private CameraFiles.Avi avi;

	public static synchronized OnlineService getInstance() {
		if (instance == null) {
			instance = new OnlineService();
			instance.load();
		}
		return instance;
	}

	/** Stops all calls and threads, forgets the callback and every camera's state, and reads the cameras again. */
	public static synchronized void reset() {
		OnlineService s = getInstance();
		s.quitSysm();
		s.callBack = null;
		s.load();
	}

	private synchronized void load() {
		cameras.clear();
		File file = new File(System.getProperty(CAMERAS_PROPERTY, "stubs/cameras.txt"));
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			int no = 0;
			while ((line = r.readLine()) != null) {
				no++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("[,\\s]+");
				String place = f.length < 5 ? "" : f[4].toLowerCase();
				if (!place.equals("lan") && !place.equals("wan") && !place.equals("setup")) {
					System.err.println("OnlineService: " + file + ":" + no + ": not \"id password videotype audiotype lan|wan|setup\"");
					continue;
				}
				cameras.add(new SimCamera(no, f[0], f[1], f[2], f[3], place));
			}
		} catch (IOException e) {
			System.err.println("OnlineService: no cameras (" + e + ")");
		}
	}

	public void setCallBackData(IVideoDataCallCack callBack) {
		this.callBack = callBack;
	}

	// ---- the SDK's thread and the callbacks

	private synchronized ScheduledExecutorService exec() {
		if (exec == null) {
			exec = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "camera-sdk");
				t.setDaemon(true);
				return t;
			});
			exec.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
		}
		return exec;
	}

	private void post(Runnable r, long delayMs) {
		exec().schedule(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				report(e);
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private void report(Throwable e) {
		StackTraceElement[] st = e.getStackTrace();
		String key = e.getClass().getName() + (st.length > 0 ? st[0] : "");
		synchronized (reported) {
			if (!reported.add(key))
				return;
		}
		System.err.println("OnlineService: a callback threw (reported once, the SDK thread goes on): " + e
				+ (st.length > 0 ? " at " + st[0] : ""));
	}

	private void comData(final int type, final int result, final int size, final String buf) {
		post(() -> onComData(type, result, size, buf), 0);
	}

	private void onComData(int type, int result, int size, String buf) {
		IVideoDataCallCack cb = callBack;
		if (cb != null) {
			try {
				cb.OnCallbackFunForComData(type, result, size, buf);
			} catch (Throwable e) {
				report(e);
			}
		}
	}

	private void lanData(final String devid, final String devType, final int hkid, final int channal, final int stats, final String audioType) {
		post(() -> onLanDate(devid, devType, hkid, channal, stats, audioType), 0);
	}

	private void onLanDate(String devid, String devType, int hkid, int channal, int stats, String audioType) {
		IVideoDataCallCack cb = callBack;
		if (cb != null) {
			try {
				cb.OnCallbackFunForLanDate(devid, devType, hkid, channal, stats, audioType);
			} catch (Throwable t) {
				report(t);
			}
		}
	}

	private SimCamera byHkid(int hkid) {
		for (SimCamera c : cameras)
			if (c.hkid == hkid)
				return c;
		return null;
	}

	private SimCamera byId(String id) {
		for (SimCamera c : cameras)
			if (c.id.equals(id))
				return c;
		return null;
	}

	/** the camera with that handle, when it is on the LAN */
	private SimCamera lanCam(int hkid) {
		SimCamera c = byHkid(hkid);
		return c != null && c.onLan() ? c : null;
	}

	/** the camera with that id, when it is online */
	private SimCamera wanCam(String id) {
		SimCamera c = byId(id);
		return c != null && c.online() ? c : null;
	}

	// ---- service, LAN search, state

	/** answered after the round trip to the P2P server, by then to the screen that asked (set on its resume) */
	public synchronized int login(String user, String password, String server) {
		post(() -> onComData(0, 0, 0, ""), 300);
		return 0;
	}

	public int doRegWanService() {
		return 0;
	}

	public int regionVideoDataServer() {
		return 0;
	}

	public int regionAudioDataServer() {
		return 0;
	}

	/** Starts the LAN side of the SDK; refreshLan() is the search. */
	public synchronized int initLan() {
		return 0;
	}

	/** Every camera on the LAN answers the search. */
	public synchronized int refreshLan() {
		for (SimCamera c : cameras)
			if (c.onLan())
				lanData(c.id, c.videoType, c.hkid, 0, 1, c.audioType);
		return 0;
	}

	public synchronized int getState(String devId) {
		SimCamera c = byId(devId);
		String s;
		if (c == null)
			s = "devid=" + devId + ";status=0";
		else
			s = "devid=" + c.id + ";pwd=" + c.password + ";status=" + (c.online() ? 1 : 0) + ";devtype=" + c.videoType
					+ ";audiotype=" + c.audioType;
		comData(119, 0, s.length(), s);
		return 0;
	}

	/** ids as "devid0=..;devid1=..;": each answered as getState */
	public synchronized int getDevStatusEx(String devIds, int count) {
		for (String id : SimCamera.parse(devIds).values())
			getState(id);
		return 0;
	}

	// ---- video

	public synchronized String callLanVideo(int hkid, String videoType, int channel, int streamType) {
		SimCamera c = lanCam(hkid);
		return c == null ? null : startCall(c, true, streamType);
	}

	public synchronized String callWanVideoForAccess(int mode, String devId, String password, String videoType, int streamType) {
		SimCamera c = wanCam(devId);
		return c == null ? null : startCall(c, false, streamType);
	}

	/** stream 0 is the main stream (640x360), 1 the sub stream (320x180) */
	private String startCall(SimCamera c, boolean lan, int streamType) {
		VideoCall v = new VideoCall("video" + (++lastId), c, lan, streamType == 1 ? 320 : 640, streamType == 1 ? 180 : 360);
		calls.put(v.id, v);
		exec();
		return v.id;
	}

	public synchronized int closeLanVideo(String callId) {
		VideoCall v = calls.remove(callId);
		if (v == null)
			return -1;
		v.closed = true;
		return 0;
	}

	public int closeWanVideo(String devId, String callId) {
		return closeLanVideo(callId);
	}

	/** One tick of the simulation: cameras move and charge, each call gets a frame and now and then a battery report. */
	private void tick() {
		try {
			long now = System.currentTimeMillis();
			List<VideoCall> running;
			synchronized (this) {
				running = new ArrayList<VideoCall>(calls.values());
				for (SimCamera c : cameras) {
					boolean streaming = false;
					for (VideoCall v : running)
						streaming |= v.camera == c;
					c.tick(streaming);
				}
				for (VideoCall v : running) {
					v.pan = v.camera.pan;
					v.tilt = v.camera.tilt;
					v.battery = v.camera.batteryCode();
					v.reachable = v.lan ? v.camera.onLan() : v.camera.online();
				}
			}
			for (VideoCall v : running) {
				// a camera that left the network (factory restore of a new one) sends nothing more
				if (!v.reachable)
					continue;
				byte[] px = SimCamera.render(v.w, v.h, v.pan, v.tilt, now - v.start, v.camera.hkid);
				v.last = px;
				IVideoDataCallCack cb = callBack;
				if (cb != null && !v.closed) {
					try {
						cb.OnCallbackFunForDataServer(v.id, ByteBuffer.wrap(px), v.w, v.h, 0, (int) (now - v.start));
					} catch (Throwable e) {
						report(e);
					}
				}
				if (now >= v.nextBattery && !v.closed) {
					v.nextBattery = now + BATTERY_MS;
					if (v.lan)
						onLanDate("302", "", v.battery, 105, 0, "");
					else
						onComData(107, v.battery, 105, "");
				}
			}
			record(now);
		} catch (Throwable e) {
			report(e);
		}
	}

	/** the newest running call: capture and recording take its frames */
	private VideoCall latestCall() {
		VideoCall last = null;
		for (VideoCall v : calls.values())
			last = v;
		return last;
	}

	public synchronized int capture(String path, String name, Context context) {
		VideoCall v = latestCall();
		if (v == null || v.last == null)
			return -1;
		try {
			new File(path).mkdirs();
			CameraFiles.writePng(new File(path, name), v.last, v.w, v.h);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int initAviInfo(int videoType, int fps, int width, int height, int audioType, String path, String name) {
		synchronized (rec) {
			aviFile = new File(path, name);
			aviFps = Math.max(1, fps);
			return 0;
		}
	}

	/** Starts writing the frames of the running call to the file given to initAviInfo. */
	public int aviRecordVideo() {
		String call;
		synchronized (this) {
			call = latestCall() == null ? null : latestCall().id;
		}
		synchronized (rec) {
			if (aviFile == null || call == null)
				return -1;
			aviCall = call;
			aviStart = System.currentTimeMillis();
			avi = null;
			return 0;
		}
	}

	/** Adds frames so that the file keeps its frame rate: the latest frame as often as the time asks. */
	private void record(long now) throws IOException {
		VideoCall v;
		synchronized (this) {
			v = aviCall == null ? null : calls.get(aviCall);
		}
		synchronized (rec) {
			if (aviCall == null || v == null || v.last == null)
				return;
			if (avi == null) {
				aviFile.getParentFile().mkdirs();
				avi = new CameraFiles.Avi(aviFile, aviFps, v.w, v.h);
			}
			int due = (int) ((now - aviStart) * aviFps / 1000) + 1;
			if (avi.frames() < due && v.last.length == avi.width() * avi.height() * 2) {
				byte[] jpg = CameraFiles.jpeg(v.last, v.w, v.h);
				while (avi.frames() < due)
					avi.addFrame(jpg);
			}
		}
	}

	public int stopRecordClose() {
		synchronized (rec) {
			int r = 0;
			if (avi != null) {
				try {
					avi.close();
				} catch (IOException e) {
					r = -1;
				}
			}
			avi = null;
			aviCall = null;
			aviFile = null;
			return r;
		}
	}

	// ---- audio

	public synchronized String callLanAudioListen(int hkid, AudioManager audioManager, String audioType) {
		SimCamera c = lanCam(hkid);
		if (c == null)
			return null;
		Listen l = new Listen("audio" + (++lastId), c.hkid);
		listens.put(l.id, l);
		l.start();
		return l.id;
	}

	public synchronized int closeLanAudio(String audioId) {
		Listen l = listens.remove(audioId);
		if (l == null)
			return -1;
		l.running = false;
		l.interrupt();
		return 0;
	}

	public int closeWanAudio(String devId, String audioId) {
		return closeLanAudio(audioId);
	}

	/** nothing here starts talking to a camera, so there is no talk to stop */
	public int closeLanAudioSay(String sayId) {
		return -1;
	}

	public int closeWanAudioSay(String devId, String sayId) {
		return -1;
	}

	/** The sound at the camera's microphone: a hum whose pitch is the camera's own, swelling slowly. */
	private class Listen extends Thread {
		final String id;
		final int pitch;
		volatile boolean running = true;

		Listen(String id, int hkid) {
			super("camera-sdk-audio");
			setDaemon(true);
			this.id = id;
			this.pitch = 300 + 60 * hkid;
		}

		@Override
		public void run() {
			AudioTrack track = null;
			try {
				int rate = 8000;
				int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200), AudioTrack.MODE_STREAM);
				track.play();
				byte[] buf = new byte[rate / 10 * 2];
				long start = System.currentTimeMillis();
				long n = 0;
				while (running) {
					for (int i = 0; i < buf.length / 2; i++) {
						double t = (n + i) / (double) rate;
						short v = (short) (6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 0.5 * t)) * Math.sin(2 * Math.PI * pitch * t));
						buf[2 * i] = (byte) v;
						buf[2 * i + 1] = (byte) (v >> 8);
					}
					track.write(buf, 0, buf.length);
					n += buf.length / 2;
					long ahead = n * 1000 / rate - (System.currentTimeMillis() - start);
					if (ahead > 200)
						Thread.sleep(ahead - 200);
				}
			} catch (InterruptedException e) {
				// closed
			} catch (Throwable e) {
				report(e);
			} finally {
				if (track != null) {
					track.stop();
					track.release();
				}
			}
		}
	}

	// ---- pan/tilt, cruise, battery

	public synchronized int setLanPTZ(int hkid, int direction, int speed) {
		return ptz(lanCam(hkid), direction);
	}

	public synchronized int setWanPTZ(String devId, int direction, int speed) {
		return ptz(wanCam(devId), direction);
	}

	/** 1 left, 2 right, 3 up, 4 down, 0 stop; a manual move ends a cruise */
	private int ptz(SimCamera c, int direction) {
		if (c == null)
			return -1;
		c.moveDir = direction;
		if (direction != 0)
			c.cruise = false;
		exec();
		return 0;
	}

	public synchronized int setLanPTZAutoControl(int hkid, int command, int speed) {
		return cruise(lanCam(hkid), command);
	}

	public synchronized int setWanPTZAutoControl(String devId, int command, int speed) {
		return cruise(wanCam(devId), command);
	}

	/** 3 starts the cruise (pan sweeps end to end), 0 stops it */
	private int cruise(SimCamera c, int command) {
		if (c == null)
			return -1;
		c.cruise = command == 3;
		exec();
		return 0;
	}

	public synchronized int chongDian(int hkid, int a, int b) {
		return charge(lanCam(hkid));
	}

	public synchronized int chongDianWan(String devId, int a, int b) {
		return charge(wanCam(devId));
	}

	private int charge(SimCamera c) {
		if (c == null)
			return -1;
		c.charging = c.battery < 100;
		exec();
		return 0;
	}

	/** one battery report: LanDate("302", "", 106|107|108, 105, 0, "") */
	public synchronized int getLanSysDevInfo(int hkid, String devId) {
		SimCamera c = lanCam(hkid);
		if (c == null)
			return -1;
		lanData("302", "", c.batteryCode(), 105, 0, "");
		return 0;
	}

	/** one battery report: ComData(107, 106|107|108, 105, "") */
	public synchronized int getWanSysDevInfo(String devId, int type) {
		SimCamera c = wanCam(devId);
		if (c == null)
			return -1;
		comData(107, c.batteryCode(), 105, "");
		return 0;
	}

	// ---- settings

	/** 201 network ("ip=..;mask=..;gateway=..;mac=..;"), 204 Wi-Fi, 205 alarm; "" when the camera is not online */
	public synchronized String getLanSysInfo(int command, String devId) {
		SimCamera c = wanCam(devId);
		if (c == null)
			return "";
		if (command == 201)
			return c.netInfo();
		if (command == 204)
			return c.wifiInfo();
		if (command == 205)
			return c.alarmInfo();
		return "";
	}

	/** 205 saves "sens=..;audio=..", 202 restores the factory settings, 106 updates the firmware (it is current) */
	public synchronized int setLanSysInfo(int hkid, int command, String data) {
		SimCamera c = lanCam(hkid);
		if (c == null)
			return -1;
		if (command == 205) {
			Map<String, String> m = SimCamera.parse(data);
			try {
				int sens = m.containsKey("sens") ? Integer.parseInt(m.get("sens")) : c.sens;
				int audio = m.containsKey("audio") ? Integer.parseInt(m.get("audio")) : c.audio;
				c.sens = sens;
				c.audio = audio;
			} catch (NumberFormatException e) {
				return -1;
			}
			return 0;
		}
		if (command == 202) {
			c.restoreFactory();
			return 0;
		}
		if (command == 106)
			return 0;
		return -1;
	}

	public synchronized int getLanAlarmEmail(int hkid) {
		SimCamera c = lanCam(hkid);
		if (c == null)
			return -1;
		lanData("305", "", hkid, 0, 0, c.mailInfo());
		return 0;
	}

	public synchronized int setLanAlarmEmail(int hkid, String data) {
		return setMail(lanCam(hkid), data);
	}

	public synchronized int setWanAlarmEmail(String devId, String data) {
		return setMail(wanCam(devId), data);
	}

	/** stores the mail settings; flag=1 also sends a test mail to the receiver */
	private int setMail(SimCamera c, String data) {
		if (c == null)
			return -1;
		Map<String, String> m = SimCamera.parse(data);
		for (String key : c.mail.keySet().toArray(new String[0]))
			if (m.containsKey(key))
				c.mail.put(key, m.get(key));
		if ("1".equals(m.get("flag"))) {
			c.testMails++;
			System.out.println("camera " + c.id + ": test mail to " + c.mail.get("reemail") + " through " + c.mail.get("smtpser"));
		}
		return 0;
	}

	/** the Wi-Fi networks the camera sees: LanDate("301", "ssid;enc;safe:ssid;enc;safe", hkid, 0, 0, "") */
	public synchronized int getLanGetWifiSid(int hkid, String mac, int index) {
		SimCamera c = lanCam(hkid);
		if (c == null)
			return -1;
		lanData("301", c.networkList(), hkid, 0, 0, "");
		return 0;
	}

	/** "sid=..;pswd=..;mac=..;satype=..;entype=..;" for the camera on the LAN with that mac */
	public synchronized int setLanWifi(int type, int open, String data) {
		Map<String, String> m = SimCamera.parse(data);
		for (SimCamera c : cameras) {
			if (c.onLan() && c.mac.equalsIgnoreCase(String.valueOf(m.get("mac")))) {
				c.setWifi(open, m.containsKey("sid") ? m.get("sid") : c.wifiSid, m.containsKey("pswd") ? m.get("pswd") : c.wifiPswd,
						m.containsKey("satype") ? m.get("satype") : c.wifiSatype, m.containsKey("entype") ? m.get("entype") : c.wifiEntype);
				return 0;
			}
		}
		return -1;
	}

	// ---- new cameras getting their Wi-Fi

	/** Sound reaching the cameras' microphones (voice.encoder.VoicePlayer): cameras in setup decode it. */
	public void hearSound(final short[] pcm, final int sampleRate) {
		post(() -> {
			String[] wifi = SoundConfig.decode(pcm, sampleRate);
			if (wifi != null)
				hearSmartLink(wifi[0], wifi[1], null);
		}, 0);
	}

	/** Wi-Fi credentials sent by smart link (or decoded from sound): matching cameras in setup join in a second. */
	public synchronized void hearSmartLink(final String ssid, final String password, String target) {
		for (final SimCamera c : cameras) {
			if (c.place.equals("setup") && (target == null || target.equalsIgnoreCase("FF:FF:FF:FF:FF:FF") || target.equalsIgnoreCase(c.mac))) {
				post(() -> {
					synchronized (OnlineService.this) {
						if (c.place.equals("setup"))
							c.join(ssid, password);
					}
				}, 1000);
			}
		}
	}

	// ---- the rest

	/** Fetches the ad image (through HttpUtils, so the server setting applies) into Global.AD_PATH/ad.jpg. */
	public int downloadAd(final String url) {
		Thread t = new Thread(() -> {
			Bitmap b = HttpUtils.getbitmap(url);
			if (b == null)
				return;
			File dir = new File(Global.AD_PATH);
			dir.mkdirs();
			// written aside and renamed, so a start never reads half an image
			File part = new File(dir, "ad.jpg.part");
			try (FileOutputStream out = new FileOutputStream(part)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				part.renameTo(new File(dir, "ad.jpg"));
			} catch (IOException e) {
				System.err.println("OnlineService: ad not saved (" + e + ")");
			}
		}, "camera-sdk-ad");
		t.setDaemon(true);
		t.start();
		return 0;
	}

	/** Ends every call, listening and recording and stops the SDK's threads. */
	public synchronized int quitSysm() {
		for (VideoCall v : calls.values())
			v.closed = true;
		calls.clear();
		for (Listen l : listens.values()) {
			l.running = false;
			l.interrupt();
		}
		listens.clear();
		stopRecordClose();
		if (exec != null) {
			exec.shutdownNow();
			exec = null;
		}
		return 0;
	}

	private static class VideoCall {
		final String id;
		final SimCamera camera;
		final boolean lan;
		final int w, h;
		final long start = System.currentTimeMillis();
		long nextBattery = start + 1000;
		volatile boolean closed;
		volatile byte[] last;
		int pan, tilt, battery;
		boolean reachable;

		VideoCall(String id, SimCamera camera, boolean lan, int w, int h) {
			this.id = id;
			this.camera = camera;
			this.lan = lan;
			this.w = w;
			this.h = h;
		}
	}
}
