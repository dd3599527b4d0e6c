/*
 * Activity screen for editing a camera's Wi-Fi settings through OnlineService. On creation it
 * reads the device's current settings as a ";"-separated key=value reply, fills the SSID field and
 * the on/off switch, and keeps mac, satype and entype for saving. A search tap asks the device to
 * scan. The reply arrives in OnCallbackFunForLanDate, is parsed into wifiInfoList and the parallel
 * ssid array, and is handed to ViewOfSettingSelect, whose chosen index comes back in
 * onActivityResult. Saving sends the switch state and a key=value string built by processData.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.WifiInfo;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

/**
 * 设置WIFI 界面
 * @ClassName: ViewOfSettingWifi
 */

public class ViewOfSettingWifi extends Activity implements IVideoDataCallCack{
	/**wifi sid**/
	private EditText ssidEdit;
	/**wifi pwd **/
	private EditText pwdEdit;
	/**显示是不是OPEN状态**/
	private ImageView wifiSwitchImg;
	/**是否显示明文**/
	private ImageView showSwitchImg;
	/**wifi名称的数组**/
	private String[] ssid;
	/** wifi 列表 **/
	private List<WifiInfo> wifiInfoList;
	/**
	 * 1 means Wi-Fi on with the parameter layout visible; any other value is treated as off.
	 * Starts at 1 until the device's "open" key overrides it.
	 */
	private int open = 1;
	/**OnlineService**/
	private OnlineService ons;
	/**
	 * Used both as the request code for the SSID picker and as the result code it must return for
	 * a pick to be applied.
	 */
	private static final int wifi_CODE = 8;
	private String wifiSatype;
	private String wifiEntype;
	/**
	 * Position of the picked network in both ssid and wifiInfoList; stays 0, the first scanned
	 * entry, if the user never picks.
	 */
	private int wifiIndex;
	/** 是否显示密码 **/
	private boolean isShowPwd = false;
	/**设备信息**/
	private DevInfo devInfo;
	private ProgressDialog progressDialog = null;
	/**从上一个界面传递过来的返回值**/
	private String info;
	
