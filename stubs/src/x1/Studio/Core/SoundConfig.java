// Stand-in for the sound-configuration receiver in the cameras' firmware: a camera waiting in setup listens for
// the tones the phone plays (voice.encoder.VoicePlayer) and decodes them back into the Wi-Fi name and password.
// Each symbol window is tested with the Goertzel filter against the 19 tones of both bands the app plays in;
// the strongest tone gives the symbol (index 0 starts a message, 1 ends it, 2.. are DataEncoder.SYMBOLS).
package x1.Studio.Core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

class SoundConfig {
	private static final int[][] BANDS = {
			{ 4000, 4200, 4600, 4800, 5000, 5200, 5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800, 7000, 7200, 7400, 7600, 7800 },
			{ 15000, 15200, 15400, 15600, 15800, 16000, 16200, 16400, 16600, 16800, 17000, 17200, 17400, 17600, 17800, 18000,
					18200, 18400, 18600 } };

	/** @return {ssid, password}, or null when no whole message was heard */
	static String[] decode(short[] pcm, int rate) {
		int n = rate * VoicePlayer.SYMBOL_MS / 1000;
		StringBuilder msg = null;
		for (int off = 0; off + n <= pcm.length; off += n) {
			int s = symbol(pcm, off, n, rate);
			if (s == 0) {
				msg = new StringBuilder();
			} else if (s == 1) {
				if (msg != null) {
					String[] r = parse(msg.toString());
					if (r != null)
						return r;
				}
				msg = null;
			} else if (s > 1 && msg != null) {
				msg.append(DataEncoder.SYMBOLS.charAt(s - 2));
			} else if (s < 0) {
				msg = null;
			}
		}
		return null;
	}

	/** the index of the tone in this window, or -1 for silence or noise */
	private static int symbol(short[] pcm, int off, int n, int rate) {
		double energy = 0;
		for (int i = 0; i < n; i++)
			energy += (double) pcm[off + i] * pcm[off + i];
		if (energy < n * 100.0)
			return -1;
		double best = 0;
		int bestIndex = -1;
		for (int[] band : BANDS) {
			for (int k = 0; k < band.length; k++) {
				double coeff = 2 * Math.cos(2 * Math.PI * band[k] / rate);
				double s1 = 0, s2 = 0;
				for (int i = 0; i < n; i++) {
					double s0 = pcm[off + i] + coeff * s1 - s2;
					s2 = s1;
					s1 = s0;
				}
				double p = s1 * s1 + s2 * s2 - coeff * s1 * s2;
				if (p > best) {
					best = p;
					bestIndex = k;
				}
			}
		}
		// a clean tone puts about half of n * energy into its own filter
		return best > 0.25 * n * energy ? bestIndex : -1;
	}

	private static String[] parse(String msg) {
		String[] parts = msg.split("-", -1);
		if (parts.length != 2)
			return null;
		String ssid = fromHex(parts[0]);
		String pwd = fromHex(parts[1]);
		if (ssid == null || pwd == null || ssid.length() == 0)
			return null;
		return new String[] { ssid, pwd };
	}

	private static String fromHex(String s) {
		if (s.length() % 2 != 0)
			return null;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i += 2)
			b.write(Integer.parseInt(s.substring(i, i + 2), 16));
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
