/*
 * Signs a user in with a typed account, with QQ or with WeChat, and then opens MainActivity. A
 * typed login runs LoginTask, which posts a signed form to the cloud login endpoint. QQ and WeChat
 * first get an openid and profile from their SDK or web API, then LoginSsoTask posts those to the
 * single-sign-on endpoint. Both paths end in goMain, which hands the server's JSON and the LAN
 * devices reported through OnlineService callbacks to MainActivity. Each attempt opens a progress
 * dialog that the task or callback ending the attempt closes, and isTimeout is shared with the
 * timer thread.
 */
package x.jsw.cam.wxapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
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
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.MainActivity;
import x.jsw.cam.MainRegisterActivity;
import x.jsw.cam.MyApplication;
import x.jsw.cam.R;
import x.jsw.cam.SendVerifyActivity;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.SharedPreferencesMaganger;
import x1.Studio.Core.Util.Tencent.BaseUiListener;

public class WXEntryActivity extends Activity implements IVideoDataCallCack,IWXAPIEventHandler {
	
	
	private String tag = getClass().getName();
	private EditText userEdit,pwdEdit;
	private Button loginBtn;
	private String userName,userId;
	private String password;
	private OnlineService ons;
	private Device device;
	/**
	 * Filled by OnCallbackFunForLanDate while this screen is open and passed to MainActivity by
	 * goMain.
	 */
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();
	
	/**
	 * Keeps LoginTimerThread counting while true; goMain and onActivityResult clear it so a
	 * finished login is not reported as timed out.
	 */
	boolean isTimeout = true;
	private String host;
	
	/**
	 * True only during the two-second window after the first Back press, during which a second
	 * press quits.
	 */
	private Boolean isExit = false;
	/**
	 * Result code that goMainForSso sets when it returns to the calling activity.
	 */
	public static int LOGIN_CODE = 2;
	
	private IWXAPI wxAPI;
	private Tencent mTencent;
	private UserInfo mInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MyApplication.getInstance().addActivity(this);
		
		Intent intent = this.getIntent();
		
		device = new Device(this);
		// An extra passed in by the launching intent takes priority; without it the last account
		// saved in shared preferences is prefilled, and the same holds for the password below.
		userName = intent.getStringExtra("username")==null?SharedPreferencesMaganger.getUser(this):intent.getStringExtra("username");
		password = intent.getStringExtra("pwd")==null?SharedPreferencesMaganger.getLoginPwd(this):intent.getStringExtra("pwd");
		
		//微信
		ons = OnlineService.getInstance();
		// Registers this activity for OnlineService callbacks, so the LAN discovery started by
		// refreshLan below reports each device through OnCallbackFunForLanDate.
		ons.setCallBackData(this);
		wxAPI = WXAPIFactory.createWXAPI(this, Global.WX_APPID, true);
		wxAPI.registerApp(Global.WX_APPID);
		// The WeChat SDK returns its authorization result by launching this activity, so
		// handleIntent routes that result to onResp.
		wxAPI.handleIntent(getIntent(), this);
		
