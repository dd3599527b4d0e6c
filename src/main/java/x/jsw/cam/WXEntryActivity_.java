/*
 * Handles the login screen in three ways: username and password posted over HTTP, QQ sign-in
 * through the Tencent SDK followed by a server single-sign-on post, and a WeChat authorization
 * request. A login started from the button or from QQ shows a progress dialog and starts a
 * watchdog thread. The background tasks, the QQ error path and the watchdog all clear or set the
 * shared isTimeout flag, and the watchdog reports a timeout through mHandler if nothing clears the
 * flag first. LAN devices reported through the OnlineService callback are collected meanwhile and
 * handed to MainActivity together with the server's JSON reply once a login succeeds.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.Tencent.BaseUiListener;

public class WXEntryActivity_ extends Activity
	implements IVideoDataCallCack, IWXAPIEventHandler{

	/**
	 * Result code set by goMainForSso when this activity finishes back to its caller.
	 */
	public static int LOGIN_CODE = 0x02;	
	private String host;
	private String tag = this.getClass().getName();
	private EditText userEdit, pwdEdit;
	private String userName, password, userId;
	private Button loginBtn;
	private SharedPreferences userPrefs = null;
	
	private OnlineService ons;
	private Tencent mTencent;
	private UserInfo mInfo;
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();
	
	/**
	 * Shared by the UI thread, the login tasks and LoginTimerThread: true while a countdown runs,
	 * and false once a login finishes or times out, which stops the countdown loop.
	 */
	boolean isTimeout = true;
	
	/**
	 * True for two seconds after the first back press, so that a second press in that window quits
	 * the app.
	 */
	private Boolean isExit = false;
	private IWXAPI wxAPI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		MyApplication.getInstance().addActivity(this);
    	Intent intent = getIntent();    	
    	userPrefs = getSharedPreferences("user", MODE_PRIVATE);
    	
    	// Intent extras take precedence over saved preferences, and empty strings are the
    	// fallback. The password comes from the "pwd" extra but from the "password" preference
    	// key.
    	userName = intent.getStringExtra("username") == null ? userPrefs.getString("username", "") : intent.getStringExtra("username");    	
    	password = intent.getStringExtra("pwd") == null ? userPrefs.getString("password", "") : intent.getStringExtra("pwd");
    	    	
		ons = OnlineService.getInstance();
		// This activity is registered as the callback before refreshLan is called, so LAN devices
		// reported through OnCallbackFunForLanDate are collected in lanDevList.
		ons.setCallBackData(this);    	 

		wxAPI = WXAPIFactory.createWXAPI(this, Global.WX_APPID, true);
        wxAPI.registerApp(Global.WX_APPID);        		
		// Passes the launching intent to the WeChat SDK, which routes any request or response it
		// carries to onReq or onResp.
		wxAPI.handleIntent(getIntent(), this);
		
		ons.refreshLan();
		initView();
	}

	public boolean onKeyDown (int keyCode, KeyEvent event)
	{	
		// Returns true for every key, so no key event reaches the default Activity handling. Back
		// is handled only by exitBy2Click.
		boolean supRetVal = true;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:	
				exitBy2Click();
				break;
			default:
				break;
		}
		return supRetVal;
	}
	
	private void exitBy2Click() {
		Timer tExit = null;
		// The first press arms a 2000 ms timer that resets isExit. A second press before it fires
		// shuts down the service, finishes all registered activities and ends the process.
		if (isExit == false) {
			isExit = true;
			xToast.makeText(this, "再按一次退出程序").show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			ons.quitSysm();
			MyApplication.getInstance().finishAllActivity();
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	private void initView()
	{
		userEdit = (EditText)findViewById(R.id.username_edit);
		pwdEdit = (EditText)findViewById(R.id.password_edit);
		loginBtn = (Button)findViewById(R.id.login_btn);
		userEdit.setText(userName);
		pwdEdit.setText(password);		
		loginBtn.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// Empty fields are rejected before any network call. The username is checked
				// first, so only one toast shows.
				if(userEdit.getText().toString().equals(""))
				{
					xToast.makeText(WXEntryActivity_.this,R.string.Login_UserName_Empty).show();
				}
				else if(pwdEdit.getText().toString().equals(""))
				{
					xToast.makeText(WXEntryActivity_.this, R.string.Login_Password_Empty).show();
				}
				else
				{
					// The dialog, the watchdog and the HTTP task start together.
					// LoginTask.onPostExecute clears isTimeout and closes the dialog, and if it
					// has not run after about 15 seconds, mHandler shows the timeout toast
					// instead.
					xProgressDialog.showMsg("正在登录", WXEntryActivity_.this, new loginProgressOnKey());
					new LoginTimerThread().start();					
                  	new LoginTask().execute();					
				}
				
			}
		});
	}
	
	//QQ 登录
	public void loginQQ(View v) {
		new LoginTimerThread().start();
		xProgressDialog.showMsg("正在登录", WXEntryActivity_.this, new loginProgressOnKey());
		mTencent = Tencent.createInstance(Global.QQ_APPID, getApplicationContext());
		// With no valid session, the SDK login starts and its result comes back through
		// onActivityResult to loginListener. An already valid session is logged out and reported
		// as a failure.
		if(!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		} else {
			mTencent.logout(this);
			xToast.makeText(this,"登录失败").show();
		}
	}
	
	//点击微信登录按钮
	public void loginWX(View v){
		
		final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo";
        wxAPI.sendReq(req);		
        
	}
	
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			Gson g = new Gson();
			// The SDK result is turned into a string and parsed with Gson, so only the openid
			// field of UserJson is used from here on.
			UserJson user = g.fromJson("" + values, UserJson.class);

			//要获取用户的其他属性
			getQQUserInfo(user.getOpenid());			
		}
	};
	
	private void getQQUserInfo(final String openid) {
		// Runs only while the QQ session is valid. Otherwise nothing happens, and the watchdog
		// eventually reports a timeout.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onCancel() {
				}
				@Override
				public void onError(UiError e) {

				}
				@Override
				public void onComplete(final Object response) {
					JSONObject value = (JSONObject) response;
					String nickName = "";
					String userLogoUrl = "";
					try {
						// Missing nickname or figureurl_qq_2 fields leave empty strings. The
						// server call still proceeds with source "QQ".
						if(value.has("nickname"))
							nickName = value.getString("nickname");
						if(value.has("figureurl_qq_2"))
							userLogoUrl = value.getString("figureurl_qq_2");
						new LoginQQTask(openid, nickName, userLogoUrl, "QQ").execute();
						// The last argument "1" marks a QQ account with no stored username or
						// password, whereas LoginTask stores "0" with both.
						new Account(WXEntryActivity_.this).insert(openid, "", "", "1");
					} catch (JSONException e) {
						e.printStackTrace();
						isTimeout = false;
						xToast.makeText(WXEntryActivity_.this, "登录失败").show();
						xProgressDialog.close();
					}
				}
			};
			mInfo = new UserInfo(WXEntryActivity_.this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
	
	//进入找回密码界面
	public void goUpdatePwd(View v)
    {    	
		Intent intent = new Intent();
		intent.setClass(WXEntryActivity_.this, SendVerifyActivity.class);
		startActivity(intent);		
    }
	
	//新用户，用户注册
	public void goRegister(View v)
	{
		Intent intent = new Intent();
		intent.setClass(this, MainRegisterActivity.class);
		startActivity(intent);
		finish();
	}
	
	//返回
	public void goBack(View v) {
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.v(tag, "onDestroy..........");		
		super.onDestroy();
	}
	
	//用户登录
	private String login()
	{
		Log.v(tag, "用户登录......");
		return HttpUtils.submitPostData("https://cloud.example/api/user/login", getLoginParams(), "utf-8");
	}

	//第三方登录
	private String loginSso(String openid, String nickName, String logourl, String source)
	{
		return HttpUtils.submitPostData("https://cloud.example/api/user/sso_login", getSsoParams(openid, nickName, logourl, source), "utf-8");
	}
	
	private class LoginQQTask extends AsyncTask<Void, String, String>
	{
		String openid = "";
		String nickName = "";
		String logourl = "";
		String source = "";
		
		public LoginQQTask(String openid, String nickName, String logourl, String source)
		{
			this.openid = openid;
			this.nickName = nickName;
			this.logourl = logourl;
			this.source = source;
		}				
		
		@Override
		protected String doInBackground(Void... params)
		{
			String result = loginSso(openid, nickName, logourl, source);	
			System.out.println(result);			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Success is any response containing the substring "success", wherever it appears.
			if(result.indexOf("success") != -1)
			{
				JswUtil.isLogin=true;
				goMain(result);
			}else{
				xToast.makeText(WXEntryActivity_.this, "绑定失败").show();
			}
			// On both branches the watchdog flag is cleared and the dialog is closed.
			isTimeout = false;
			xProgressDialog.close();
		}
	}
	
	//定义异步方式登录
	private class LoginTask extends AsyncTask<Void,String,String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			return login();
		}

		@Override
		protected void onPostExecute(String result)
		{
			// An empty response means the request failed. A non-empty one is parsed as UserJson,
			// and only a result of "200" counts as a valid login.
			if(!result.equals("")){
				Gson g = new Gson();										
				UserJson user = g.fromJson(result, UserJson.class);
				System.out.println(result);								
				if(user.getResult().equals("200"))
				{												
					xToast.makeText(WXEntryActivity_.this, "成功").show();
					userId = user.getUserid();
					JswUtil.isLogin=true;
					// The credentials are saved from the text fields as they are now, not as they
					// were when the request was sent.
					new Account(WXEntryActivity_.this).insert(userId, userEdit.getText().toString(), pwdEdit.getText().toString(), "0");
					goMain(result);
				}else{
					xToast.makeText(WXEntryActivity_.this, "用户名或密码错误").show();
				}
			}else{
				xToast.makeText(WXEntryActivity_.this, "登录失败").show();
			}
			isTimeout = false;
			Log.v(tag, "用户登录......");
			xProgressDialog.close();		
		}
	}
	
	private String getLoginParams()
	{				
		String username=userEdit.getText().toString();
		String password=pwdEdit.getText().toString();
		String timestamp=JswUtil.getTimestamp();		
		String state=JswUtil.getState();		
		// The signature is built from the raw username and password before URL-encoding and is
		// MD5-hashed only when appended. If encoding throws, the raw values are sent.
		String sign=JswUtil.getSign(timestamp, username, password, "", state);
		try
		{
			username=URLEncoder.encode(username, "utf-8");
			password=URLEncoder.encode(password, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		// Produces a form body such as
		// "username=a&password=b&timestamp=...&appid=...&sign=<md5>&state=...", with state last
		// and no trailing ampersand.
		StringBuffer sb=new StringBuffer();
		sb.append("username=" + username + "&");
		sb.append("password=" + password + "&");			
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("state=" + state);
		
		return sb.toString();
	}
	
	private String getSsoParams(String openid, String nickName, String logourl, String source)
	{
		String timestamp=JswUtil.getTimestamp();		
		String state=JswUtil.getState();		
		// The signature covers the timestamp, openid and state only. Nickname and logo URL are
		// URL-encoded, while openid and source are sent as given.
		String sign=JswUtil.getSign(timestamp, openid, "", "", state);
		try
		{
			nickName=URLEncoder.encode(nickName, "utf-8");
			logourl=URLEncoder.encode(logourl, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		StringBuffer sb=new StringBuffer();
		sb.append("openid=" + openid + "&");
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("state=" + state + "&");
		sb.append("source=" + source + "&");
		sb.append("nickname=" + nickName + "&");
		sb.append("logourl=" + logourl + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign));
		System.out.println(sb.toString());
		return sb.toString();
	}
	
	private void goMainForSso(String logourl, String nickName) {		
		Intent intent = new Intent();
		setResult(LOGIN_CODE, intent);
		
		intent.putExtra("nickname", nickName);
		intent.putExtra("logourl", logourl);
		intent.putExtra("isLogin",true);
		finish();		
	}	
	
	//进入主界面
	private void goMain(String result)
	{		
		isTimeout = false;
		Intent intent = new Intent();
		intent.putExtra("jsonData", result);
		// The device list is passed as an Object array from toArray(), together with the raw login
		// JSON.
		intent.putExtra("lanDevList", lanDevList.toArray());
		intent.setClass(WXEntryActivity_.this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack once MainActivity starts.
		finish();
	}
	    
	//用户点击忘记密码，跳转至 “找回密码” 界面
	public void goVerify(View v)
	{
		Intent intent = new Intent();
		intent.setClass(this, SendVerifyActivity.class);
		startActivity(intent);		
	}
	
	//QQ回调
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clearing the flag here is followed at once by a new thread that sets it to true again
		// and counts from zero, which gives the QQ result its own 15-second window. The Tencent
		// SDK then delivers the result to loginListener.
		isTimeout = false;
		new LoginTimerThread().start();
		mTencent.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	//被微信客户端回调
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	}

	class LoginTimerThread extends Thread
	{
		public LoginTimerThread() {		
		}
		
		public void run()
		{
			try
			{
				// time goes from 0 to 14 with a one-second sleep before each check, so a timeout
				// fires after the fifteenth sleep, about 15 seconds in.
				int time = 0;								
				isTimeout = true;					
				while (isTimeout)
				{
					System.out.println(time);
					sleep(1000);								
					if (time == 14)
					{
						isTimeout = false;
						// The timeout message is sent through mHandler so that the toast and
						// dialog closing run on the thread that created the handler, not on this
						// worker thread.
						mHandler.sendEmptyMessage(0);
						return;
					}
					time++;
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Created during construction of the activity, so it is bound to that thread's looper. The
	 * message's content is ignored.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{			
			xToast.makeText(WXEntryActivity_.this, "登录超时，请检查网络连接").show();
			xProgressDialog.close();
			super.handleMessage(msg);			
		}
	};
	
	class loginProgressOnKey implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Back while the login dialog is up quits the whole process, not just the dialog.
            // Returning true for every key keeps the dialog from reacting to keys itself.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                xProgressDialog.close();
                ons.quitSysm();
                System.exit(0);
        		android.os.Process.killProcess(android.os.Process.myPid());
            }
            return true;
        }
    }
	
	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf)
	{}
	@Override
	public void OnCallbackFunForDataServer(String arg0, ByteBuffer arg1,
			int arg2, int arg3, int arg4, int arg5)
	{}
	@Override
	public void OnCallbackFunForGetItem(byte[] arg0, int arg1)
	{}
	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType)
	{
		System.out.println("........." + devid);		
		// Each reported device is appended with a fixed last argument of 1. Duplicates are not
		// filtered, so a device reported twice appears twice in the list given to MainActivity.
		DevInfo devInfo = new DevInfo(devid,hkid,devType,audioType,1);			
		lanDevList.add(devInfo);		
	}
	@Override
	public void OnCallbackFunForRegionMonServer(int arg0)
	{}
	@Override
	public void OnCallbackFunForUnDecodeDataServer(String arg0, byte[] arg1,
			int arg2, int arg3, int arg4, int arg5, int arg6)
	{}
}
