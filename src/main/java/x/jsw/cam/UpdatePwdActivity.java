/*
 * Shows the password-update layout and holds a registration flow. getRegisterParams builds a
 * signed form from three edit fields, register posts it, and SendTask turns the JSON reply into a
 * toast and, on success, a move to the login screen carrying the entered name and password.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;

public class UpdatePwdActivity extends Activity {
	private String host;
	private EditText userEdit;
	private EditText pwdEdit;
	private EditText emailEdit;
	private Button regBtn;
	private String userName,password;
	private String tag=getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_update);
	}

	private void initView() {
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				
				}
				super.handleMessage(msg);
			}
		}
	};
	
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	public void goBack(View v){
	finish();
	}
	
	/**
	 * Puts the entered user name and password into the extras as "username" and "pwd" for
	 * WXEntryActivity, then finishes this screen.
	 */
	private void goLogin(){
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("username", userEdit.getText().toString());
		mBundle.putString("pwd", pwdEdit.getText().toString());
		intent.putExtras(mBundle);
		intent.setClass(this, WXEntryActivity.class);
		startActivity(intent);
		finish();
	}
	
	private String register(){
		return HttpUtils.submitPostData("http://api.camhost.example/api/user/", getRegisterParams(), "utf-8");
	}
	
	
	// the user name doubles as the mobile number
	private String getRegisterParams(){
		String username = userEdit.getText().toString();
		String password = pwdEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// The user name fills the second and fourth arguments of the signature; email is sent but
		// is not part of it.
		String sign = JswUtil.getSign(timestamp, username, password, username, state);
		StringBuffer sb = new StringBuffer();
		sb.append("username="+username+"&");
		sb.append("password="+password+"&");
		sb.append("mobile="+username+"&");
		sb.append("timestamp="+timestamp+"&");
		sb.append("email="+email+"&");
		// Only the signature is hashed; the other values are appended as typed, without URL
		// encoding.
		sb.append("sign="+MD5Util.string2MD5(sign)+"&");
		sb.append("appid="+JswUtil.appid+"&");
		sb.append("state="+state);
		return sb.toString();
	}
	
	
	private class SendTask extends AsyncTask<Void, String, String> {
			
			@Override
			protected String doInBackground(Void... params) {
				return register();
			}
			
			
			@Override
			protected void onPostExecute(String result) {
				// Reply "200" shows success and opens the login screen, another code shows the
				// server's msg, and an empty reply shows a failure toast; the progress dialog is
				// closed in each case.
				if(!result.equals("")){
					Gson g = new Gson();
					UserJson user = g.fromJson(result,UserJson.class);
					if(user.getResult().equals("200")){
						xToast.makeText(UpdatePwdActivity.this, "注册成功").show();
						System.out.println(user.getUserid());
						goLogin();
					}else {
						xToast.makeText(UpdatePwdActivity.this, user.getMsg()).show();
					}
					Log.v(tag, "用户注册......");
				}else{
					xToast.makeText(UpdatePwdActivity.this, "注册失败").show();
				}
				xProgressDialog.close();
			}
		}
	
}
