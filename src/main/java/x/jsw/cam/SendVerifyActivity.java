/*
 * Lets a user request a verification code for a phone number or mail address, then set a new
 * password with that code. Each button checks the fields, opens a progress dialog and starts an
 * AsyncTask whose background step posts a form built by getParams. Its onPostExecute parses the
 * JSON reply with Gson into UserJson, shows a toast or the success dialog, and closes the progress
 * dialog. The language read in onCreate sets the phone hint, the empty-field message and the type
 * value sent with the code request, so initView must run after languang is set.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;

public class SendVerifyActivity extends Activity {
	private EditText phoneEdit;
	private EditText verifyEdit;
	private EditText passwordEdit;
	private Button sendBtn;
	private Button updateBtn;
	private String userid;
	private String languang;
	private String tag=getClass().getName();
	private Dialog updateDialog=null;
	/**
	 * Sent as type in the code request; it stays "2" unless the language is "zh-cn", in which case
	 * initView sets it to "1".
	 */
	private String isZh="2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_verify);
		MyApplication.getInstance().addActivity(this);
		// Must come before initView, which reads languang to choose the hint and isZh.
		languang = JswUtil.isZh(this);
		initView();
	}

	private void initView() {
		phoneEdit=(EditText)findViewById(R.id.phone_edit);
		verifyEdit=(EditText)findViewById(R.id.verify_edit);
		        passwordEdit=(EditText)findViewById(R.id.password_edit);
		sendBtn=(Button)findViewById(R.id.send_verify_btn);
		updateBtn=(Button)findViewById(R.id.password_update_btn);
		
		if("zh-cn".equals(languang)){
			isZh="1";
			phoneEdit.setHint(R.string.Regrister_Phone);
		}
		
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Updating needs a phone entry of at least 11 characters, then a code, then a
				// password; the first missing one is reported and no request is sent. For example,
				// a 10-character phone entry shows the need-phone message even when the other
				// fields are filled.
				if(!phoneEdit.getText().toString().equals("") && phoneEdit.getText().toString().length()>=11){
					if(verifyEdit.getText().toString().equals("")){
						xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedCode).show();
					}else{
						if(passwordEdit.getText().toString().equals("")){
							xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedPassword).show();
						}else{
							// The back key can close this dialog, but the task still runs, and its
							// onPostExecute calls close as well.
							xProgressDialog.showMsg(R.string.Password_Str_Sending, SendVerifyActivity.this, new loginProgressOnKey());
							new UpdateTask().execute();
						}
					}
				}else{
					xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedPhone).show();
				}
			
			}
		});
		
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sending a code only checks that the field is non-empty; the error text names a
				// phone for zh-cn and a mail address otherwise.
				if(phoneEdit.getText().toString().equals("")){
					if("zh-cn".equals(languang)){
						xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedPhone).show();
					}else{
						xToast.makeText(SendVerifyActivity.this, R.string.Register_mail_notvalid).show();
					}
				}else{
					xProgressDialog.showMsg(R.string.Password_Str_Sending, SendVerifyActivity.this, new loginProgressOnKey());
					new SendTask().execute();
				}
			}
		});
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
	
	 private void ShowSuccessDialog() {

		// The dialog is built once and reused, and show is skipped while it is visible, so
		// repeated successes do not stack dialogs; its OK button also finishes the activity.
		if (updateDialog == null) {
			updateDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.PassWord_Update_Success)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								updateDialog.dismiss();
								finish();
								}
							}).create();
		}
		if (!updateDialog.isShowing()) {
			updateDialog.show();
		}

	}
	 
	private class SendTask extends AsyncTask<Void, String, String> {
			
			@Override
			protected String doInBackground(Void... params) {
				return sendVerify();
			}
			
			
			@Override
			protected void onPostExecute(String result) {
				// An empty reply counts as a failed send; otherwise result "200" means the code
				// was sent, and any other result shows the server's msg text.
				if(!result.equals("")){
					Gson g = new Gson();
					UserJson user = g.fromJson(result,UserJson.class);
					System.out.println(result);
					if(user.getResult().equals("200")){
						xToast.makeText(SendVerifyActivity.this, R.string.Password_Str_Sending_Success).show();
					}else {
						xToast.makeText(SendVerifyActivity.this, user.getMsg()).show();
					}
				}else{
					xToast.makeText(SendVerifyActivity.this, R.string.Password_Str_Sending_fail).show();
				}
				// Reached after every branch above, so the dialog opened by the click ends here.
				xProgressDialog.close();
			}
		}
	
	private class UpdateTask extends AsyncTask<Void, String, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			return updatePassword();
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			// Parses the reply the same way as SendTask, but success opens the confirmation dialog
			// instead of a toast.
			if(!result.equals("")){
				Gson g = new Gson();
				UserJson user = g.fromJson(result,UserJson.class);
				System.out.println(result);
				if(user.getResult().equals("200")){
					ShowSuccessDialog();
				}else {
					xToast.makeText(SendVerifyActivity.this, user.getMsg()).show();
				}
			}else{
				xToast.makeText(SendVerifyActivity.this, R.string.app_failed).show();
			}
			Log.v(tag, "用户登录......");
			xProgressDialog.close();
		}
	}
	
	private String sendVerify(){
		return HttpUtils.submitPostData("https://api.camhost.example/api/user/captcha", getParams(0), "utf-8");
	}
	
	private String updatePassword(){
		return HttpUtils.submitPostData("https://api.camhost.example/api/user/password", getParams(1), "utf-8");
	}
	
	// flag 0: request a captcha, otherwise: set a new password with the captcha
	private String getParams(int flag){
		String state = JswUtil.getState();
		String timestamp = JswUtil.getTimestamp();
		String toer= phoneEdit.getText().toString();
		// The signature covers only timestamp, toer and state, not captcha or password; the string
		// is MD5-hashed before it is appended.
		String sign = JswUtil.getSign(timestamp, toer, "", "", state);
		String captcha= verifyEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		// Both forms share the first six fields. Flag 0 then ends with "type=1&expire_time=600"
		// for zh-cn, while any other flag ends with the URL-encoded captcha and password; neither
		// ends with an ampersand.
		StringBuffer sb = new StringBuffer();
		sb.append("timestamp="+timestamp+"&");
		sb.append("appid="+JswUtil.appid+"&");
		sb.append("sign="+MD5Util.string2MD5(sign)+"&");
		sb.append("state="+state+"&");
		sb.append("toer="+HttpUtils.encode(toer)+"&");
		sb.append("lan="+languang+"&");
		if(flag==0){
			sb.append("type="+isZh+"&");
			sb.append("expire_time="+600);
		}else{
			sb.append("captcha="+HttpUtils.encode(captcha)+"&");
			sb.append("password="+HttpUtils.encode(password));
		}
		return sb.toString();
	}

	class loginProgressOnKey implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
			// Back closes the progress dialog; returning true for every key keeps the dialog from
			// handling any key itself.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				xProgressDialog.close();
			}
			return true;
		}
	  }
	
}
