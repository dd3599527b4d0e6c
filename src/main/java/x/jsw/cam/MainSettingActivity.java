/*
 * Settings menu for one device, which arrives as a serialized devInfo extra. On creation it
 * requests device info over the WAN path when netType is 2 and over the LAN path otherwise, then
 * reads the device MAC from a semicolon-separated key=value list. For netType 2, the Wi-Fi and
 * one-key update entries only show a needs-LAN toast through mHandler. The other entries open
 * setting screens that receive the same devInfo. Restore and update go through confirmation
 * dialogs that are built once and reused: confirming sends command 202 with the MAC or 106, and
 * cancelling finishes the activity.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.OnlineService;

/**
 * 系统设置
 * 
 *
 */
public class MainSettingActivity extends Activity{
	private OnlineService ons;
	private DevInfo devInfo;
	private Button oneKeyUpdateBtn;
	private Dialog updateDialog = null;
	private Dialog restoreDialog = null;
	private String mac;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_menu);
		MyApplication.getInstance().addActivity(this);
		ons = OnlineService.getInstance();
		// Every later method reads devInfo, so this extra must be present.
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		
		oneKeyUpdateBtn = (Button) findViewById(R.id.onkey_update_btn);
		oneKeyUpdateBtn.setOnClickListener(new OneKeyUpdateOnClickListener());
		if(devInfo.getNetType() == 2){
			// This first call, with code 0, is made only to print its return value.
			System.out.println(ons.getWanSysDevInfo(devInfo.getDevId(),0));
			// 108: 获取设备设置信息
			ons.getWanSysDevInfo(devInfo.getDevId(), 108);
		}
		else{
			ons.getLanSysDevInfo(devInfo.getHkid(), devInfo.getDevId());
		}
		getMac();
	}
	
	/**
	 * 获取MAC地址
	 */
	private void getMac() {
		// 201: 获取网络节点信息，格式为 key=value;key=value
		String[] data = ons.getLanSysInfo(201, devInfo.getDevId()).split(";");
		String key = "", value = "";
		if (data.length > 1) {
			if (data.length > 0 || data != null) {
				for (int i = 0; i < data.length; i++) {
					key = data[i].substring(0, data[i].indexOf("="));
					value = data[i].substring(data[i].indexOf("=") + 1,
							data[i].length());
					if (key.equals("mac")) {
						mac = value;
					}
				}
			}
		}
	}
	
	public void goWifi(View v) {
		if(devInfo.getNetType()==2){
			// WAN devices get a toast instead of the Wi-Fi screen.
			mHandler.sendEmptyMessage(1);
		}else{
			goSetting(ViewOfSettingWifi.class);
		}
	}

	public void goAlarm(View v) {
		goSetting(ViewOfSettingAlarm.class);
	}
	
	public void goMail(View v) {
		goSetting(ViewOfSettingEmail.class);
	}
	
	
	public void goSoundWifi(View v){
		goSetting(ViewOfSettingSoundWifi.class);
	}
	
	public void restore(View v) {
		ShowRestoreDialog();
	}

	/**
	 * 
	 * 弹出恢复出厂设置的对话框
	 */
	private void ShowRestoreDialog() {
		// The dialog is created lazily on first use and reused afterwards; the isShowing check
		// keeps repeated taps from stacking it.
		if (restoreDialog == null) {
			restoreDialog = new AlertDialog.Builder(MainSettingActivity.this)
					.setTitle(R.string.SystemInfo_Restore)
					.setMessage(R.string.SystemInfo_sure_refactory)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 202: 恢复出厂设置
									if (ons.setLanSysInfo(
											devInfo.getHkid(),
											202,
											mac) != -1) {
										xToast.makeText(
												MainSettingActivity.this,
												R.string.System_Device_Rebooting)
												.show();
									} else {
										xToast.makeText(
												MainSettingActivity.this,
												R.string.System_Device_Rebooting)
												.show();
									}
								}
							})
					.setNegativeButton(R.string.app_cannel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel finishes the whole settings screen, not just the
									// dialog.
									finish();
								}
							}).create();
		}

		if (!restoreDialog.isShowing()) {
			restoreDialog.show();
		}
	}

	/**
	 * 
	 * 弹出系统升级的对话框
	 */
	private void ShowUpdateDialog() {

		if (updateDialog == null) {
			updateDialog = new AlertDialog.Builder(MainSettingActivity.this)
					.setTitle(R.string.System_Update_Tips)
					.setMessage(R.string.System_Update_Sure)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 106: 开始升级
									if (ons.setLanSysInfo(
											devInfo.getHkid(),
											106,
											null) != -1) {
										xToast.makeText(
												MainSettingActivity.this,
												R.string.System_Device_Rebooting)
												.show();
									} else {
										xToast.makeText(
												MainSettingActivity.this,
												R.string.System_Device_Rebooting)
												.show();
									}
								}
							})
					.setNegativeButton(R.string.app_cannel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
		}

		if (!updateDialog.isShowing()) {
			updateDialog.show();
		}
	}

	
	
	class OneKeyUpdateOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The same netType 2 rule as goWifi: WAN devices only get the needs-LAN toast.
			if (devInfo.getNetType()==2) {
				mHandler.sendEmptyMessage(1);
			} else {
				ShowUpdateDialog();
			}
		}
	}
	
	/**
	 * 前往设置的方法
	 * 
	 * @param activityClass
	 */
	private void goSetting(Class<?> activityClass) {
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		Bundle mBundle = new Bundle();
		// Stored under "devInfo", the same key onCreate reads, so each setting screen gets the
		// same device.
		mBundle.putSerializable("devInfo", devInfo);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	public void goBack(View v) {
		finish();
	}

	/**
	 * 监听更新时的状态
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only what == 1 is handled, and it is sent by the netType 2 branches.
			if (msg.what == 1) {
				xToast.makeText(MainSettingActivity.this,
						R.string.System_Device_NeedLan).show();
			}
		}
	};
	
	

}