	/**
	 * Device MAC from the startup reply, sent with the scan request and in the saved string.
	 */
	private String wifiMac;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_wifi);
		MyApplication.getInstance().addActivity(this);
		// initView must run before getWifiMac, which writes to ssidEdit and the switch image.
		initView();
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		ons = OnlineService.getInstance();
		// Registered before any request so the scan reply reaches this activity.
		ons.setCallBackData(this);
		info = getIntent().getStringExtra("info");
		getWifiMac(ons.getLanSysInfo(204, devInfo.getDevId()));
	}
	
	private void getWifiMac(String lanInfo){
		// For example "mac=M;open=0;sid=Home" sets wifiMac to M, hides the parameter layout and
		// shows Home in the SSID field; other keys are only logged.
		String[] data = lanInfo.split(";");
		for(int i = 0; i < data.length;i++){
			// Items without "=" (an empty reply is one such item) are skipped; a value may itself
			// contain "=" because only the first one splits.
			if(data[i].indexOf("=") < 0)
				continue;
			String key = data[i].substring(0, data[i].indexOf("="));
			String value = data[i].substring(data[i].indexOf("=") + 1,data[i].length());
			System.out.println(key + "="+ value);
			if(key.equals("mac")){
				wifiMac = value;
			}
			if(key.equals("open")){
				open = Integer.parseInt(value);
				getWifiSwitch();
			}
			if(key.equals("sid")){
				ssidEdit.setText(value);
			}
			if(key.equals("satype")){
				wifiSatype = value;
			}
			if(key.equals("entype")){
				wifiEntype = value;
			}
		}
		
	}
	
	private void initView(){
		ssidEdit = (EditText) findViewById(R.id.setting_wifi_SSID_text);
		pwdEdit = (EditText) findViewById(R.id.setting_wifi_pwd_edit);
		wifiSwitchImg = (ImageView) findViewById(R.id.setting_wifi_swich_img);
		showSwitchImg = (ImageView) findViewById(R.id.setting_wifi_showpwd_img);
	}
	
	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(ViewOfSettingWifi.this, "", getResources().getString(R.string.WifiConfig_Searching));
		progressDialog.setCancelable(true);
		// The listener returns true for every key, so all keys are consumed; Back dismisses
		// through ShowCloseDialog, which also clears the reference.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							ShowCloseDialog();
						}
						return true;
					}
				});
	}
	
	public void SearchWifi(View v){
		// Once a scan has found networks, later taps reuse the cached list instead of querying the
		// device again.
		if(ssid != null){
			goWifiSSID();
			return;
		}
		showProgressDialog();
		// The reply comes later through OnCallbackFunForLanDate; the progress dialog stays up
		// until goWifiSSID or getWifiSSID closes it, or the user presses Back.
		ons.getLanGetWifiSid(devInfo.getHkid(), wifiMac, 0);
	}
	
	
	public void goBack(View v){
		finish();
	}
	
	/*
	 * 是否显示密码
	 */
	public void ShowPwd(View v){
		if(isShowPwd){
			isShowPwd = false;
			showSwitchImg.setBackgroundResource(R.drawable.swich_off);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else{
			isShowPwd = true;
			showSwitchImg.setBackgroundResource(R.drawable.swich_on);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
	
	public void goWifiSSID(){
		ShowCloseDialog();
		Intent intent = new Intent();
		intent.setClass(ViewOfSettingWifi.this, ViewOfSettingSelect.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("function", "ssid");
		mBundle.putStringArray("info", ssid);
		// The picked position comes back under "result" in onActivityResult as an index into this
		// same ssid array.
		mBundle.putString("name", ssidEdit.getText().toString());
		intent.putExtras(mBundle);
		startActivityForResult(intent, wifi_CODE);
	}
	
	private void getWifiSSID(){
		// If no entry had a name, only the progress dialog is closed and ssid stays null, so the
		// next search queries the device again.
		if(wifiInfoList.size() > 0){
			// ssid is filled in list order, so ssid[i] and wifiInfoList.get(i) describe the same
			// network, which onActivityResult and processData rely on.
			ssid = new String[wifiInfoList.size()];
			for(int i =  0; i < wifiInfoList.size();i++){
				ssid[i] = wifiInfoList.get(i).getSSID();
			}
			goWifiSSID();
		}else ShowCloseDialog();
	}
	
	/**
	 * 解析数据
	 */
	private void getData(String[] data){
		wifiInfoList = new ArrayList<WifiInfo>();
		// An empty reply leaves wifiInfoList empty, so processData falls back to the satype/entype
		// read at startup.
		if(data.length > 0){
			for(int i = 0; i < data.length; i++){
				// Each ":"-separated entry reads name;encryption;security, e.g. "Home;AES;WPA2"
				// gives SSID Home, EncryType AES and SafeType WPA2; entries with an empty name are
				// dropped.
				String[] fields = data[i].split(";");
				WifiInfo wifiInfo = new WifiInfo();
				if(!fields[0].equals("")){
					wifiInfo.setSSID(fields[0]);
					// Each non-empty entry must have at least three ";"-separated fields,
					// otherwise fields[1] or fields[2] throws.
					wifiInfo.setEncryType(fields[1]);
					wifiInfo.setSafeType(fields[2]);
					wifiInfoList.add(wifiInfo);
				}
			}
			getWifiSSID();
		}
	}
	
	public void setWifiSwitch(View v){
		
		// Toggles between 1 and 0; any value other than 1 switches Wi-Fi on.
		if(open == 1){
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.GONE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_off);
			open = 0;
		}else{
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.VISIBLE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_on);
			open = 1;
		}
		
	}
	
	/**
	 * Only the off case sets the image, so for 1 the switch image keeps its layout default.
	 */
	private void getWifiSwitch(){
		if(open == 1){
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.GONE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_off);
		}
		
	}
	
	public void savedata(View v){
		// Only a return of -1 is treated as failure; any other value shows the reboot dialog,
		// while a failure shows nothing.
		if(ons.setLanWifi(1, open, processData()) !=  -1){
			showRestoreDialog();
		}
	}
	
	private void showRestoreDialog(){
		final Dialog d = new Dialog(ViewOfSettingWifi.this, R.style.dialog);
		d.setContentView(R.layout.dialog_reboot);
		d.setCanceledOnTouchOutside(true);
		d.show();
		Button restoreBtn = (Button) d.getWindow().findViewById(R.id.reboot_btn);
		restoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
				finish();
			}
		});
	}
	
	/**
	 * For example SSID Home, password abc and MAC M give
	 * "sid=Home;pswd=abc;mac=M;satype=S;entype=E;", where S and E come from the picked scan entry
	 * or, with no scan list, from the startup reply.
	 */
	private String processData(){
		String s = "sid=" + ssidEdit.getText().toString() + ";" +
				"pswd=" + pwdEdit.getText().toString()+ ";" +
						"mac=" + wifiMac;
		if(wifiInfoList != null && !wifiInfoList.isEmpty()){
			s = s + ";"
					+ "satype=" + wifiInfoList.get(wifiIndex).getSafeType() + ";"
					+ "entype="	+ wifiInfoList.get(wifiIndex).getEncryType() + ";";
		}else 	s = s + ";"
				+ "satype=" + wifiSatype+ ";"
				+ "entype="	+ wifiEntype + ";";
		
		// Every occurrence of the password text is removed before logging, so the log shows
		// "pswd=;".
		System.out.println(s.replace(pwdEdit.getText(), ""));
		return s;
	}
	
    private void ShowCloseDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Cleared even when already dismissed, so later calls do nothing and
			// showProgressDialog creates a fresh dialog.
			progressDialog = null;
		}
	}
    
    /**
     * This and the other empty overrides satisfy IVideoDataCallCack; only OnCallbackFunForLanDate
     * acts on its data.
     */
    @Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
		
	}

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {
		  // Only replies tagged "301" carry the scan list, whose entries are joined with ":" in
		  // devType.
		  if(devid.equals("301")){
	          	String[] data = devType.split(":");
	          	getData(data);
	          }
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int iFlag) {
		
	}

	@Override
	public void OnCallbackFunForComData(int Type, int Result,
			int AttachValueBufSize, String AttachValueBuf) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int result = data.getExtras().getInt("result");
		// The index is applied only when both codes equal wifi_CODE and must lie within ssid's
		// bounds.
		if(requestCode == wifi_CODE && resultCode == wifi_CODE){
			ssidEdit.setText(ssid[result]);
			wifiIndex = result;
			System.out.println(ssid[result]+";" +"satype="+ wifiInfoList.get(wifiIndex).getSafeType() + ";"
					+ "entype="	+ wifiInfoList.get(wifiIndex).getEncryType());
		}
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
		
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String CallId,
			byte[] Buf, int mFrameWidth, int mFrameHeight, int mEncode,
			int mTime, int mFream) {
		
	}

}
