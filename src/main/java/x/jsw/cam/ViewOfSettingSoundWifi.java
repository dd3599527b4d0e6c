/*
 * Activity screen that sends the phone's current SSID and a typed password to a device as sound.
 * init reads the connected SSID, raises media volume to maximum and creates the VoicePlayer.
 * setWifi checks the password length and runs mHandler's case 0 to show the sending animation and
 * queue a stop after 90 seconds. It then starts a VoicePalyThrad that plays a tip clip and loops
 * the encoded credentials. The public flag bSendVocie is shared by that thread and the UI thread:
 * goBack, the back key and the 90-second stop set it to 0 and stop the player, and the loop exits
 * at its next check.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import voice.decoder.VoiceRecognizer;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

import x.jsw.cam.UI.xToast;

public class ViewOfSettingSoundWifi extends Activity {
	private MediaPlayer tipPlayer;
	private EditText pwdEdit;
	private TextView ssidText;
	private LinearLayout inputLayout;
	private LinearLayout imgLayout;
	private AnimationDrawable frameAnimation;
	private ImageView sendImg;
	private ImageView rotateImg;
	private String ssid;
	private WifiManager wifiManager;
	private VoicePlayer player;
	private  VoiceRecognizer recognizer;
	static {
		 // Loads the native voiceRecog library once, when the class is first initialised.
		 System.loadLibrary("voiceRecog");
	     }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                 WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_setting_soundwifi);
		initView();
		init();
		
		
	}

	

	/**
	 * 1 while the play loop should continue; checked at the top of each pass and again between the
	 * two bands.
	 */
	public int bSendVocie = 1;
	/**
	 * Blocks for seconds at a time and is run from VoicePalyThrad. Plays a prompt (English unless
	 * the locale's country is CN), waits 4500 ms, then alternates the same encoded payload between
	 * two 19-tone bands, waiting 4000 ms after each, so a stop request is noticed only after the
	 * current wait.
	 */
	public void PlaySSIDVoice()
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int systemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		Locale locale = getResources().getConfiguration().locale;
		if(!locale.getCountry().equals("CN"))
		{ 
			tipPlayer = MediaPlayer.create(this, R.raw.tip_en); 
		}
		else
		{
			tipPlayer = MediaPlayer.create(this, R.raw.tip2); 
		}
		tipPlayer.setVolume(systemVolume, systemVolume); 
		tipPlayer.setLooping(false); 
		tipPlayer.start();	
		try {
			Thread.sleep(4500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// The prompt player is released after the fixed wait whether or not the clip has ended.
		tipPlayer.release();
		while(bSendVocie == 1)
		{	
			 int[] freq= {4000,4200,4600,4800,5000,5200,5400,5600,5800,6000,6200,6400,6600,6800,7000,7200,7400,7600,7800};
			 player.setFreqs(freq);
			 // The password is read from the EditText on every pass, so edits made while sending
			 // go into the next payload.
			 player.play(DataEncoder.encodeSSIDWiFi(ssid, pwdEdit.getText().toString()), 1,200);	
		     try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		     if(bSendVocie == 1)
		     {   
		    	 // This band runs from 15000 to 18600 Hz in 200 Hz steps.
		    	 int[] freq1={15000,15200,15400,15600,15800,16000,16200,16400,16600,16800,17000,17200,17400,17600,17800,18000,18200,18400,18600};
		    	 player.setFreqs(freq1);
		    	 player.play(DataEncoder.encodeSSIDWiFi(ssid, pwdEdit.getText().toString()), 1,200);	
		    	 try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		     }
		     else
		     {
		    	 bSendVocie = 0;
		    	 break;
		     }
		}
		
	}
	
	private void init() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Every quote character is removed, e.g. "Home" becomes Home.
		ssid = info.getSSID().replace("\"", "");
		ssidText.setText(ssid);
		autoSetAudioVolumn();
		player=new VoicePlayer();
	}
	
	public void setWifi(View v) throws InterruptedException{
		// A non-empty password under 8 characters is rejected: "abc12" (5) shows a toast and sends
		// nothing, while an empty password passes and is sent.
		if(pwdEdit.getText().toString().length() !=0 && pwdEdit.getText().toString().length() < 8)
		{
			xToast.makeText(ViewOfSettingSoundWifi.this, R.string.RootConfig_Sound_ChangPassword_tooShort).show();
		}
		else
		{
			   Message msg = new Message();
			   msg.what = 0;
			   // Called directly, so the animation and the 90-second stop timer start on the UI
			   // thread before the sender thread exists.
			   mHandler.handleMessage(msg);
			   // Set before the thread starts so the loop's first check sees 1.
			   bSendVocie = 1;
			   new VoicePalyThrad().start();
		}
	}
	
	public void goBack(View v){
		bSendVocie = 0;
		// The flag is cleared first so the sender thread leaves its loop after its current wait.
		player.stop();
		finish();
	}
	private void initView() {
		ssidText = (TextView) findViewById(R.id.ssid_text);
		pwdEdit = (EditText) findViewById(R.id.wifi_pwd);
		inputLayout = (LinearLayout) findViewById(R.id.sound_input_layout);
		imgLayout = (LinearLayout) findViewById(R.id.sound_sending_layout);
		sendImg = (ImageView) findViewById(R.id.sound_sending);
		sendImg.setBackgroundResource(R.anim.send_sound_wifi);
		rotateImg = (ImageView) findViewById(R.id.sound_inside);
		initSendSoundAnim();
	}

	private void initSendSoundAnim() {
		frameAnimation = (AnimationDrawable) sendImg.getBackground();
		frameAnimation.setOneShot(false);
	}

	/**
	 * 开启发送声音的动画
	 */
	private void startSendSoundAnim() {
		try {
			if (!frameAnimation.isRunning()) {
				frameAnimation.start();
			}
			Animation rotateAnim = AnimationUtils.loadAnimation(this,
					R.anim.sound_wifi_rotate);
			rotateAnim.setInterpolator(new LinearInterpolator());
			rotateImg.startAnimation(rotateAnim);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 停止发送声音的动画
	 */
	private void stopSendSoundAnim() {
		try {
			frameAnimation.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	 public void autoSetAudioVolumn() {
	 		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	 		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	 		// Flags of 0 set the music stream to its maximum without showing any volume UI.
	 		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
	 	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Stops sending and restores the views before the activity finishes.
        	stopSendSound();
            finish();
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
	 
	 
	 class VoicePalyThrad extends Thread{
			
	       

			public void run() {
	  			PlaySSIDVoice();
	  			
			}
	    
	}
	 
	//计时发送声音（默认为1分30秒）
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 0 queues what 1 after 90000 ms and shows the sending views; what 1 stops
				// sending. Repeated starts each queue their own stop.
				switch (msg.what) {
				case 0:// start
					msg = obtainMessage(1);// 1分30秒后停止发送

					sendMessageDelayed(msg, 90000);
					startSendSound();

					break;
				case 1:

					stopSendSound();

					break;
				}
				super.handleMessage(msg);
			}

		};

		private void startSendSound() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					startSendSoundAnim();
					inputLayout.setVisibility(View.GONE);
					imgLayout.setVisibility(View.VISIBLE);
				}
			});
		}

		/**
		 * Only the view changes are posted to the UI thread; the flag reset and player.stop run at
		 * once on the calling thread.
		 */
		private void stopSendSound() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopSendSoundAnim();
					inputLayout.setVisibility(View.VISIBLE);
					imgLayout.setVisibility(View.GONE);
				}
			});
			bSendVocie = 0;
			player.stop();
		}
}
