/*
 * Shows the device list handed in by the caller and lets the user bind a scanned device, look up
 * who has a device bound, or unbind it, each through an HTTP call run in a BindDeviceTask. The
 * worker methods never touch views: they send Messages to mHandler, which shows toasts and dialogs
 * and changes devList on the UI thread. A scan goes CaptureActivity → onActivityResult → name
 * dialog → bindDevice. OnlineService callbacks also arrive here, and type 119 reports add a device
 * to the list. goBack hands devList back to the caller as result DEVICE_CODE.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import x.jsw.cam.Bean.BindUserJson;
import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.UI.xDevListAdapter;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.CueTone;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.SharedPreferencesMaganger;
import x1.zxing.ui.CaptureActivity;

public class MainDeviceActivity extends Activity implements IVideoDataCallCack {

	/**
	 * Extra key under which onActivityResult reads the scanned text from the scanner's result
	 * bundle.
	 */
	public static final String DataTransportKEY = "scan-result@mail.example";
	/**
	 * Result code set by goBack; the caller matches it to read the returned "devList" extra.
	 */
	public static int DEVICE_CODE = 5;
	/**
	 * The what codes sent to mHandler are 0 to 4 and 6; 5 is taken by DEVICE_CODE, which is a
	 * result code, not a message code.
	 */
	private static int BIND_SUCCESS = 0;
	private static int BIND_FAIL = 1;
	private static int UNBIND_SUCCESS = 2;
	private static int UNBIND_FAIL = 3;
	private static int GET_BINDINFO = 4;
	private static int BINDLIMT = 6;
	private String accessToken;
	private String userid;
	/**
	 * Name used by the last bindDevice call; OnCallbackFunForComData also reads it to label the
	 * device it adds.
	 */
	private String remark;
	private ListView devListView;
	private xDevListAdapter adapter;
	private CueTone cueTone;
	private OnlineService ons;
	private DevInfo devInfo;
	private boolean isScan;
	private Device device;
	private MediaPlayer player;
	Locale locale;
	String language;
	/**
	 * Request code for the scanner activity, matched in onActivityResult.
	 */
	private int REQUEST_CODE = 20140510;
	/**
	 * Kept in a field so that a dialog already on screen is not covered by a second one.
	 */
	private Dialog BindUserInfoDialog = null;
	/**
	 * Created in the constructor so it exists before onCreate, and shared with the adapter as its
	 * backing list.
	 */
	private ArrayList<DevInfo> devList;

	public MainDeviceActivity() {
		super();
		devList = new ArrayList<DevInfo>();
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs on the UI
	 * thread while bindDevice, unbindDevice and getBindInfo send from the background task. For
	 * BIND_SUCCESS, obj "A1:::Cam 2" splits into id "A1" and remark "Cam 2".
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == BIND_SUCCESS) {
				String devidAndRemark = (String) msg.obj;
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_Bind_Success).show();
				updateDevListForBind(devidAndRemark.split(":::")[0],
						devidAndRemark.split(":::")[1]);
				// A successful bind closes the activity and returns the grown list to the caller.
				goBack(null);
			} else if (msg.what == BIND_FAIL) {
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_Bind_Fail).show();

			} else if (msg.what == UNBIND_SUCCESS) {
				String devid = (String) msg.obj;
				updateDevListForDel(devid);
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_UnBind_Success).show();
			} else if (msg.what == UNBIND_FAIL) {
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_UnBind_Fail).show();
			} else if (msg.what == GET_BINDINFO) {
				// obj may be null, as in the message sent by OnCallbackFunForComData; then no
				// dialog is shown.
				ArrayList<UserInfo> bindUserList = (ArrayList<UserInfo>) msg.obj;
				if (bindUserList != null) {
					ShowBindUsetInfoDialog(bindUserList,
							getResources().getString(R.string.DeviceList_Binded));
				}
			} else if (msg.what == BINDLIMT) {
				ArrayList<UserInfo> bindUserList = (ArrayList<UserInfo>) msg.obj;
				if (bindUserList != null) {
					ShowBindUsetInfoDialog(bindUserList, getResources().getString(
							R.string.DeviceList_Bind_Max));
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		MyApplication.getInstance().addActivity(this);
		device = new Device(this);
		// The launching intent must carry extras, because getExtras() is dereferenced directly;
		// "scan" defaults to false when absent.
		accessToken = getIntent().getExtras().getString("AccessToken");
		userid = getIntent().getExtras().getString("userid");
		isScan = getIntent().getExtras().getBoolean("scan");
		locale = getResources().getConfiguration().locale;
		language = locale.getCountry();
		ons = OnlineService.getInstance();
		// Registers this activity to receive OnlineService callbacks, including
		// OnCallbackFunForComData.
		ons.setCallBackData(MainDeviceActivity.this);
		initView();
		// Must come after initView, because getBindDevice sets the adapter on devListView.
		getBindDevice();
		if (isScan) {
			ShowSysScanView(null);
		}
		// This sound plays when a valid scan result arrives; a successful bindDevice replaces the
		// player with a different sound.
		player = MediaPlayer.create(MainDeviceActivity.this, R.raw.add_device);
		player.setLooping(false);
	}

	private void initView() {
		cueTone = new CueTone(this);
		devListView = (ListView) findViewById(R.id.dev_list);
		devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				System.out.println(devList.get(position).getDevId());
				// Tapping a row runs action 2, which fetches the users bound to that device and
				// shows them in a dialog.
				new BindDeviceTask(devList.get(position).getDevId(), "")
						.execute(2);
			}
		});
	}

	/**
	 * 前往注册
	 * 
	 * @param v
	 */
	public void goRegister(View v) {
		Intent intent = new Intent();
		intent.setClass(MainDeviceActivity.this, MainRegisterActivity.class);
		startActivity(intent);
	}

	public void ShowSysScanView(View v) {
		// The scanner opens only when JswUtil.isLogin is true; otherwise the user gets a toast.
		if (JswUtil.isLogin) {
			Intent intent = new Intent();
			intent.setClass(MainDeviceActivity.this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
		} else {
			xToast.makeText(MainDeviceActivity.this, "需要登录后才能绑定设备")
					.show();
		}

	}

	public void goBack(View v) {
		Intent intent = new Intent(); // Itent就是我们要发送的内容
		// Stored as Object[] under "devList", the same key and form getBindDevice reads, so the
		// caller can pass the list back in next time.
		intent.putExtra("devList", devList.toArray());
		setResult(DEVICE_CODE, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through goBack so the result is set before finishing; all other keys
		// get the default handling.
		boolean supRetVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack(null);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return supRetVal;
	}

	/**
	 * Runs on the background task thread. It sends GET_BINDINFO with the parsed user list, or with
	 * null when Gson returns no object, and returns the raw response.
	 */
	private String getBindInfo(String devid) {
		String response = HttpUtils.submitGetData("http://cloud.camservice.example/api/dev/user",
				getParams(devid, ""), "utf-8");
		Gson g = new Gson();
		BindUserJson user = g.fromJson(response, BindUserJson.class);
		ArrayList<UserInfo> bindUserList = user == null ? null : user.getUser_data();
		Message msg = new Message();
		msg.what = GET_BINDINFO;
		msg.obj = bindUserList;
		mHandler.sendMessage(msg);
		return response;

	}

	public String bindDevice(String devid, String name) {
		// An empty name gets the default label plus the next position; with 2 devices listed the
		// remark ends in "3".
		if (name.equals(""))
			remark = getString(R.string.WillAddDevice_Add_defaultname)
					+ (devList.size() + 1);
		else
			remark = name;
		String response = HttpUtils.submitGetData("http://cloud.camservice.example/api/dev/",
				getParams(devid, remark), "utf-8");
		Gson g = new Gson();
		BindUserJson user = g.fromJson(response, BindUserJson.class);
		// Result "200" takes the success path, "203" sends BINDLIMT with the users already bound,
		// and any other result or unparseable response sends BIND_FAIL.
		if (user != null && "200".equals(user.getResult())) {
			Message msg = new Message();
			msg.what = BIND_SUCCESS;
			msg.obj = devid + ":::" + remark;
			mHandler.sendMessage(msg);
			// Also saves the device in the local Device table under the current user, so the local
			// copy follows the server.
			device.insert(devid, remark, SharedPreferencesMaganger
					.getUser(MainDeviceActivity.this));

			JswUtil.bindedDevice = devid;
			player = MediaPlayer.create(MainDeviceActivity.this,
					R.raw.add_success);
			player.setLooping(false);
			player.start();
		} else if (user != null && "203".equals(user.getResult())) {
			ArrayList<UserInfo> bindUserList = user.getUser_data();
			Message msg = new Message();
			msg.what = BINDLIMT;
			msg.obj = bindUserList;
			mHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = BIND_FAIL;
			mHandler.sendMessage(msg);
		}
		return response;

	}

	/**
	 * Success is any response containing the text "success"; the devid rides in msg.obj so the
	 * handler can remove that row.
	 */
	private String unbindDevice(String devid) {
		String response = HttpUtils.submitDelData("http://cloud.camservice.example/api/dev/",
				getParams(devid, ""));
		if (response.indexOf("success") != -1) {
			Message msg = new Message();
			msg.obj = devid;
			msg.what = UNBIND_SUCCESS;
			mHandler.sendMessage(msg);
		} else {

			Message msg = new Message();
			msg.what = UNBIND_FAIL;
			mHandler.sendMessage(msg);
		}
		return response;
	}

	/**
	 * Rebuilds devList from the Object[] extra written by goBack, casting each element to DevInfo;
	 * with no extra the list stays empty but the adapter is still created.
	 */
	private void getBindDevice() {
		Object[] cobjs = (Object[]) getIntent()
				.getSerializableExtra("devList");
		if (cobjs != null) {
			for (int i = 0; i < cobjs.length; i++) {
				DevInfo dev = (DevInfo) cobjs[i];
				devList.add(dev);
				System.out.println(dev.getRemark() + ".......");
			}
		}
		adapter = new xDevListAdapter(this, devList,
				new DelDeviceOnlickListener());
		devListView.setAdapter(adapter);
	}

	public class DelDeviceOnlickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Depends on the adapter tagging each delete button with its row index; action 0 falls
			// to the unbind branch of BindDeviceTask.
			int index = Integer.parseInt(v.getTag().toString());
			new BindDeviceTask(devList.get(index).getDevId(), "").execute(0);
		}
	}

	/**
	 * The break after remove is required: continuing the for-each loop over the list it just
	 * changed would throw ConcurrentModificationException. Only the first matching row is removed,
	 * and the adapter is rebuilt afterwards.
	 */
	private void updateDevListForDel(String devid) {
		try {

			for (DevInfo ele : devList) {
				if (ele.getDevId().equals(devid)) {
					devList.remove(ele);
					device.del(
							SharedPreferencesMaganger.getUser(MainDeviceActivity.this),
							devid);
					break;
				}
			}
			System.out.println(devList.size());
			adapter = new xDevListAdapter(this, devList,
					new DelDeviceOnlickListener());
			devListView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends to the shared list and refreshes the existing adapter instead of building a new one.
	 */
	private void updateDevListForBind(String devid, String remark) {
		devList.add(new DevInfo(devid, remark));
		adapter.DataSource = devList;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds a query string that starts with "?". devid and remark are added only when non-empty,
	 * and the remark is URL-encoded as UTF-8; userid, access_token, lan and state are always
	 * added. For example, ("A1", "") gives "?devid=A1&userid=…&access_token=…&lan=…&state=…".
	 */
	private String getParams(String devid, String name) {
		String state = JswUtil.getState();
		StringBuffer sb = new StringBuffer();
		sb.append("?");
		if (!devid.equals("")) {
			sb.append("devid=" + devid + "&");
		}
		if (!name.equals("")) {
			try {
				sb.append("remark=" + URLEncoder.encode(name, "utf-8") + "&");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		sb.append("userid=" + userid + "&");
		sb.append("access_token=" + HttpUtils.encode(accessToken) + "&");
		sb.append("lan=" + JswUtil.isZh(this) + "&");
		sb.append("state=" + state);
		return sb.toString();
	}

	/**
	 * Builds one line per user with nickname, level and bind time after their labels. If the
	 * dialog is already showing, the new text is not displayed.
	 */
	private void ShowBindUsetInfoDialog(ArrayList<UserInfo> userInfoList,
			String msg) {
		String info = "";
		for (UserInfo u : userInfoList) {
			info += getResources().getString(R.string.DeviceList_NickName)
					+ u.getNickname()
					+ getResources().getString(R.string.DeviceList_Level)
					+ u.getLevel()
					+ getResources().getString(R.string.DeviceList_Date)
					+ u.getBind_time() + "\n";
		}
		if (BindUserInfoDialog == null || !BindUserInfoDialog.isShowing()) {
			BindUserInfoDialog = new AlertDialog.Builder(this).setTitle(msg)
					.setMessage(info)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
		}
		if (!BindUserInfoDialog.isShowing())
			BindUserInfoDialog.show();

	}

	/**
	 * The single Integer argument picks the action: 1 binds, 2 queries bound users, and anything
	 * else unbinds. With no argument the task does nothing and returns "".
	 */
	private class BindDeviceTask extends AsyncTask<Integer, String, String> {
		String devid;
		String name;

		public BindDeviceTask(String devid, String name) {
			this.devid = devid;
			this.name = name;

		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = "";
			if (params.length > 0) {
				int action = params[0];
				// 1: 绑定, 2: 查询绑定信息, 其他: 解绑
				if (action == 1) {
					result = bindDevice(devid, name);
				} else if (action == 2) {
					result = getBindInfo(devid);
				} else {
					result = unbindDevice(devid);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("")) {
			} else {
			}
		}
	}

	/**
	 * True only for a non-null string that starts with the device prefix checked here; other
	 * scanned text is ignored.
	 */
	private boolean isPrivateURI(String URI) {
		boolean v = false;
		if (URI != null && URI.startsWith("p2p://dev/")) {
			v = true;
		}
		return v;
	}

	private String formatString(String devid) {
		/*
		 * 返回根据设备ID格式化后的提示字符串.
		 */
		return String.format(getString(R.string.DeviceList_Add_User), devid);
	}

	/**
	 * Both buttons bind the device. Confirm uses the typed name, and Cancel passes "" so
	 * bindDevice picks the default name.
	 */
	private void showUpdateDevNameDialog(final String devid) {
		final Dialog d = new Dialog(MainDeviceActivity.this, R.style.dialog);
		d.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_update_name, null);
		d.setContentView(layout);
		// This later call overrides the earlier false, so touching outside closes the dialog
		// without binding.
		d.setCanceledOnTouchOutside(true);
		d.show();
		final EditText nameText = (EditText) d.getWindow().findViewById(
				R.id.devname_edit);
		TextView nameTitle = (TextView) d.getWindow().findViewById(
				R.id.devname_title);
		nameTitle.setText(formatString(devid));
		Button updateNameBtn = (Button) d.getWindow().findViewById(
				R.id.updatename_btn);
		Button updateNameCancelBtn = (Button) d.getWindow().findViewById(
				R.id.updatename_cancal_btn);
		updateNameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BindDeviceTask(devid, nameText.getText().toString())
						.execute(1);
				d.dismiss();
			}
		});
		updateNameCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BindDeviceTask(devid, "").execute(1);
				d.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled; any exception while reading the extras or the URI is
		// printed and dropped.
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == REQUEST_CODE) {
					Bundle bundle = data.getExtras();
					String dataString = bundle.getString(DataTransportKEY);
					if (isPrivateURI(dataString)) {
						Uri u = Uri.parse(dataString);
						// The device id is the value of the "u" query parameter of the scanned
						// URI.
						String ID = u.getQueryParameter("u");
						player.start();
						showUpdateDevNameDialog(ID);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] data, int length) {

	}

	@Override
	public void OnCallbackFunForDataServer(String callId, ByteBuffer buf,
			int width, int height, int encode, int time) {

	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String callId, byte[] buf,
			int width, int height, int encode, int time, int extra) {

	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		// Only type 119 is handled. AttachValueBuf holds ";"-separated "key=value" pairs, so
		// "devid=A1;status=1" gives devId "A1" and status 1. The -1 limit keeps "pwd=" as an empty
		// value instead of dropping it.
		if (Type == 119) {
			System.out.println(AttachValueBuf+">>>>>>>>>>>>>>>>>");
			String[] pairs = AttachValueBuf.split(";");
			DevInfo devInfo = new DevInfo();
			for (int i = 0; i < pairs.length; i++) {
				String key = pairs[i].split("=")[0];
				String value = pairs[i].split("=", -1)[1];
				System.out.println(key+">>>>>>>>>>>>>>>>>"+value);
				if (key.equals("devid")) {
					devInfo.setDevId(value);
				}
				
				if (key.equals("pwd") && (value != null || !value.equals(""))) {
					devInfo.setPassword(value);
				}
				
				if (key.equals("status")) {
					// The status value must be integer text, or parseInt throws
					// NumberFormatException.
					devInfo.setStatus(Integer.parseInt(value));
				}
				if (key.equals("devType")) {
					devInfo.setVideotype(value);
				}
				if (key.equals("audioType")) {
					devInfo.setAudioType(value);
				}
				
			}
			devInfo.setRemark(remark);
			// devList and the adapter are changed through runOnUiThread, the same thread the
			// handler uses for its list updates.
			runOnUiThread(new Runnable() {
				public void run() {
					devList.add(devInfo);
					adapter.notifyDataSetChanged();
				}
			});
			// No obj is attached, so the handler's null check skips the dialog.
			Message msg = new Message();
			msg.what = GET_BINDINFO;
			mHandler.sendMessage(msg);
		}
	}


	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {

	}

	@Override
	public void OnCallbackFunForRegionMonServer(int region) {

	}
}
