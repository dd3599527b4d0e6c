/*
 * Guides the user through the pages of a ViewFlipper to send the phone's current Wi-Fi SSID and
 * password to a device. By default the details go out as encoded sound tones played on a
 * background thread. When the "smart" intent extra is true they go through IoTManagerNative smart
 * connection instead. showNext and showPrevious change the page, set currentStep, swap the help
 * audio and restart the animation Timer, whose task uses currentStep and animIndex to cycle step
 * images on the UI thread. mHandler runs a per-second countdown that also calls ons.refreshLan,
 * and when OnlineService reports the expected LAN device the activity returns a DevInfo result and
 * finishes.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mediatek.android.IoTManager.IoTManagerNative;

import voice.decoder.VoiceRecognizer;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.UI.xToastCancelDialog;
import x.jsw.cam.UI.xToastHelpDialog;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.CueTone;
import x1.Studio.Core.Util.JswUtil;

/**
 * Of the IVideoDataCallCack callbacks, only OnCallbackFunForLanDate has a body; it completes the
 * flow once showNext registers this activity with OnlineService.
 */
public class ViewOfSettingWifiNew extends Activity implements IVideoDataCallCack {
	
	private VoicePlayer player;//播放编码的声音
	private EditText pwdEdit;  //密码编辑框
	private TextView ssidText;  
	private ImageView sendImg;
	private ImageView rotateImg;
	/**
	 * Shared between the UI thread and VoicePalyThrad: 1 keeps the sound loop running, and any
	 * other value makes it stop at its next check, after the current play or the three-second
	 * sleep.
	 */
	public int bSendVocie= 0;  //数据控制
	private WifiManager wifiManager;
	private String ssid;  //wifiSsid
	private RelativeLayout helpLayout;
	private ImageView helpImageView;
	private OnlineService ons;
	private boolean isStep1 = true;
	private TextView titleText;
	private TextView countText;
	private boolean isStep2 = false;
	private ViewFlipper viewFlipper;
	private boolean isStep3 = false;
	private boolean isStep4 = false;
	private boolean isStep5 = false;
	/**
	 * Selects which frame array animTimerTask cycles: 1, 3, 4 and 5 have frames, while 2 matches
	 * no case, so no image changes on that page.
	 */
	private int currentStep = 1;
	
	private CueTone cueTone; 

	
	private ProgressBar pb;
	/**
	 * formatString decrements before formatting, so starting at 91 makes the first displayed value
	 * 90.
	 */
	private int countSecond = 91;
	private int[] step1Anim;
	private int[] step3Anim;
	private int[] step4Anim;
	private int[] step5Anim;
	private Timer animTimer;
	private ImageView Step1Img;
	private ImageView Step3Img;
	private Button Step4Img;
	private ImageView Step5Img;
	/**
	 * One index shared by every step's frame array; page changes reset it to 0 so it starts within
	 * the new array.
	 */
	private int animIndex = 0;
	private Dialog tipDialog;
	
	private boolean isSmart = false;
	private String mAuthString;
	/**
	 * Auth mode code passed to StartSmartConnection, chosen by getWifiInfo from the constants
	 * below; if no scan result matches, it keeps the byte default 0, the same value as
	 * AuthModeOpen.
	 */
	private byte mAuthMode;
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;	
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;

	private IoTManagerNative IoTManager;

	private Locale local;
	private VoiceRecognizer recognizer;
	
	static {  
    	// Loads the native library voiceRecog once, when the class is initialized, before any
    	// onCreate runs.
    	System.loadLibrary("voiceRecog");
    } 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initView must run before init, because init writes the SSID into ssidText; initAnim then
		// starts the step-1 frames at a 300 ms period.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_setting_soundwifi_new);
		
