// Stand-in for the sound Wi-Fi library's player: plays a DataEncoder text as tones through android.media.AudioTrack,
// one SYMBOL_MS tone per symbol on the frequencies given to setFreqs (the first starts a message, the second ends
// it, the rest stand for DataEncoder.SYMBOLS in order). The played sound reaches the simulated cameras' microphones
// in-process: the samples go to OnlineService.hearSound, where cameras waiting in setup decode them.
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;

import x1.Studio.Core.OnlineService;

public class VoicePlayer {
	public static final int SAMPLE_RATE = 44100;
	public static final int SYMBOL_MS = 40;

	private int[] freqs;
	private volatile boolean stopped;

	public void setFreqs(int[] freqs) {
		this.freqs = freqs;
	}

	/** Plays text playCount times, each followed by muteInterval ms of silence; returns when played or stopped. */
	public void play(String text, int playCount, int muteInterval) {
		stopped = false;
		int[] f = freqs;
		int n = SAMPLE_RATE * SYMBOL_MS / 1000;
		int[] tones = new int[text.length() + 2];
		tones[0] = f[0];
		for (int i = 0; i < text.length(); i++)
			tones[i + 1] = f[2 + DataEncoder.SYMBOLS.indexOf(text.charAt(i))];
		tones[tones.length - 1] = f[1];
		// the silence is whole symbol windows long
		int mute = (muteInterval * SAMPLE_RATE / 1000 + n - 1) / n * n;
		int once = tones.length * n + mute;
		short[] pcm = new short[playCount * once];
		int fade = SAMPLE_RATE / 500;
		for (int p = 0; p < playCount; p++) {
			for (int t = 0; t < tones.length; t++) {
				int off = p * once + t * n;
				for (int i = 0; i < n; i++) {
					double a = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
					pcm[off + i] = (short) (16000 * a * Math.sin(2 * Math.PI * tones[t] * i / SAMPLE_RATE));
				}
			}
		}
		int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, n * 8), AudioTrack.MODE_STREAM);
		track.play();
		byte[] bytes = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		int written = 0;
		while (written < pcm.length && !stopped) {
			int k = track.write(bytes, 2 * written, 2 * Math.min(n, pcm.length - written));
			if (k <= 0)
				break;
			written += k / 2;
		}
		track.stop();
		track.release();
		OnlineService.getInstance().hearSound(Arrays.copyOf(pcm, written), SAMPLE_RATE);
	}

	public void stop() {
		stopped = true;
	}
}
