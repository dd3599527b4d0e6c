/*
 * Splash screen that decides where the app goes after launch: the main screen when a saved account
 * logs in, otherwise the login or guide screen. onCreate registers for OnlineService callbacks and
 * starts a LAN search, whose device reports fill lanDevList for MainActivity. It then either runs
 * LoginTask, which reads the default Account, logs in by password or open id in the background and
 * routes on the JSON reply, or starts LoginTimerThread, which waits about four seconds and routes
 * without any reply. isFirstIn, read from the "first" preferences, sends a first launch to the
 * guide screen once.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

public class StartupActivity extends Activity implements
		IVideoDataCallCack {
	private OnlineService ons;
	private ImageView startupImg;
	private boolean isTimeout = true;
	private boolean isApMode = false;
	private String tag = "Startup";
	private String userid;
	private SharedPreferences preferences;
	private String jsonData = "";
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();
	private boolean isFirstIn = false;
	private String SplitString = "--";
	private UserInfo userData;
	private DevInfo devData;
	private String accessToken;
	private File adFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		ons = OnlineService.getInstance();
		// Must be set before initLan so that devices found by refreshLan reach
		// OnCallbackFunForLanDate.
		ons.setCallBackData(this);
		preferences = getSharedPreferences("first", MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		initLan();
		startupImg = (ImageView) findViewById(R.id.startup);
        Locale locale=getResources().getConfiguration().locale;
        if(!locale.getCountry().equals("CN")){
        startupImg.setBackgroundResource(R.drawable.startup_en);
        }
        adFile = new File(Global.AD_PATH, "ad.jpg");
        // the ad image is shown at most once a day
        if(adFile.exists()){
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        	String date = sdf.format(new Date());
        	// Compares today's yyyy-MM-dd string with the stored one and saves it after showing
        	// the image, so later launches that day keep the plain splash.
        	if(!date.equals(SharedPreferencesMaganger.getAdDate(this))){
        		startupImg.setImageBitmap(BitmapFactory.decodeFile(adFile.toString()));
        		SharedPreferencesMaganger.setAdDate(this , date);
        	}
        }

		// On the camera's access point, a returning user skips the server login: LoginTimerThread
		// with flag "1" opens the main screen with no JSON after the wait. A first launch still
		// runs LoginTask.
		if (isApMode()) {
			JswUtil.isAp = true;
			if (isFirstIn) {
				new LoginTask().execute();
			} else {
				new LoginTimerThread("1").start();
			}
		} else {
			new LoginTask().execute();

		}
	}

	// connected directly to a camera's access point, recognised by its gateway address
	private boolean isApMode() {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		DhcpInfo di = wm.getDhcpInfo();
		String getwayIpS = long2ip(di.gateway);
		System.out.println("getwayIpS =" + getwayIpS);
		if (getwayIpS.equals("192.168.100.2")) {
			return true;
		}
		return false;
	}

	String long2ip(long ip) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf((int) (ip & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
		return sb.toString();
	}

	private void goLogin() {
		Intent intent = new Intent();
		// A first launch goes to the guide screen and clears the flag at once, so every later
		// launch goes to WXEntryActivity.
		if (isFirstIn) {
			intent.setClass(this, GuideActivity.class);
			preferences.edit().putBoolean("isFirstIn", false).commit();
		} else {
			intent.setClass(this, WXEntryActivity.class);
		}
		startActivity(intent);
		finish();
	}

	private void goMain(String jsonData) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtra("jsonData", jsonData);
		// Passes the devices reported up to this moment as an Object array; devices reported later
		// are not included.
		intent.putExtra("lanDevList", lanDevList.toArray());
		startActivity(intent);
		finish();
	}
	
	private String login(String username,String password){
		String response="";
		// The request is skipped only when both values are empty; the empty response then makes
		// LoginTask fall back to the timer.
		if(!(username.equals("") && password.equals(""))){
			response= HttpUtils.submitPostData("https://api.camhost.example/api/user/login",	getParams(username,password), "utf-8");
			System.out.println("...."+response);
		}
		return response;
	}
	
	private String loginSso(String openid,String resouce){
		 String result =HttpUtils.submitPostData("https://api.camhost.example/api/user/sso_login",getSsoParams(openid, resouce), "utf-8");
		 Gson g = new Gson();
		 if(result!=null && !result.equals("")){
			 UserJson user = g.fromJson(result,UserJson.class);
				// On "200" the login flag and jsonData are already set here; LoginTask parses the
				// reply again to choose the screen.
				if(user.getResult().equals("200")){
					JswUtil.isLogin = true;
					jsonData =result;
				}
		 }
		 return result;
	}
	
	private String getParams(String username,String password){
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// The signature uses the raw user name and password, before they are URL-encoded for the
		// body.
		String sign = JswUtil.getSign(timestamp, username, password, "", state);
		try {
			username = URLEncoder.encode(username, "utf-8");
			password = URLEncoder.encode(password, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("username="+username+"&");
		sb.append("password="+password+"&");
		sb.append("timestamp="+timestamp+"&");
		sb.append("appid="+JswUtil.appid+"&");
		sb.append("sign="+MD5Util.string2MD5(sign)+"&");
		sb.append("state="+state);
		return sb.toString();
	}
	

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
	public void OnCallbackFunForLanDate(String devid, String devType,
			int hkid, int channal, int stats, String audioType) {
		lanDevList.add(new DevInfo(devid, hkid, devType, audioType, 1));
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

	@SuppressWarnings("deprecation")
	private void testTime() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage("测试程序已到期")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						}).create();
		dialog.show();
	}

	private class LoginTask extends AsyncTask<Void, String, String> {
		
		// returns the server response and the account flag joined by SplitString
		@Override
		protected String doInBackground(Void... params) {
			// Flag "0" means a password account and "1" an open-id account sent with "qq"; any
			// other flag leaves result empty. For example, a failed request with flag "0" returns
			// "--0".
			String result = "";
			Account account = new Account(StartupActivity.this).GetDefault();
			String flag = account.getFlag();
			String username = account.getUserName();
			String password = account.getPassWord();
			System.out.println(username + ">>>>>>>>>>>>>");
			if(flag.equals("0")){
				result = login(username,password);
			}else if(flag.equals("1")){
				result = loginSso(account.getUserId(), "qq");
			}
			return result+SplitString+flag;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty flag gives "--", which splits to nothing, so the login opens after the
			// wait. An empty reply with a flag, such as "--1", splits into "" and "1", so the main
			// screen opens with no data after the wait. A "200" reply opens the main screen after
			// 2 s, and any other code deletes the saved account and opens the login.
			if(result.split(SplitString).length>0){
				if(!result.split(SplitString)[0].equals("")){
					if (!result.equals("")) {
						Gson g = new Gson();
						UserJson user = g.fromJson(
								result.split(SplitString)[0],
								UserJson.class);
						if (user != null) {
							if (user.getResult().equals("200")) {
								JswUtil.isLogin = true;
								jsonData = result;
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										goMain(result.split(SplitString)[0]);
									}
								}, 2000);
							} else {
								xToast.makeText(StartupActivity.this, user.getMsg()).show();
								new Account().Del(StartupActivity.this);
								goLogin();
							}
						} else {
							goLogin();
						}
					}
				}else{
					new LoginTimerThread(result.split(SplitString)[1]).start();
				}
			}else{
				new LoginTimerThread("").start();
			}
			
		}
	}
	
	class LoginTimerThread extends Thread {
		private String flag;
	
		public LoginTimerThread(String flag) {
			this.flag = flag;
		}
	
			/**
			 * timeOutCount reaches 3 only after the fourth one-second sleep, so routing happens
			 * about four seconds after start; an empty flag goes to the login, any other to the
			 * main screen with no JSON.
			 */
			public void run() {
				try {
					int timeOutCount = 0;
					isTimeout = true;
					while (isTimeout) {
						System.out.println(timeOutCount);
						sleep(1000);
						if(timeOutCount==3){
							isTimeout = false;
							if (flag.equals("")) {
								goLogin();
							} else {
								goMain("");
							}
							break;
						}else{
							timeOutCount++;
						}
					}
				} catch (Exception e) {
	
				}
		}
	}
	
	private void initLan(){
		ons.initLan();
		ons.refreshLan();
	}
	
	/**
	 * Unlike getParams, the open id goes into the body without URL encoding; the signature covers
	 * timestamp, open id and state.
	 */
	private String getSsoParams(String openid,String resuce){
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		String sign = JswUtil.getSign(timestamp, openid, "", "", state);
		StringBuffer sb = new StringBuffer();
		sb.append("openid="+openid+"&");
		sb.append("timestamp="+timestamp+"&");
		sb.append("appid="+JswUtil.appid+"&");
		sb.append("state="+state+"&");
		sb.append("sign="+MD5Util.string2MD5(sign));
		System.out.println(sb.toString());
		return sb.toString();
	}
	
	private void getUserInfo(){
		
	}

	
	

}
