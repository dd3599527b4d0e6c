/*
 * Activity screen that sends Wi-Fi credentials to a device through the IoTManagerNative
 * smart-connection calls. On creation it initialises the native manager, binds the views, and
 * fills the SSID field and auth mode from the phone's current Wi-Fi connection and scan results.
 * Pressing start runs mHandler's case 0 directly, which swaps the input layout for the sending
 * animation and queues a stop message 90 seconds later. It then calls StartSmartConnection with
 * the typed SSID, the password and the detected mAuthMode. The delayed stop and goBack both call
 * StopSmartConnection; goBack also drops the pending stop message before finishing.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import mediatek.android.IoTManager.IoTManagerNative;

public class ViewOfSettingSmartLink extends Activity {

	private IoTManagerNative IoTManager;
	private EditText ssidText;
	private EditText pwdEdit;
	private AnimationDrawable frameAnimation;
	private ImageView sendImg;
	private ImageView rotateImg;
	private WifiManager mWifiManager;
	private LinearLayout inputLayout;
	private LinearLayout imgLayout;
	private Button mButtonStart;
	private String mConnectedSsid;
    private String mAuthString;
    /**
     * Auth mode passed to StartSmartConnection; set by getWifiInfo, and left at 0, the open value,
     * when Wi-Fi is off or no scan result matches the connected SSID.
     */
    private byte mAuthMode;
    /**
     * Byte codes 0 to 9 for the auth mode; getWifiInfo picks one from the matching access point's
     * capability string.
     */
    private byte AuthModeOpen = 0;	//Open 系统   
  	private byte AuthModeShared = 1;	//Shared Key 系统  
  	private byte AuthModeAutoSwitch = 2;
  	private byte AuthModeWPA = 3;	//WPA  
  	private byte AuthModeWPAPSK = 4;//WPA-PSK
  	private byte AuthModeWPANone = 5;//No Use
  	private byte AuthModeWPA2 = 6;//WPA2	
  	private byte AuthModeWPA2PSK = 7;//WPA2-PSK
  	private byte AuthModeWPA1WPA2 = 8;  
  	private byte AuthModeWPA1PSKWPA2PSK = 9; //WPA1-PSK WPA2-PSK
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_setting_smartlink);
		
		// The native manager is created and initialised here, before any start or stop call
		// reaches it.
		IoTManager = new IoTManagerNative();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		IoTManager.InitSmartConnection();
		initView();
		// getWifiInfo writes into ssidText, so it must run after initView has bound that field.
		getWifiInfo();
	}
	
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 starts a send by queueing what 1 to arrive 90000 ms later and showing the
			// sending views; what 1 stops the connection and restores the input views. Each start
			// queues its own stop message, so two presses leave two pending stops.
			switch (msg.what) {
			case 0:
				msg = obtainMessage(1);
				sendMessageDelayed(msg, 90000);// 90秒
				startSendSound();
				break;
			case 1:
				stopSend();
				break;
			}
			super.handleMessage(msg);
		}
	};
	View.OnClickListener mButtonStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			Message msg = new Message();
			msg.what = 0;
			// Called directly rather than sent, so case 0 runs now on the UI thread before
			// StartSmartConnection; only the 90-second stop goes through the message queue.
			mHandler.handleMessage(msg);
			String SSID = ssidText.getText().toString();
			String Password = pwdEdit.getText().toString();
			String Target = "FF:FF:FF:FF:FF:FF";
			Log.e("setWifi..........", SSID+"  "+Target+"   "+mAuthMode);
			IoTManager.StartSmartConnection(SSID, Password, Target,mAuthMode);	
		}
	};

	private void startSendSound() {
		// The view changes go through runOnUiThread so they work whichever thread calls this; from
		// the click path it is already the UI thread.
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
	 * Reached from the delayed what 1 message; StopSmartConnection runs inside the UI-thread
	 * runnable together with restoring the input views.
	 */
	private void stopSend() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				IoTManager.StopSmartConnection();
				stopSendAnim();
				inputLayout.setVisibility(View.VISIBLE);
				imgLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Repeats the start button's steps: sets the 90-second stop timer, shows the sending views and
	 * starts the smart connection.
	 */
	public void setWifi(View v){
		Message msg = new Message();
		msg.what = 0;
		mHandler.handleMessage(msg);
		String SSID = ssidText.getText().toString();
		String Password = pwdEdit.getText().toString();
		String Target = "FF:FF:FF:FF:FF:FF";
		Log.e("setWifi..........", SSID+"  "+Target+"   "+mAuthMode);
		IoTManager.StartSmartConnection(SSID, Password, Target,mAuthMode);	

	}
	
	private void initSendSoundAnim() {
		frameAnimation = (AnimationDrawable) sendImg.getBackground();
		// Not one-shot, so the frames loop until stopSendAnim stops them.
		frameAnimation.setOneShot(false);
	}

	/**
	 * 开启发送声音的动画
	 */
	private void startSendSoundAnim() {
		try {
			// Frames only start if not already running, while the rotation is reloaded and
			// restarted on every call.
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
	private void stopSendAnim() {
		try {
			// Only the frame animation is stopped; the rotation on rotateImg is not cancelled
			// here.
			frameAnimation.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void getWifiInfo() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if( mWifiManager.isWifiEnabled()==true){			
			WifiInfo WifiInfo = mWifiManager.getConnectionInfo();
			// A quoted name such as "Home" is stripped to Home below so it can be compared with
			// ScanResult.SSID, which carries no quotes.
			mConnectedSsid =  WifiInfo.getSSID();
			int iLen = mConnectedSsid.length();

			if(iLen !=0 )
			{
				if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")){  
			        mConnectedSsid = mConnectedSsid.substring(1, iLen-1);  
			    }
				ssidText.setText(mConnectedSsid);  
				//get auth mode
		        List<ScanResult> ScanResultlist = mWifiManager.getScanResults();
		        int len = ScanResultlist.size();		         
		        // A secured match sets the mode and returns at once; an unsecured match sets OPEN
		        // but keeps looping, so a later entry with the same SSID can still override it.
		        for (int i = 0; i < len; ++i) {
		            ScanResult AccessPoint = ScanResultlist.get(i);
		           	if(AccessPoint.SSID.equals(mConnectedSsid)) 
					{
	                   	boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
	                    boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
	                    boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
	                    boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");	
	                    // Example: capabilities "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" set WpaPsk
	                    // and Wpa2Psk, giving mode 9; any WEP entry is checked first and maps to
	                    // mode 0 with the string OPEN-WEP.
	                    if(AccessPoint.capabilities.contains("WEP") || WpaPsk || Wpa2Psk || Wpa || Wpa2) 
	                    {
							if (AccessPoint.capabilities.contains("WEP"))
							{
								mAuthString = "OPEN-WEP";
								mAuthMode = AuthModeOpen;
							}
							else{
			                    // PSK flags are tested before EAP flags, so an access point
			                    // advertising both gets a PSK mode.
			                    if (WpaPsk && Wpa2Psk)
			                    {
			                        mAuthString = "WPA-PSK WPA2-PSK";
									mAuthMode = AuthModeWPA1PSKWPA2PSK;
			                    }
			                    else if(Wpa2Psk) 
			                    {
			                        mAuthString = "WPA2-PSK";
									mAuthMode = AuthModeWPA2PSK;
			                    }
								else if(WpaPsk) 
								{
									mAuthString = "WPA-PSK";
									mAuthMode = AuthModeWPAPSK;
								}
								else if(Wpa && Wpa2)
								{
				                    mAuthString = "WPA-EAP WPA2-EAP";
									mAuthMode = AuthModeWPA1WPA2;
								}
								else if(Wpa2)
								{
				                    mAuthString = "WPA2-EAP";
									mAuthMode = AuthModeWPA2;
								}
								else
								{
				                    // Reached only when WPA-EAP is the sole flag, since the outer
				                    // test needed at least one flag and WEP was handled above.
				                    mAuthString = "WPA-EAP";
									mAuthMode = AuthModeWPA;
								}
							}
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
	public void goBack(View v){
		// Stops the native send and removes the pending 90-second stop so it cannot fire after
		// finish.
		IoTManager.StopSmartConnection();
		mHandler.removeMessages(1);
		finish();
	}
	
	private void initView() {
		mButtonStart = (Button) findViewById(R.id.smartlink_ok);
		mButtonStart.setOnClickListener(mButtonStartListener);
		inputLayout = (LinearLayout) findViewById(R.id.sound_input_layout);
		imgLayout = (LinearLayout) findViewById(R.id.sound_sending_layout);
		ssidText = (EditText) findViewById(R.id.smart_ssid_text);
		pwdEdit = (EditText) findViewById(R.id.smart_wifi_pwd);
		sendImg = (ImageView) findViewById(R.id.sound_sending);
		// The background must be this animation resource before initSendSoundAnim casts it to
		// AnimationDrawable.
		sendImg.setBackgroundResource(R.anim.send_sound_wifi);
		rotateImg = (ImageView) findViewById(R.id.sound_inside);
		initSendSoundAnim();
	}
	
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
}
