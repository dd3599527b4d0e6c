/*
 * Plays short prompt sounds from a SoundPool. The constructor loads eight clips in the same order
 * as the constants 1 to 8. playKeySound passes the constant straight to SoundPool as the sample id
 * and remembers the stream it started. stopKeySound stops that remembered stream.
 */
package x1.Studio.Core.Util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import x.jsw.cam.R;

public class CueTone {
    private SoundPool soundPool;
    private Context context;
    public static final int SOUND_HELP_SETP1 = 1;
    public static final int SOUND_HELP_SETP2 = 2;
    public static final int SOUND_HELP_SETP3 = 3;
    public static final int SOUND_HELP_SETP4 = 4;
    public static final int SOUND_HELP_SETP5 = 5;
    public static final int SCAN = 6;
    public static final int ADD_DEVICE = 7;
    public static final int SCAN_EN = 8;
    // The stream each sound last played on, which stop needs.
    private int[] streamIds = new int[SCAN_EN + 1];

    public CueTone(Context ctx) {
        context = ctx;
        // At most 10 streams can play at once, and they play on the ring volume stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_RING, 5);
        soundPool.load(context, R.raw.sound_help_setp1, 1);
        soundPool.load(context, R.raw.sound_help_setp2, 1);
        soundPool.load(context, R.raw.sound_help_setp3, 1);
        soundPool.load(context, R.raw.sound_help_setp4, 1);
        soundPool.load(context, R.raw.sound_help_setp5, 1);
        soundPool.load(context, R.raw.scan, 1);
        soundPool.load(context, R.raw.add_device, 1);
        // SCAN_EN reuses the same scan clip as SCAN.
        soundPool.load(context, R.raw.scan, 1);
    }

    public void playKeySound(int soundId) {
        // soundId must be 0 to 8, the length of streamIds; any other value throws
        // ArrayIndexOutOfBoundsException.
        streamIds[soundId] = soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }
    
    public void stopKeySound(int soundId) {
    	soundPool.stop(streamIds[soundId]);
    }
}
