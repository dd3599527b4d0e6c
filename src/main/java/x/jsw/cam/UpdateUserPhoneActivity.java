/*
 * Changes the account's mobile number in two steps. The send button posts a signed request asking
 * the server to send a captcha to the number typed in phoneEdit, and the OK button posts that
 * number with the typed captcha and the access token. Both requests run in AsyncTasks whose
 * onPostExecute parses the reply into UserJson and shows a toast with either the success text or
 * the server message. A "200" reply to the update returns the number to the caller with result
 * code phone_CODE and finishes. languang is sent as lan and also chooses the phone hint and the
 * captcha type.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class UpdateUserPhoneActivity extends Activity {
	/**
	 * Used as the result code, which UpdateUserInfoActivity compares against before reading the
	 * "phone" extra.
	 */
	public static final int phone_CODE = 5;
	private EditText phoneEdit, verifyEdit;
	private String userid, AccessToken, languang;
	private Button sendBtn, okBtn;
	private String tag = this.getClass().getName();
	private Dialog updateDialog = null;
	/**
	 * Sent as the captcha "type"; it stays "2" unless the language check in initView sets "1".
	 */
	private String isZh = "2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verify);
		MyApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		userid = bundle.getString("userid");
		// Read under "access_token", the key that UpdateUserInfoActivity.goUpdatePhone writes.
		AccessToken = bundle.getString("access_token");
		languang = JswUtil.isZh(this);
		initView();
	}

	private void initView() {

		phoneEdit = (EditText) findViewById(R.id.update_phone_edit);
		verifyEdit = (EditText) findViewById(R.id.verify_edit);
		sendBtn = (Button) findViewById(R.id.send_verify_btn);

		okBtn = (Button) findViewById(R.id.phone_update_btn);
		if (languang == "zh-cn") {
			isZh = "1";
			phoneEdit.setHint(R.string.Regrister_Phone);
		}
		// The OK button posts at once with whatever both fields contain.
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new UpdateTask().execute();

			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty number only shows a toast, whose text depends on the language, and
				// sends nothing.
				if (phoneEdit.getText().toString().equals("")) {
					if (languang == "zh-cn") {
						xToast.makeText(UpdateUserPhoneActivity.this,
								R.string.PassWord_Update_NeedPhone).show();
					} else {
						xToast.makeText(UpdateUserPhoneActivity.this,
								R.string.Register_mail_notvalid).show();
					}

				} else {
					// The dialog's key listener closes it on back; SendTask also closes it when
					// the request ends.
					xProgressDialog.showMsg(R.string.Password_Str_Sending,
							UpdateUserPhoneActivity.this,
							new loginProgressOnKey());
					new SendTask().execute();
				}

			}
		});
	}

	public void goBack(View v) {
		finish();
	}

	private void ShowSuccessDialog() {
		if (updateDialog == null) {
			updateDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.PassWord_Update_Success)
					.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected String doInBackground(Void... params) {
			return sendVerify();
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(String result) {
			// An empty reply body counts as a send failure; otherwise the JSON result field
			// decides between the success toast and the server's message.
			if (!result.equals("")) {
				Gson g = new Gson();
				UserJson user = g.fromJson(result, UserJson.class);
				System.out.println(result);
				if (user.getResult().equals("200")) {
					xToast.makeText(UpdateUserPhoneActivity.this,
							R.string.Password_Str_Sending_Success).show();
				}

				else
					xToast.makeText(UpdateUserPhoneActivity.this, user.getMsg())
							.show();
			} else
				xToast.makeText(UpdateUserPhoneActivity.this,
						R.string.Password_Str_Sending_fail).show();

			xProgressDialog.close();
		}
	}

	private class UpdateTask extends AsyncTask<Void, String, String> {
		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected String doInBackground(Void... params) {
			return updatePhone();
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("")) {
				Gson g = new Gson();
				UserJson user = g.fromJson(result, UserJson.class);
				System.out.println(result);
				if (user.getResult().equals("200")) {
					xToast.makeText(UpdateUserPhoneActivity.this, user.getMsg())
							.show();
					Intent intent = new Intent();
					intent.putExtra("phone", phoneEdit.getText().toString());
					// The result code and the "phone" extra match what
					// UpdateUserInfoActivity.onActivityResult checks and reads.
					UpdateUserPhoneActivity.this.setResult(phone_CODE, intent);
					finish();
				}

				else
					xToast.makeText(UpdateUserPhoneActivity.this, user.getMsg())
							.show();
			} else
				xToast.makeText(UpdateUserPhoneActivity.this, R.string.app_failed)
						.show();

			xProgressDialog.close();
		}
	}

	private String sendVerify() {
		return HttpUtils.submitPostData(
				"https://api.camcloud.example/api/user/captcha",
				getSendVerifyParams(), "utf-8");

	}

	private String updatePhone() {
		return HttpUtils.submitPostData(
				"https://api.camcloud.example/api/user/mobile",
				getUpdateParams(), "utf-8");

	}

	/**
	 * The captcha, mobile and token are URL-encoded, while userid, state and lan go in raw.
	 */
	private String getUpdateParams() {
		StringBuffer sb = new StringBuffer();
		String captcha = verifyEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		String state = JswUtil.getState();
		sb.append("userid=" + userid + "&");
		sb.append("access_token=" + HttpUtils.encode(AccessToken) + "&");
		sb.append("state=" + state + "&");
		sb.append("captcha=" + HttpUtils.encode(captcha) + "&");
		sb.append("mobile=" + HttpUtils.encode(phone) + "&");
		sb.append("lan=" + languang);
		return sb.toString();

	}

	private String getSendVerifyParams() {
		// timestamp appid sign state type toer expire_time lan

		String state = JswUtil.getState();
		String timestamp = JswUtil.getTimestamp();
		String toer = phoneEdit.getText().toString();
		// The sign combines the same timestamp, number and state that are appended below, so they
		// must stay the values read here; it is hashed with MD5Util before being sent.
		String sign = JswUtil.getSign(timestamp, toer, "", "",
				state);
		StringBuffer sb = new StringBuffer();
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("state=" + state + "&");
		sb.append("type=" + isZh + "&");
		sb.append("toer=" + HttpUtils.encode(toer) + "&");
		sb.append("expire_time=600&");
		sb.append("lan=" + languang);
		return sb.toString();

	}

	/**
	 * Closes the progress dialog on back and returns true for every key, so the dialog consumes
	 * all key presses.
	 */
	class loginProgressOnKey implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				xProgressDialog.close();
				break;
			}
			return true;
		}
	}

}