		ons.refreshLan();
		initView();
		
	}
	
	 @Override    
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
		 // Every key is reported as handled, so Back never reaches the default handling that would
		 // close the activity; it goes to exitBy2Click instead.
		 boolean supRetVal = true;
		 switch (keyCode) {
		 case KeyEvent.KEYCODE_BACK: {
			 exitBy2Click();
		 }
			break;
		}
		return supRetVal;
	 }
	 
	private void exitBy2Click() {    
		if(!isExit){   
			isExit = true; 
			xToast.makeText(this, R.string.app_exit_again).show();
			Timer tExit = new Timer();    
			// Reopens the window after 2000 ms, so a second Back press counts only within two
			// seconds of the first.
			tExit.schedule(new TimerTask() {
				@Override     
				public void run() {    
					isExit = false;      
				}      
			}, 2000);     
		} else {                
			// A second press stops the online service, finishes every tracked activity and ends
			// the process.
			ons.quitSysm();
			MyApplication.getInstance().finishAllActivity();
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}     
	}      
	
	
	//控件初始化
	private void initView() {
		userEdit = (EditText)findViewById(R.id.username_edit);
		pwdEdit = (EditText)findViewById(R.id.password_edit);
		loginBtn = (Button)findViewById(R.id.login_btn);
		
		if(JswUtil.isZh(this)=="zh-cn") {
			findViewById(R.id.login_util).setVisibility(View.VISIBLE);
			userEdit.setHint(R.string.Regrister_Phone);
			userEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		userEdit.setText(userName);
		pwdEdit.setText(password);
		
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(userEdit.getText().toString().equals("")){
					xToast.makeText(WXEntryActivity.this, R.string.Login_UserName_Empty).show();
				}else if(pwdEdit.getText().toString().equals("")){
					xToast.makeText(WXEntryActivity.this, R.string.Login_Password_Empty).show();
				}else{
					// The dialog stays open until LoginTask.onPostExecute closes it; its key
					// listener turns Back during the wait into a full exit.
					xProgressDialog.showMsg(R.string.Logining,WXEntryActivity.this,new loginProgressOnKey());
					new LoginTask().execute();
				}
			}
		});
		
	}
	
	//qq 
	public void loginQQ(View v) {
		xProgressDialog.showMsg(R.string.Logining,WXEntryActivity.this,new loginProgressOnKey());
		mTencent = Tencent.createInstance(Global.QQ_APPID, getApplicationContext());
		// Starts the QQ login only without a valid session; an existing session is logged out and
		// reported as a failure, so the user has to tap again.
		if (!mTencent.isSessionValid()) {
			// The QQ SDK delivers its result through onActivityResult, which forwards it to
			// mTencent and on to loginListener.
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		} else {
			mTencent.logout(this);
			xToast.makeText(this, R.string.Login_Fail).show();
		}
	}
	
	//wx
	public void loginWX(View v){
		xProgressDialog.showMsg(R.string.Logining,WXEntryActivity.this,new loginProgressOnKey());
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo";
		wxAPI.sendReq(req);
	}
	
	
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			Gson g = new Gson();
			// The QQ response is turned into text and parsed into UserJson; its openid becomes the
			// remembered user and the key for the profile request.
			UserJson user = g.fromJson(""+values, UserJson.class);
			SharedPreferencesMaganger.setUser(WXEntryActivity.this, user.getOpenid());
			getQQUserInfo(user.getOpenid());
		}
		@Override
		public void onCancel() {
			xProgressDialog.close();
		}
	};

	private void getQQUserInfo(final String openid) { 
		// Without a valid session no profile request is made, so nothing starts LoginSsoTask.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					JSONObject value = (JSONObject) response;
					String nickName="";
					String userLogoUrl= "";
					try {
						// A missing nickname or avatar URL stays an empty string, so the SSO form
						// always carries both fields.
						if(value.has("nickname")){
							nickName = value.getString("nickname");
						}
						if(value.has("figureurl_qq_2")){
							userLogoUrl = value.getString("figureurl_qq_2");
						}
						new LoginSsoTask(openid, nickName, userLogoUrl, "QQ").execute();
						
						// Records the openid as an account of type "1" with no username or
						// password; LoginTask records typed accounts as type "0".
						new Account(WXEntryActivity.this).insert(openid, "", "", "1");
					} catch (JSONException e) {
						e.printStackTrace();
						xToast.makeText(WXEntryActivity.this, R.string.Login_Fail).show();
						xProgressDialog.close();
					}
				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
	
	
	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
	}

	@Override
	public void OnCallbackFunForDataServer(String deviceId, ByteBuffer bBuf,
			int dataLen, int frameType, int width, int height) {

	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String deviceId,
			byte[] h264Buf, int bBufSize, int frameType, int width,	int height, int frmCount) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] buffer, int bufferSize) {
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int newRegionIds) {
	}

	@Override
	public void OnCallbackFunForLanDate(String newID, String devname, int newlanPort, int hArea, int newtcpStatus,String newPublicIP) {
		System.out.println("........."+newID);
		// Each callback appends an entry without checking for one with the same id already in the
		// list.
		DevInfo devInfo = new DevInfo(newID,newlanPort,devname,newPublicIP,1);
		lanDevList.add(devInfo);
	}
	
	
	public void goUpdatePwd(View v) {
		Intent intent = new Intent();
		intent.setClass(this, SendVerifyActivity.class);
		startActivity(intent);
	}
	
	public void goRegister(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MainRegisterActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void goBack(View v) {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(tag, "onDestroy..........");
		super.onDestroy();
	}
	
	//登录
	public String login(){
		Log.v(tag, "用户登录......");
		String url = "https://cloud.example/api/user/login";
		String result = HttpUtils.submitPostData(url, this.getLoginParams(), "utf-8");
		System.out.println(result+"<<<<<<<<<<..");
		return result;
	}
	
	//sso登录
	private String loginSso(String openid,String nickName,String logourl,String source){
		String url = "https://cloud.example/api/user/sso_login";
		return HttpUtils.submitPostData(url, this.getSsoParams(openid, nickName, logourl, source), "utf-8");
	}
	
	
	private String getLoginParams() {
		String username = userEdit.getText().toString();
		String password = pwdEdit.getText().toString();
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// The sign is built from the raw username and password before URL encoding. For example, a
		// username "a b" is signed as "a b" but sent as "a+b".
		String sign = JswUtil.getSign(timestamp, username, password,"",state);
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
		sb.append("lan="+JswUtil.isZh(this)+"&");
		// Only the MD5 of the sign string is sent; the server gets the same timestamp and state
		// values it needs to rebuild it.
		sb.append("sign="+MD5Util.string2MD5(sign)+"&");
		sb.append("state="+state);
		return sb.toString();
	}
	
	private String getSsoParams(String openid,String nickName,String logourl,String source) {
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// The sign covers only the timestamp, openid and state, so nickname, avatar URL and source
		// are not part of it; openid is sent without URL encoding.
		String sign = JswUtil.getSign(timestamp, openid, "","",state);
		try {
			// String.valueOf: a value WeChat did not give still goes as "null"
			nickName = URLEncoder.encode(String.valueOf(nickName), "utf-8");
			logourl = URLEncoder.encode(String.valueOf(logourl), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("openid="+openid+"&");
		sb.append("timestamp="+timestamp+"&");
		sb.append("appid="+JswUtil.appid+"&");
		sb.append("state="+state+"&");
		sb.append("source="+source+"&");
		sb.append("nickname="+nickName+"&");
		sb.append("logourl="+logourl+"&");
		sb.append("sign="+MD5Util.string2MD5(sign)+"&");
		sb.append("lan="+JswUtil.isZh(this));
		System.out.println(sb.toString());
		return sb.toString();
	}
	
	private void goMain(String result){
		// Stops LoginTimerThread at its next check, so a login that succeeded late does not also
		// show the timeout message.
		isTimeout = false;
		Intent intent = new Intent();
		intent.putExtra("jsonData", result);
		// Passes the raw login JSON and the LAN devices found so far; devices reported after this
		// point are not forwarded.
		intent.putExtra("lanDevList", lanDevList.toArray());
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void goMainForSso(String logourl,String nickName){
		Intent intent = new Intent();
		// Sets LOGIN_CODE as the result for the caller, together with the nickname, avatar URL and
		// login flag placed in the same intent.
		setResult(LOGIN_CODE, intent);
		intent.putExtra("nickname", nickName);
		intent.putExtra("logourl", logourl);
		intent.putExtra("isLogin", true);
		finish();
	}
	
	class LoginTimerThread extends Thread{
		 public void run() {                    
			 try {    
				 isTimeout = true;
				 int timeOutCount = 0;
				 // One tick per second: the check happens when the counter reaches 14, after the
				 // fifteenth sleep, so the timeout fires about 15 seconds after the start unless
				 // isTimeout is cleared first.
				 while(isTimeout) {
					 System.out.println(timeOutCount);
					 sleep(1000);                    
					 if (timeOutCount == 14) { 
						 isTimeout = false;
						 // The timeout message goes through mHandler so the toast and the dialog
						 // close run on the main thread, not on this worker thread.
						 mHandler.sendEmptyMessage(0);
						 return;                       
					 }      
					 timeOutCount++;                 
				 }            
			 }catch (Exception e) {} 
		 }   
	 }
	
	
	public void goVerify(View v){
		Intent intent = new Intent();
		intent.setClass(this, SendVerifyActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isTimeout = false;
		// Forwards the QQ login result to the SDK, which calls loginListener.
		mTencent.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a successful authorization carries a code to exchange; cancel, denial or any other
		// code just closes the progress dialog.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			String wx_code = ((SendAuth.Resp)resp).code;
			System.out.println("code = "+wx_code);
			//授权登录
			new LoginWXTask(wx_code).execute();
			break;
		default:
			xProgressDialog.close();
			break;
		}
	}
	
	
	private class LoginTask extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... params) {
			return login();
		}
		@Override
		protected void onPostExecute(String result) {
			if(result!=null && !result.equals("")) {
				Gson g = new Gson();
				UserJson user = g.fromJson(result, UserJson.class);
				// "200" saves the account and remembers the typed credentials before moving on;
				// "201" shows the server's message and stays here; any other result code still
				// opens MainActivity with the response.
				if(user.getResult().equals("200")){
					xToast.makeText(WXEntryActivity.this, R.string.Login_Success).show();
					userId = user.getUserid();
					JswUtil.isLogin = true;
					
					//保存账号-插入表
					new Account(WXEntryActivity.this).insert(userId,userEdit.getText().toString(), pwdEdit.getText().toString(),"0");
					System.out.println(userEdit.getText().toString()+"<<<<<<<<<<<<<");
					//保存输入账户-记忆账号
					SharedPreferencesMaganger.setUser(WXEntryActivity.this, userEdit.getText().toString());
					SharedPreferencesMaganger.setLoginPwd(WXEntryActivity.this, pwdEdit.getText().toString());
					goMain(result);	
				}else if(user.getResult().equals("201")){
					xToast.makeText(WXEntryActivity.this, user.getMsg()).show();
				}else{
					goMain(result);
				}
			}else {
				xToast.makeText(WXEntryActivity.this, R.string.Video_Network_Exception).show();
			}
			xProgressDialog.close();
		}
	}
	
	private class LoginSsoTask extends AsyncTask<Void, String, String> {
		String openid="",nickName="",logourl="",source="";
		public LoginSsoTask(String openid,String nickName,String logourl,String source){
			this.openid = openid;
			this.nickName = nickName;
			this.logourl = logourl;
			this.source = source;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result = loginSso(openid, nickName, logourl, source);
			System.out.println(result);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Success is judged by the substring "success" appearing anywhere in the response, not
			// by a parsed field.
			if(result!=null && result.indexOf("success")!=-1) {
				JswUtil.isLogin = true;
				goMain(result);
			}else {
				xToast.makeText(WXEntryActivity.this, "绑定失败").show();
			}
			xProgressDialog.close();
		}
	}
	
	private class LoginWXTask extends AsyncTask<Void, String, String> {
		String code;
		public LoginWXTask(String code){
			this.code = code;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Exchanges the one-time authorization code for an access token and openid at the
			// WeChat OAuth endpoint; the response is read as GBK.
			String result = HttpUtils.submitGetData("https://api.weixin.qq.com/sns/oauth2/", "access_token?appid="+Global.WX_APPID+"&secret="+Global.WX_AppSecret+"&code="+code+"&grant_type=authorization_code", "GBK");
			System.out.println("loginWx:"+result);
			Gson g = new Gson();
			UserJson user = g.fromJson(result, UserJson.class);
			if (user == null) {
				return null;
			}
			
			String access_token = user.getAccess_token();
			String openId = user.getOpenid();
			
			SharedPreferencesMaganger.setUser(WXEntryActivity.this, openId);
			
			// The access token and openid from the first response are used to fetch the WeChat
			// profile, which supplies the nickname and avatar URL.
			result = HttpUtils.submitGetData("https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openId);
			UserJson wxUser = g.fromJson(result, UserJson.class);
			if (wxUser == null) {
				return null;
			}
			
			// Starts the SSO login from here; that task closes the progress dialog when it
			// finishes.
			new LoginSsoTask(openId, wxUser.getNickname(), wxUser.getHeadimgurl(), "WX").execute();
			
			new Account(WXEntryActivity.this).insert(openId, "", "", "1");
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Only failure is handled here; on success the dialog stays open for LoginSsoTask to
			// close.
			if (result == null) {
				xToast.makeText(WXEntryActivity.this, R.string.Video_Network_Exception).show();
				xProgressDialog.close();
			}
		}
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message counts as a timeout: it shows the network warning and closes the login
			// dialog.
			xToast.makeText(WXEntryActivity.this, "登录超时，请检查网络连接").show();
			xProgressDialog.close();
			super.handleMessage(msg);
		}
	};
	
	
	
	class loginProgressOnKey implements DialogInterface.OnKeyListener{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back while a login dialog is showing does not cancel the attempt; it stops the
			// online service and ends the whole process.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				xProgressDialog.close();
				ons.quitSysm();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
			// Every key is consumed, so the dialog cannot be dismissed through its default key
			// handling.
			return true;
		}
	}
	
}