		ons = OnlineService.getInstance();
		local = getResources().getConfiguration().locale;
		language = local.getCountry();
		// The "smart" extra selects smart connection over sound for the whole life of the
		// activity.
		isSmart = getIntent().getBooleanExtra("smart",false);
		initView();
		init();
		initAnim();
	}
	
	class reconfigOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Shown when the countdown reaches zero; this choice goes back to page index 1, where
			// the password is entered.
			tipDialog.dismiss();
			viewFlipper.setDisplayedChild(1);
		}
		
	}
	
	class showHelpOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			tipDialog.dismiss();
			showHelp(v);
		}
		
	}
	/**
	 * 发送声波数据的线程
	 */
	class VoicePalyThrad extends Thread{
		
		public void run() {
			// The flag is raised before playing so the while loop in PlaySSIDVoice runs.
			bSendVocie=1;
		    PlaySSIDVoice();  //播放wifi信号声音
		}
	}
	
	private String language;
	
	/**
	 * 播放编码后的声音，每一轮先用 4000-7800HZ 的频率播放一次，
	 * 间隔3秒后再用 15000-18600HZ 的频率播放一次，最多播放五轮
	 * @Name: PlaySSIDVoice()
	 */
	public void PlaySSIDVoice(){
		// Each round plays the 19-frequency low band (4000–7800 Hz), sleeps 3 s, checks the flag,
		// then plays the 19-frequency high band (15000–18600 Hz); the payload is re-encoded from
		// the current password text every play.
		int rounds = 0;
		while (bSendVocie==1) {
			
			player.setFreqs(new int[]{
					4000,4200,4600,
					4800,5000,5200,5400,5600,5800,6000,6200,
					6400,6600,6800,7000,7200,7400,7600,7800
			});
			
		    player.play(DataEncoder.encodeSSIDWiFi(ssid,pwdEdit.getText().toString()),1,200); 
		    try {
		    	Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    // This check between the two bands lets onPause, showNext or stopSendSound end the
		    // loop without playing the high band.
		    if (bSendVocie!=1) {
				bSendVocie=0;
				break;
			}
		    player.setFreqs(new int[]{
		    		15000,15200,15400,
		    		15600,15800,16000,16200,16400,16600,16800,17000,
		    		17200,17400,17600,17800,18000,18200,18400,18600
		    });
		    player.play(DataEncoder.encodeSSIDWiFi(ssid,pwdEdit.getText().toString()),1,200); 
		    rounds++;
		    // After five rounds only the animation is stopped, on the UI thread that owns animTimer.
		    // bSendVocie stays 1, so setWifi will not start another sending thread.
		    if(rounds==5){
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			stopAnim();
		    		}
		    	});
		    	break;
		    }
		}
	}
	
	/**
	 * 初始化相关值
	 * @Name: init()
	 */
	private void init(){
		// The SSID from the connection info has its quotes removed, so "\"Home\"" becomes Home.
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		ssid = info.getSSID().replace("\"", "");
		ssidText.setText(ssid);

		// The smart path starts the native connection and picks the auth mode; the sound path sets
		// music volume to maximum and creates the VoicePlayer. player therefore exists only when
		// isSmart is false, which is why onPause and stopSendSound branch on isSmart.
		if(isSmart){
			IoTManager = new IoTManagerNative();
			IoTManager.InitSmartConnection();
			getWifiInfo();
			((Button)findViewById(R.id.setwifi_btn)).setText(R.string.RootConfig_OneKey_title);
		}else{
			autoSetAudioVolumn();     //设置为最大音量
			player = new VoicePlayer();
		}
	}
	
	/**
	 * 当点击发送按钮之后，开启线程发送声音
	 * @Name: setWifi()
	 * @throws InterruptedException 
	 */
	public void setWifi(View v) throws InterruptedException{
		// Passwords shorter than 8 characters only show a toast; for example "abc" (length 3) is
		// rejected, and length 0 falls under the same check.
		if(pwdEdit.getText().toString().length()==0||pwdEdit.getText().toString().length()<8){
			xToast.makeText(this, R.string.RootConfig_Sound_ChangPassword_tooShort).show();			
		}else{
			// This guard keeps a second sending thread from starting while one is already playing.
			// A send after a pause replaces the earlier progress ticks and animation Timer.
			if(bSendVocie != 1){
				stopHelpTip(CueTone.SOUND_HELP_SETP4);
				// Shows the progress bar and restarts its once-per-second tick, replaces the
				// animation Timer with one at 300 ms, then starts the sending thread.
				pb.setVisibility(View.VISIBLE);
				mHandler.removeMessages(4);
				mHandler.sendEmptyMessageDelayed(4, 1000);
				stopAnim();
				animTimer = new Timer();
				animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
				new VoicePalyThrad().start(); //实用线程发送声音

			}
		}
	}
	
	/**
	 * 返回按钮
	 * @Name: goBack()
	 * @param v
	 */
	public void goBack(View v){
		// An Intent with no extras tells the caller that no device was added.
		setResult(MainActivity.SOUND_CODE, new Intent());
		finish();
	}

	/**
	 * 用户离开该界面时，停止声波发送或一键配置
	 * @Name: onPause()
	 */
	@Override
	public void onPause() {
		// Removes only countdown message 2; the progress message 4 is left alone.
		cleanSendTimerTask();
		if(isSmart){
			IoTManager.StopSmartConnection();
		}else{
			bSendVocie = 0;
			player.stop();
		}
		super.onPause();
	}

	/**
	 * Leaving the activity ends the animation Timer and releases the help player.
	 */
	@Override
	protected void onDestroy() {
		stopAnim();
		helpPlayer.release();
		super.onDestroy();
	}

	/**
	 * 清理倒计时消息
	 * @Name: cleanSendTimerTask()
	 */
	private void cleanSendTimerTask(){
		// Only the countdown message 2 is removed.
		mHandler.removeMessages(2);
	}

	/**
	 * 初始化layout activity_setting_soundwifi_new.xml页面所需要的组件
	 * @Name: initView()
	 */

	private void initView(){
		// The dialog gets one listener that opens help and one that returns to the password page.
		tipDialog = new xToastCancelDialog().createDialog(this, new showHelpOnClickListener(),new reconfigOnClickListener());
		cueTone = new CueTone(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		pb = (ProgressBar) findViewById(R.id.sound_step_4_pb);
		helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		helpImageView = (ImageView) findViewById(R.id.help_image);
		ssidText = (TextView) findViewById(R.id.ssid_text);
		pwdEdit = (EditText) findViewById(R.id.wifi_pwd);
		titleText = (TextView) findViewById(R.id.setting_sound_title);
		countText = (TextView) findViewById(R.id.count_tv);
		Step1Img = (ImageView) findViewById(R.id.sound_step_1_img);
		Step3Img = (ImageView) findViewById(R.id.sound_step_3_img);
		Step4Img = (Button) findViewById(R.id.sound_step_4_img);
		Step5Img = (ImageView) findViewById(R.id.sound_step_5_img);

		// The step-1 help audio starts as soon as the views are built; showNext later replaces or
		// stops this player.
		helpPlayer = MediaPlayer.create(this, R.raw.sound_help_setp1);
		helpPlayer.setLooping(false);
		helpPlayer.start();
	}

	private void playHelpTip(int i){
		cueTone.playKeySound(i);
	}

	private void stopHelpTip(int i){
		cueTone.stopKeySound(i);
	}

	private MediaPlayer helpPlayer;
	/**
	 * 页面跳转
	 * @Name: showNext()
	 */
	@SuppressWarnings("deprecation")
	public void showNext(View v) {
		// A cancelled Timer cannot be reused, so a new one is made on every page change. It is
		// scheduled here only for page indexes 2 and 4, so step 4's frames start only when setWifi
		// is pressed.
		stopAnim();
		viewFlipper.showNext();
		animTimer = new Timer();
		animIndex = 0;


		// The index after advancing is the step number minus one; for example, index 2 is step 3.
		switch (viewFlipper.getDisplayedChild()) {
		case 1:
			helpPlayer.stop();
			playHelpTip(CueTone.SOUND_HELP_SETP2);
			if(isSmart){
				titleText.setText(R.string.RootConfig_OneKey_title);
			}else{
				titleText.setText(R.string.RootConfig_Sound_title);
			}
			isStep2 = true;
			currentStep = 2;
			break;
		case 2:
			//配网

			if(isSmart){
				stopHelpTip(CueTone.SOUND_HELP_SETP2);
				playHelpTip(CueTone.SOUND_HELP_SETP5);
				String SSID = ssidText.getText().toString();
				String Password = pwdEdit.getText().toString();
				String Target = "FF:FF:FF:FF:FF:FF";
				Log.e("setWifi..........",SSID+"  "+Target+"   "+mAuthMode);
				IoTManager.StartSmartConnection(SSID, Password, Target, mAuthMode);
				viewFlipper.setDisplayedChild(4);
				countSecond = 91;
				countText.setText(formatString());
				mHandler.sendEmptyMessageDelayed(2, 1000);
				titleText.setText(R.string.setting_sound_step5_title);
				isStep5 = true;
				currentStep = 5;
				animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
				ons.setCallBackData(this);
			}else{
				stopHelpTip(CueTone.SOUND_HELP_SETP2);
				helpPlayer.release();
				helpPlayer = MediaPlayer.create(this, R.raw.sound_help_setp3);
				helpPlayer.start();
				titleText.setText(R.string.setting_sound_step3_title);
				isStep3 = true;
				currentStep = 3;
				// The step-3 frames change once per second, slower than the other steps' 300 ms.
				animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 1000);
			}
			break;
		   case 3:
			helpPlayer.stop();
			helpPlayer.release();
			helpPlayer = MediaPlayer.create(this, R.raw.sound_help_setp4);
			helpPlayer.start();
			// formatString decrements countSecond here as well; case 4 resets it to 91 before the
			// countdown starts.
			countText.setText(formatString());
			
			titleText.setText(R.string.setting_sound_step4_title);
			isStep4 = true;
			currentStep = 4;
			break;
		   case 4:
				// Resets and hides the progress bar and stops its ticks, starts the countdown, and
				// ends any sound sending before the step-5 waiting page begins.
				pb.setVisibility(View.GONE);
				pb.setProgress(0);
				mHandler.removeMessages(4);
				countSecond = 91;
				countText.setText(formatString());
				mHandler.sendEmptyMessageDelayed(2, 1000);
				
				bSendVocie = 0;
				player.stop();
				
				helpPlayer.stop();
				playHelpTip(CueTone.SOUND_HELP_SETP5);

				titleText.setText(R.string.setting_sound_step5_title);
				isStep5 = true;
				currentStep = 5;
				
				animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
				// Registering here lets OnlineService deliver OnCallbackFunForLanDate, which
				// finishes the activity once the device appears.
				ons.setCallBackData(this);
				break;
		}
	}

	public void showPrevious(View v) {
		// On the first page, going back leaves the activity the same way the back key does.
		if(viewFlipper.getDisplayedChild()!=0){
		viewFlipper.showPrevious();
		animIndex = 0;

		switch (viewFlipper.getDisplayedChild()) {
		case 0:
			currentStep = 1;
			titleText.setText(R.string.setting_sound_step1_title);
			break;
		case 1:
			currentStep = 2;
			titleText.setText(R.string.RootConfig_Sound_title);
			break;
		case 2:
			currentStep = 3;
			titleText.setText(R.string.setting_sound_step3_title);
			
			// Leaving the step-4 page stops the sound loop and the player.
			bSendVocie = 0;
			player.stop();
			break;
		case 3:
			// In smart mode pages 2 and 3 were skipped on the way forward, so going back from the
			// waiting page returns to the password page at index 1.
			if(isSmart){
				currentStep = 2;
				titleText.setText(R.string.RootConfig_OneKey_title);
				viewFlipper.setDisplayedChild(1);
			}else
			{
				currentStep = 4;
				titleText.setText(R.string.setting_sound_step4_title);
			}
			// The waiting page is left, so its countdown and LAN callback stop; showNext starts them again.
			cleanSendTimerTask();
			ons.setCallBackData(null);
			break;
		}
		}else{
			goBack(null);
		}
	}
	
	
	public void showHelp(View v){
		// The clicked view's id picks the help layout; any other id, including a dialog button
		// passed by showHelpOnClickListener, shows nothing.
		switch (v.getId()) {

			case R.id.help_step5:
				xToastHelpDialog.createDialog(this, R.layout.soundwifi_step5_help).show();
				break;
			case R.id.help_step1:
				xToastHelpDialog.createDialog(this, R.layout.soundwifi_step1_help).show();
				break;
			case R.id.help_step2:
				xToastHelpDialog.createDialog(this, R.layout.soundwifi_step2_help).show();
				break;
			case R.id.help_step4:
				xToastHelpDialog.createDialog(this, R.layout.soundwifi_step4_help).show();
				break;
		}
	}
	
	 /**
	  * Decodes a raw image as RGB_565, two bytes per pixel, and closes the stream afterward;
	  * animTimerTask calls it on every frame, so each tick decodes a fresh bitmap.
	  */
	 private  BitmapDrawable optionsImg(int id) { 
		    BitmapFactory.Options opt = new BitmapFactory.Options();  
		    opt.inPreferredConfig = Bitmap.Config.RGB_565;  
		    opt.inPurgeable = true;  
		    opt.inInputShareable = true;  
		    InputStream is = getResources().openRawResource(id);  
		    Bitmap bm = BitmapFactory.decodeStream(is,null,opt);  
		    try {
		    	is.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    return new BitmapDrawable(getResources(), bm);  
	  }
	
	public void closeHelp(View v){
		helpLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Created with the activity on the main thread, so its messages already run there. Message 0
	 * schedules message 1 after 91000 ms, message 1 stops sending, message 2 is the countdown tick
	 * and message 4 is the progress tick.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				msg = mHandler.obtainMessage(1);
				mHandler.sendMessageDelayed(msg, 91000);
				break;
			case 1:
				stopSendSound();
				break;
			case 2:
				// At zero the tick is not rescheduled, so the countdown ends and the dialog offers
				// help or reconfiguration. From 91, the display reads 90 at start and 0 after 90
				// ticks, and the dialog appears on the next tick.
				if(countSecond==0){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tipDialog.show();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							countText.setText(formatString());
							ons.refreshLan();
							sendEmptyMessageDelayed(2, 1000);
						}
					});
				}
				break;
			case 4:
				int p = pb.getProgress();
				// The progress value rises by one per second and stops rescheduling at 30.
				if(p != 30){
					pb.setProgress(p+1);
					mHandler.sendEmptyMessageDelayed(4, 1000);
				}
				break;

			}
			
			super.handleMessage(msg);
		}
	};
	
	private void initAnim(){
		// Each array's length, 2, 6, 4 and 3, is the wrap value checked in animTimerTask.
		step1Anim = new int[2];
		step1Anim[0] = R.drawable.sound_step1_1;
		step1Anim[1] = R.drawable.sound_step1_2;
		
		step3Anim = new int[6];
		step3Anim[0] = R.drawable.sound_step3_1;
		step3Anim[1] = R.drawable.sound_step3_2;
		step3Anim[2] = R.drawable.sound_step3_3;
		step3Anim[3] = R.drawable.sound_step3_4;
		step3Anim[4] = R.drawable.sound_step3_5;
		step3Anim[5] = R.drawable.sound_step3_6;
		
		step4Anim = new int[4];
		step4Anim[0] = R.drawable.sound_step4_1;
		step4Anim[1] = R.drawable.sound_step4_2;
		step4Anim[2] = R.drawable.sound_step4_3;
		step4Anim[3] = R.drawable.sound_step4_4;
		
		step5Anim = new int[3];
		step5Anim[0] = R.drawable.sound_step5_1;
		step5Anim[1] = R.drawable.sound_step5_2;
		step5Anim[2] = R.drawable.sound_step5_3;
		
		animTimer = new Timer();
		animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
	}
	
	private void stopAnim(){
		try{
			if (animTimer != null) {
				
				// Nulling the Timer after cancelling makes repeat calls do nothing.
				animTimer.cancel();
				animTimer.purge();
				animTimer = null;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Runs on the Timer's thread and posts each frame change to the UI thread, where views must be
	 * changed.
	 */
	class animTimerTask extends TimerTask{

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switch (currentStep) {
					case 1:
						Step1Img.setBackgroundDrawable(optionsImg(step1Anim[animIndex]));
						animIndex++;
						if(animIndex==2){
							animIndex = 0;
						}
						break;
					case 3:
						Step3Img.setBackgroundDrawable(optionsImg(step3Anim[animIndex]));
						animIndex++;
						if(animIndex==6){
							animIndex = 0;
						}
						break;
					case 4:
						Step4Img.setBackgroundDrawable(optionsImg(step4Anim[animIndex]));
						animIndex++;
						if(animIndex==4){
							animIndex = 0;
						}
						break;
					case 5:
						Step5Img.setBackgroundDrawable(optionsImg(step5Anim[animIndex]));
						
						animIndex++;
						if(animIndex==3){
							animIndex = 0;
						}
						break;

					}
				}
			});
		}
	}
	
	//音量调到最大
	public void autoSetAudioVolumn() {
		// Sets the music stream, the one checked here, to its maximum with flags 0, so no volume
		// UI is shown.
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
	}
	
	//硬件后退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here; other keys, such as volume, get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack(null);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Finds the scan result whose SSID equals the connected one and maps its capability string to
	 * an auth mode. WEP is checked first, combined PSK before single PSK, and EAP after PSK; for
	 * example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives AuthModeWPA1PSKWPA2PSK. Only the OPEN branch
	 * does not return, so a later result with the same SSID can still set the mode.
	 */
	@SuppressWarnings("deprecation")
	private void getWifiInfo(){
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()){
			int iLen = ssid.length(); 
			if(iLen!=0){
				if (ssid.startsWith("\"") && ssid.endsWith("\""))
				{
					ssid = ssid.substring(1, iLen - 1);
				}

				List<ScanResult> ScanResultlist= wifiManager.getScanResults();
				int len = ScanResultlist.size();
				for(int i=0;i<len;i++)
				{
					ScanResult AccessPoint = ScanResultlist.get(i);
					if(AccessPoint.SSID.equals(ssid))
					{
						boolean WpaPsk = (AccessPoint.capabilities.contains("WPA-PSK"));
						boolean Wpa2Psk = (AccessPoint.capabilities.contains("WPA2-PSK"));
						boolean Wpa = (AccessPoint.capabilities.contains("WPA-EAP"));
						boolean Wpa2 = (AccessPoint.capabilities.contains("WPA2-EAP"));
						if (AccessPoint.capabilities.contains("WEP")) 
						{ 
							mAuthString = "OPEN-WEP";
							mAuthMode = AuthModeOpen; 
							return; 
						} 
						else if (WpaPsk && Wpa2Psk) 
						{ 
							mAuthString = "WPA-PSK WPA2-PSK"; 
							mAuthMode = AuthModeWPA1PSKWPA2PSK;
							return; 
						} 
						else if (Wpa2Psk) 
						{ 
							mAuthString = "WPA2-PSK"; 
							mAuthMode = AuthModeWPA2PSK;
							return;
						} 
						else if (WpaPsk) 
						{ 
							mAuthString = "WPA-PSK"; 
							mAuthMode = AuthModeWPAPSK; 
							return;
						} 
						else if (Wpa && Wpa2) 
						{ 
							mAuthString = "WPA-EAP WPA2-EAP"; 
							mAuthMode = AuthModeWPA1WPA2;
							return;
						} 
						else if (Wpa2) 
						{ 
							mAuthString = "WPA2-EAP"; 
							mAuthMode = AuthModeWPA2;
							return;
						} 
						else if (Wpa) 
						{ 
							mAuthString = "WPA-EAP"; 
							mAuthMode = AuthModeWPA; 
							return;
						} 
						else 
						{ 
							mAuthString = "OPEN"; 
							mAuthMode = AuthModeOpen; 
						} 
					}
				}
			}
		}
	}
	
	/**
	 * These callbacks do nothing in this activity.
	 */
	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String CallId, byte[] Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime,
			int mFream) {
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
	}


	
	/**
	 * 收到局域网设备回调，返回设备信息并关闭页面
	 */
	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {
		// With a device id set in JswUtil.bindedDevice, only that id completes the flow and other
		// reports are ignored. With none set, any LAN report finishes the activity with an empty
		// result.
		if(JswUtil.bindedDevice!=null){
			if(devid.equals(JswUtil.bindedDevice)){
				stopHelpTip(CueTone.SOUND_HELP_SETP5);
				// Cleared so the same id does not gate a later run.
				JswUtil.bindedDevice = null;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				DevInfo devInfo = new DevInfo();
				devInfo.setDevId(devid);
				devInfo.setHkid(hkid);
				devInfo.setVideotype(devType);
				devInfo.setAudioType(audioType);
				bundle.putSerializable("devInfo", devInfo);
				intent.putExtras(bundle);
				setResult(MainActivity.SOUND_CODE, intent);
				cleanSendTimerTask();
				finish();
			}
		}else{
			setResult(MainActivity.SOUND_CODE, new Intent());
			cleanSendTimerTask();
			finish();
		}
		
	}
	
	//关闭声波发送
	private void stopSendSound(){
		// Reached from handler message 1; the Timer is stopped on the UI thread, which also
		// creates and replaces it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				stopAnim();
			}
		});
		
		if(isSmart){
			IoTManager.StopSmartConnection();
		}else{
			bSendVocie = 0;
			player.stop();
		}
	}
	//格式化字符串显示
	private String formatString()
	{
		// Each call moves the countdown down by one; for example, countSecond 91 becomes 90 and
		// "90" is formatted into the tip string.
		countSecond--;
		return String.format(getString(R.string.setting_sound_step5_tip3), String.valueOf(countSecond));
	}
	
}
