/*
 * Edits a user profile handed in through the Intent. onCreate reads the user id, access token,
 * serialized profile and logo bitmap, then fills the form. Age, sex, area and phone are each
 * changed in a child activity, and onActivityResult writes the returned choice into the matching
 * *Value field and label. A picked photo goes through a Handler that uploads it at once;
 * onUploadDone either shows the new bitmap or falls back to the old one. Leaving by the back key
 * or goBack runs UpdateTask, which posts the form, copies the fields into the profile only on a
 * "200" reply, and returns the profile and logo to the caller.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.UploadUtil;

public class UpdateUserInfoActivity extends Activity implements
		UploadUtil.OnUploadProcessListener {

	public static final int sex_CODE = 1;
	public static final int age_CODE = 2;
	public static final int area_CODE = 3;
	public static final int UPDATE_CODE = 4;
	public static final int phone_CODE = 5;
	/**
	 * TO_SELECT_PHOTO has the same value as area_CODE, so onActivityResult also checks the result
	 * code to tell a photo pick from an area pick.
	 */
	public static final int TO_SELECT_PHOTO = 3;

	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件完成
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;

	/**
	 * newLogoBit starts as oldLogoBit and is the bitmap UpdateTask returns; it is set back to
	 * oldLogoBit whenever an upload fails.
	 */
	private Bitmap oldLogoBit, newLogoBit;
	private EditText nickNameEdit, realNameEdit, emailEdit;
	private String[] age, sex, area;
	private String userid, AccessToken, callId;
	private TextView ageText, sexText, areaText, phoneText;
	private UserInfo userInfo;
	private DevInfo devInfo;
	private ImageView logoImg;
	private ProgressDialog progressDialog = null;
	/**
	 * These are the values sent to the server: sex is an index into sex[] kept as a string, while
	 * age and area hold the picked entries of age[] and area[].
	 */
	private String ageValue = "1", sexValue = "1", areaValue = "1";
	private OnlineService ons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_update);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply extras, because getExtras() is dereferenced here without a null
		// check.
		userid = bundle.getString("userid");
		AccessToken = bundle.getString("AccessToken");
		userInfo = (UserInfo) getIntent().getSerializableExtra("userData");
		// The logo extra may be absent; oldLogoBit is then null and getUserInfo leaves the image
		// view untouched.
		oldLogoBit = (Bitmap) intent.getParcelableExtra("logo");
		newLogoBit = oldLogoBit;
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		callId = bundle.getString("callid");
		ons = OnlineService.getInstance();
		initView();
		getUserInfo();
	}

	private void initView() {
		progressDialog = new ProgressDialog(this);
		// age[i] = i + 1, so index 0 holds "1" and index 99 holds "100"; the index returned by the
		// picker is looked up in this array.
		age = new String[100];
		for (int i = 0; i < age.length; i++) {
			age[i] = String.valueOf(i + 1);
		}

		// area is filled the same way, with "1" at index 0 through "200" at index 199.
		area = new String[200];

		for (int i = 0; i < area.length; i++) {
			area[i] = String.valueOf(i + 1);
		}
		// The stored sex value is parsed as an index into this array, so "0" shows the first entry
		// and "1" the second.
		sex = new String[] { getString(R.string.UserInfo_sex_male),
				getString(R.string.UserInfo_sex_women) };
		nickNameEdit = (EditText) findViewById(R.id.info_nickname_edit);
		ageText = (TextView) findViewById(R.id.info_age_text);
		sexText = (TextView) findViewById(R.id.info_sex_text);
		areaText = (TextView) findViewById(R.id.info_area_text);
		phoneText = (TextView) findViewById(R.id.info_phone_text);
		realNameEdit = (EditText) findViewById(R.id.info_name_edit);
		emailEdit = (EditText) findViewById(R.id.info_email_edit);
		logoImg = (ImageView) findViewById(R.id.logo_img);
	}

	/**
	 * Runs on UpdateTask's background thread and returns the raw reply body for onPostExecute to
	 * parse.
	 */
	private String setUserInfo() {
		return HttpUtils.submitPostData(
				"http://api.camcloud.example/api/user/info",
				getUpdateParams(), "utf-8");
	}

	/**
	 * Fills the form from the passed profile, and does nothing when no profile was passed.
	 */
	private void getUserInfo() {
		if (userInfo != null) {
			try {
				nickNameEdit.setText(userInfo.getNickname());
				ageText.setText(userInfo.getAge());
				emailEdit.setText(userInfo.getEmail());
				phoneText.setText(userInfo.getMobile());
				realNameEdit.setText(userInfo.getName());
				// These assignments come before the parseInt calls, so a profile value that fails
				// to parse is still sent back unchanged.
				ageValue = userInfo.getAge();
				sexValue = userInfo.getSex();
				areaValue = userInfo.getFamily_area();
				// If getSex() returns null, parseInt throws NumberFormatException and the catch
				// replaces the null sexValue with "1". A value such as "5" throws
				// ArrayIndexOutOfBoundsException instead, and sexValue keeps "5".
				sexText.setText(sex[Integer.parseInt(userInfo.getSex())]);
				areaText.setText(String.format(
						getResources().getString(R.string.UserInfo_Area),
						Integer.parseInt(userInfo.getFamily_area())));
			} catch (RuntimeException e) {
				// only what the profile lacks takes a default; what it has goes back as it is
				ageValue = ageValue == null ? "28" : ageValue;
				sexValue = sexValue == null ? "1" : sexValue;
				areaValue = areaValue == null ? "100" : areaValue;
			}

			// The logo goes through mHandler, which queues it on the main thread, so it appears
			// after onCreate returns.
			if (oldLogoBit != null) {
				Message msg = new Message();
				msg.obj = oldLogoBit;
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * Builds the form body for setUserInfo. The token and the three text fields are URL-encoded,
	 * while userid, state and the numeric values go in raw; the last pair carries no trailing '&'.
	 */
	private String getUpdateParams() {
		String state = JswUtil.getState();
		StringBuffer sb = new StringBuffer();
		sb.append("access_token=" + HttpUtils.encode(AccessToken) + "&");
		sb.append("userid=" + userid + "&");
		sb.append("state=" + state + "&");
		sb.append("nickname=" + HttpUtils.encode(nickNameEdit.getText().toString()) + "&");
		sb.append("email=" + HttpUtils.encode(emailEdit.getText().toString()) + "&");
		sb.append("name=" + HttpUtils.encode(realNameEdit.getText().toString()) + "&");
		sb.append("sex=" + sexValue + "&");
		sb.append("age=" + ageValue + "&");
		sb.append("lan=" + JswUtil.isZh(this) + "&");
		sb.append("family_area=" + areaValue);
		return sb.toString();

	}

	/**
	 * The token is passed under "access_token", the key UpdateUserPhoneActivity reads, and the new
	 * number comes back with phone_CODE.
	 */
	public void goUpdatePhone(View v) {
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("userid", userid);
		mBundle.putString("access_token", AccessToken);
		intent.putExtras(mBundle);
		intent.setClass(this, UpdateUserPhoneActivity.class);
		startActivityForResult(intent, phone_CODE);
	}

	private String updateEmail() {
		String state = JswUtil.getState();
		StringBuffer sb = new StringBuffer();
		sb.append("access_token=" + HttpUtils.encode(AccessToken) + "&");
		sb.append("userid=" + userid + "&");
		sb.append("state=" + state + "&");
		sb.append("nickname=" + HttpUtils.encode(nickNameEdit.getText().toString()) + "&");
		sb.append("sex=" + sexValue + "&");
		sb.append("age=" + ageValue + "&");
		sb.append("lan=" + JswUtil.isZh(this) + "&");
		sb.append("family_area=" + areaValue);
		return sb.toString();

	}

	/**
	 * The picker receives the whole age list and the current label, and returns an index into
	 * age[].
	 */
	public void goAge(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("function", "age");
		mBundle.putStringArray("info", age);
		mBundle.putString("name", ageText.getText().toString());
		intent.putExtras(mBundle);
		startActivityForResult(intent, age_CODE);
	}

	public void updateLogo(View v) {
		Intent intent = new Intent(this, SelectPicActivity.class);
		startActivityForResult(intent, TO_SELECT_PHOTO);
	}

	public void goSex(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("function", "sex");
		mBundle.putStringArray("info", sex);
		mBundle.putString("name", sexText.getText().toString());
		intent.putExtras(mBundle);
		startActivityForResult(intent, sex_CODE);
	}

	/**
	 * Passes areaValue rather than the label text, because the label holds the formatted string,
	 * not the bare number.
	 */
	public void goArea(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("function", "area");
		mBundle.putStringArray("info", area);
		mBundle.putString("name", areaValue);
		intent.putExtras(mBundle);
		startActivityForResult(intent, area_CODE);
	}

	/**
	 * Treats the obj of every message as a Bitmap, whatever its what code.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) { // 更新图像

			Bitmap logo = (Bitmap) msg.obj;
			logoImg.setImageBitmap(logo);
		}
	};
	/**
	 * Handles only TO_UPLOAD_FILE, whose obj is the path of the picked image.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile((String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows the progress dialog, which onUploadDone dismisses, and uploads the file under the key
	 * "logo_file" with the token, userid, lan and state.
	 */
	private void toUploadFile(String filePath) {// 上传文件
		progressDialog.setMessage("正在上传文件...");
		progressDialog.show();
		String fileKey = "logo_file";
		UploadUtil uploadUtil = UploadUtil.getInstance(this);
		uploadUtil.setOnUploadProcessListener(this);

		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", AccessToken);
		params.put("userid", userid);
		params.put("lan", JswUtil.isZh(this));
		params.put("state", JswUtil.getState());
		uploadUtil.uploadFile(filePath, fileKey,
				"http://api.camcloud.example/api/user/logo", params);
	}

	/**
	 * The back key never reaches super: it saves through goBack and returns true, and UpdateTask
	 * finishes the activity later.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean supRetVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack(null);
			break;
		default:
			supRetVal = super.onKeyDown(keyCode, event);
		}
		return supRetVal;
	}

	/**
	 * v may be null when called from onKeyDown; the save runs even when nothing was edited.
	 */
	public void goBack(View v) {
		xProgressDialog.showMsg(R.string.app_save, this, null);
		new UpdateTask().execute();
	}

	public void goVerify(View v) {
		Intent intent = new Intent();
		intent.setClass(this, SendVerifyActivity.class);
		intent.putExtra("userid", userid);
		intent.putExtra("AccessToken", AccessToken);
		startActivity(intent);
	}

	public void Logout(View v) {
		System.out.println(userid + "....");
		// Navigation to login happens only when Account().Del returns true.
		if (new Account().Del(this)) {
			goLogin();
		}
	}

	private void goLogin() {
		Intent intent = new Intent();
		intent.setClass(this, WXEntryActivity.class);
		// CLEAR_TOP removes any activities above an existing WXEntryActivity in the task, and
		// finish() then drops this screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that carry no data are ignored, so a cancelled picker changes nothing.
		if (data != null) {
			Bundle bundle = data.getExtras();
			int result = bundle.getInt("result");
			if (requestCode == sex_CODE && resultCode == ViewOfSettingSelect.sex_CODE) {
				sexValue = String.valueOf(result);
				// sexValue stores the index, not the label: result 1 gives sexValue "1" and the
				// label sex[1].
				sexText.setText(sex[result]);
			}
			if (requestCode == age_CODE && resultCode == ViewOfSettingSelect.age_CODE) {
				// result 27 gives age[27], which is "28", used both as the sent value and as the
				// label.
				ageValue = age[result];
				ageText.setText(ageValue);
			}
			if (requestCode == area_CODE && resultCode == ViewOfSettingSelect.area_CODE) {
				// result 99 gives areaValue "100", which is parsed back to the integer 100 for the
				// UserInfo_Area format.
				areaValue = area[result];
				areaText.setText(String.format(
						getResources().getString(R.string.UserInfo_Area),
						Integer.parseInt(areaValue)));

			}

			if (resultCode == Activity.RESULT_OK
					&& requestCode == TO_SELECT_PHOTO) {
				String picPath = data.getStringExtra("photo_path");
				Log.i("", "最终选择的图片=" + picPath);
				// The decoded bitmap is kept now but only reaches logoImg when the upload reply is
				// "200".
				newLogoBit = BitmapFactory.decodeFile(picPath);
				Message msg = Message.obtain();
				msg.what = TO_UPLOAD_FILE;
				msg.obj = picPath;
				handler.sendMessage(msg);
			}

			if (requestCode == phone_CODE && resultCode == UpdateUserPhoneActivity.phone_CODE) {
				// Only the label changes here; userInfo's mobile is updated by UpdateTask on save.
				phoneText.setText(bundle.getString("phone"));
			}
		}
	}

	/**
	 * responseCode 1 means a reply to parse; runOnUiThread runs the parsing and view update on the
	 * main thread, whichever thread calls this.
	 */
	@Override
	public void onUploadDone(int responseCode, final String message) {
		if (responseCode == 1) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Gson g = new Gson();
					UserJson u = g.fromJson(message, UserJson.class);
					// On "200" the profile takes the new logo URL and the new bitmap is shown;
					// otherwise the old bitmap is restored and the server's message is shown.
					if (u.getResult().equals("200")) {
						userInfo.setLogo_url(u.getLogo_url());
						logoImg.setImageBitmap(newLogoBit);
					} else {
						newLogoBit = oldLogoBit;
						xToast.makeText(UpdateUserInfoActivity.this,
								u.getMsg()).show();
					}
				}
			});

		} else {
			newLogoBit = oldLogoBit;
		}
		progressDialog.dismiss();
	}

	@Override
	public void onUploadProcess(int uploadSize) {

	}

	@Override
	public void initUpload(int fileSize) {

	}

	/**
	 * Posts the form off the main thread, then on the main thread hands the profile back and
	 * closes the screen whatever the outcome.
	 */
	private class UpdateTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {
			return setUserInfo();
		}

		@Override
		protected void onPostExecute(String result) {
			Gson g = new Gson();
			UserJson user = g.fromJson(result, UserJson.class);
			// Gson yields null for an empty reply, so an empty or non-"200" reply leaves the
			// profile unedited but still returns it.
			if (user != null && user.getResult().equals("200")) {
				userInfo.setAge(ageValue);
				userInfo.setSex(sexValue);
				userInfo.setNickname(nickNameEdit.getText().toString());
				userInfo.setFamily_area(areaValue);
				userInfo.setEmail(emailEdit.getText().toString());
				userInfo.setName(realNameEdit.getText().toString());
				userInfo.setMobile(phoneText.getText().toString());

			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;

			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("userData", userInfo);
			intent.putExtras(mBundle);
			intent.putExtra("logo", JswUtil.comp(newLogoBit));
			// The result code is UPDATE_CODE (4), not RESULT_OK, so the caller must test for 4.
			setResult(UPDATE_CODE, intent);

			xProgressDialog.close();
			finish();
		}
	}
}
