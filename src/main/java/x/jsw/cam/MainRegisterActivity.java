/*
 * Registers a new account by posting signed, form-encoded parameters to a remote user endpoint on
 * a background task, then returns to the login screen with the typed credentials. It also offers
 * QQ sign-in: loginQQ starts the SDK login, loginListener extracts the openid, getQQUserInfo
 * fetches nickname and avatar, and LoginQQTask posts them to an SSO endpoint before opening
 * MainActivity. Each network path opens a progress dialog that its task's onPostExecute closes, or
 * that loginProgressOnKey closes on the back key. The activity also registers as the OnlineService
 * data callback and reacts only to type 0 command results.
 */
package x.jsw.cam;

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
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.Tencent.BaseUiListener;

public class MainRegisterActivity extends WXEntryActivity implements IVideoDataCallCack{
	private String tag = getClass().getName();
	private EditText userEdit;
	private EditText pwdEdit;
	private EditText emailEdit;
	private Button regBtn;
	private String userName;
	private String password;
	private OnlineService ons;
	private String languang;
	private String host;
	private String isZh = "2"; // 2 为 国际， 1 是国内版本
	private Tencent mTencent;
	/**
	 * Converted with toArray into the lanDevList extra that goMain hands to MainActivity.
	 */
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		MyApplication.getInstance().addActivity(this);
		 // Registering this activity as the callback routes the service's command results to
		 // OnCallbackFunForComData below.
		 ons = OnlineService.getInstance();
		 ons.setCallBackData(this);
		initView();
	}
	
	private void initView() {
		userEdit = (EditText) findViewById(R.id.reg_username_edit);
		pwdEdit =  (EditText) findViewById(R.id.reg_password_edit);
		emailEdit = (EditText) findViewById(R.id.reg_email_edit);
		regBtn = (Button) findViewById(R.id.reg_btn);
		// 语言设置
		languang = JswUtil.isZh(this);
		// 如果语言为 中文， 设置为区号+手机号的注册方式
		if(languang == "zh-cn"){
			findViewById(R.id.login_util).setVisibility(View.VISIBLE);
			userEdit.setHint(R.string.Regrister_Phone);
			userEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			// isZh keeps its default of 2 when this branch is not taken.
			isZh = "1";
		}
		regBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 检测用户邮箱或者国家码+手机号码是否为空
				if(userEdit.getText().toString().equals("")){
					// The prompt follows the same language check as initView: a phone-number
					// prompt on the zh-cn path, an invalid-mail prompt otherwise.
					if(languang == "zh-cn")
						xToast.makeText(MainRegisterActivity.this, R.string.PassWord_Update_NeedPhone).show();
					else
						xToast.makeText(MainRegisterActivity.this, R.string.Register_mail_notvalid).show();
				}else{
					// The key listener lets back abort to the login screen; otherwise RegisterTask
					// closes this dialog once the post returns.
					xProgressDialog.showMsg(R.string.Regrister_Regristering,MainRegisterActivity.this,new loginProgressOnKey());
					new RegisterTask().execute();
				} 
			}
		});
	}
	
	// 设置消息
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	// 设置监听消息
	Handler handler = new Handler() {
		// The Handler is built without an explicit Looper, so messages run on the thread that
		// created the activity; only what == 0 has an action.
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					goUpdateInformation();
					break;

				default:

					break;
				}
				super.handleMessage(msg);
			}

		}
	};
	
	
	@Override
	public void goBack(View v) {

		goLogin();
	}
	
	/**
	 * Reopens the WXEntryActivity login screen with the typed values under the keys username and
	 * pwd, then finishes so back does not return here.
	 */
	private void goLogin() {
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("username", userEdit.getText().toString());
		mBundle.putString("pwd", pwdEdit.getText().toString());
		intent.putExtras(mBundle);
		intent.setClass(this, WXEntryActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 进行注册的异步任务
	 * 
	 *
	 */
	private class RegisterTask extends AsyncTask<Void, String, String>{

		@Override
		protected String doInBackground(Void... params) {
			
			// Runs off the UI thread because register performs a blocking HTTP post.
			return register();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An empty body is treated as failure; otherwise the body is parsed as UserJson, and
			// only a result of "200" counts as a successful registration.
			if(!result.equals("")){
				Gson g = new Gson();
				UserJson user = g.fromJson(result, UserJson.class);
				if(user.getResult().equals("200")){
					xToast.makeText(MainRegisterActivity.this, R.string.Regrister_Success).show();
					System.out.println(user.getUserid());					
					goLogin();
				}else{
					// On a non-200 result the server's own msg text is shown.
					xToast.makeText(MainRegisterActivity.this, user.getMsg()).show();
				}
				Log.v(tag, "用户注册......");
			}else{
				xToast.makeText(MainRegisterActivity.this, R.string.Regrister_Fail).show();
			}
			// Closes the dialog on every branch, success or failure.
			xProgressDialog.close();
		}
		
	}
	
	
	private String register(){
		// Blocking call, so it must not run on the main thread; only RegisterTask calls it.
		return HttpUtils.submitPostData("https://cloud.camvendor.example/api/user/", getRegisterParams(), "utf-8");
	}
	
	/**
	 * 获取注册的参数
	 * 
	 * @return
	 */
	private String getRegisterParams() {
		String username = userEdit.getText().toString();
		String password = pwdEdit.getText().toString();
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// The sign is built from the raw, unencoded username and password, with an empty fourth
		// argument; for example, a username of "a b" is signed as "a b" but sent in the body as
		// "a+b".
		String sign = JswUtil.getSign(timestamp, username, password, "", state);
		try {
			username = URLEncoder.encode(username, "utf-8");
			password = URLEncoder.encode(password, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding failed, the raw values would go into the body unencoded.
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("username=" + username + "&");
		sb.append("password=" + password + "&");
		sb.append("timestamp=" + timestamp + "&");
		// The sign string is hashed through MD5Util.string2MD5 before sending.
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("lan=" + languang + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		// The last pair has no trailing ampersand.
		sb.append("state=" + state);
		return sb.toString();
	}
	
	@Override
	public void loginQQ(View v) {
		xProgressDialog.showMsg(R.string.Logining, this, new loginProgressOnKey());
		mTencent = Tencent.createInstance(Global.QQ_APPID, this.getApplicationContext());
		// If a session is already valid, the code logs out and reports failure instead of reusing
		// it, so a second tap takes the fresh-login path.
		if (!mTencent.isSessionValid())
		{
			// The result reaches loginListener through the onActivityResult forwarding below.
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:"+SystemClock.elapsedRealtime());
		}
		else {
			mTencent.logout(this);
			xToast.makeText(this, R.string.Login_Fail).show();
		}
	}
	
	@Override
	public void loginWX(View v) {
		super.loginWX(v);
	}
	
	class loginProgressOnKey implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				xProgressDialog.close();
				goLogin();
			}
			// Returns true for every key, so the dialog consumes all key events; only back has an
			// effect.
			return true;
		}
	}
	
	private void goMain(String result) {
		Intent intent = new Intent();
		// The raw SSO response text is passed through unparsed under jsonData.
		intent.putExtra("jsonData", result);
		intent.putExtra("lanDevList", lanDevList.toArray());
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private String loginSso(String openid, String nickName, String logourl, String source){
		// Blocking post; only LoginQQTask calls it, from its background thread.
		return HttpUtils.submitPostData("https://cloud.camvendor.example/api/user/sso_login", getSsoParams(openid, nickName, logourl, source), "utf-8");
	}
	
	private void getQQUserInfo(String openid) {
		// Nothing happens unless loginQQ has created mTencent and the session is valid.
		if (null != mTencent ){
			if (mTencent.isSessionValid()){
				IUiListener listener = new IUiListener() {
					@Override
					public void onError(UiError e) {
					}
					@Override
					public void onComplete(final Object response) {
						JSONObject value = (JSONObject) response;
						// Missing nickname or avatar keys leave these as empty strings, which are
						// still sent.
						String nickName=""; 
						String userLogoUrl="";
						try {
							if(value.has("nickname")){
								nickName = value.getString("nickname");
							}
							if(value.has("figureurl_qq_2")){
								userLogoUrl = value.getString("figureurl_qq_2");
							}
							new LoginQQTask(openid, nickName, userLogoUrl, "QQ").execute();
							// Stores the openid locally with empty second and third fields and "1"
							// as the last field.
							new Account(MainRegisterActivity.this).insert(openid,"","","1");
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error closes the dialog so the screen is not left blocked.
							xProgressDialog.close();
						}
					}
					@Override
					public void onCancel() {
					}
				};
				new UserInfo(this,mTencent.getQQToken()).getUserInfo(listener);
			}
		}
	}
	
	private class LoginQQTask extends AsyncTask<Void, String, String>{
		String openid="",nickName="",logourl="",source="";
		
		public LoginQQTask(String openid ,String nickName, String logourl, String source){
			this.openid = openid;
			this.nickName = nickName;
			this.logourl = logourl;
			this.source = source;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return loginSso(openid,nickName,logourl,source);
		}
		
		@Override
		protected void onPostExecute(String result) {
		
			// Success is detected by the substring "success" anywhere in the response body.
			if (result.indexOf("success") != -1) {
				JswUtil.isLogin = true;
	    		goMain(result);
			}else{
				xToast.makeText(MainRegisterActivity.this, R.string.DeviceList_Bind_Fail).show();
			}
			xProgressDialog.close();
		}
		
	}
	
	private String getSsoParams(String openid,String nickName, String logourl, String source) {
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// Only openid, timestamp and state enter the sign; nickname and logourl are URL-encoded
		// but not signed, and openid is sent unencoded.
		String sign = JswUtil.getSign(timestamp, openid, "", "", state);
		try {
			nickName = URLEncoder.encode(nickName, "utf-8");
			logourl = URLEncoder.encode(logourl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer();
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
	
	IUiListener loginListener = new BaseUiListener(){
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			Gson g = new Gson();
			// Concatenating with "" turns the JSONObject into its JSON text so Gson can read the
			// openid from it.
			UserJson user = g.fromJson("" + values, UserJson.class);
			getQQUserInfo(user.getOpenid());
		}
		@Override
		public void onCancel() {
			// Cancelling the SDK login closes the progress dialog that loginQQ opened.
			xProgressDialog.close();
		}
	};
	
	// 跳转至个人信息
	private void goUpdateInformation() {

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Forwarding the result to mTencent is what lets the SDK deliver the login outcome to
            // loginListener.
            mTencent.onActivityResult(requestCode, resultCode, data);         
    }
	
	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		// UI work is posted with runOnUiThread so it runs on the main thread whatever thread
		// delivers the callback; result 0 goes to login, 9 shows failure, and any other result
		// only closes the dialog.
		if(Type == 0){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					xProgressDialog.close();
					
					if(Result == 0){
					    xToast.makeText(MainRegisterActivity.this, R.string.Regrister_Success).show();
					    goLogin();
					}
					if(Result == 9){
						xToast.makeText(MainRegisterActivity.this, R.string.Regrister_Fail).show();
					}
				}
			});
		}
	}

	/**
	 * The remaining callbacks carry video frames, item text, region and LAN device data that this
	 * screen does not use, so they are left empty.
	 */
	@Override
	public void OnCallbackFunForUnDecodeDataServer(String sessionName,
			byte[] frame, int nLength, int dataType, int timeStamp,
			int codeType, int nRand) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] szCurrItemText, int nBufLen) {

	}

	@Override
	public void OnCallbackFunForRegionMonServer(int nMaybePos) {

	}

	@Override
	public void OnCallbackFunForDataServer(String sessionName,
			ByteBuffer videoFrame, int nLength, int dataType, int timeStamp,
			int nRand) {

	}

	@Override
	public void OnCallbackFunForLanDate(String DevID, String Ip, int AttachValueBufSize, int AttachValuePort, int Add0, String AttachValueBuf) {
		
	}
	
}
