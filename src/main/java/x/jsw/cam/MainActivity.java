/*
 * Runs the main camera screen. It loads the user and the bound devices from the launching intent,
 * or from the local device table in AP mode, calls a device over LAN or WAN through the
 * OnlineService singleton, and paints each frame into a SurfaceView. A call runs playVideo, then
 * stopVideo, then a delayed callLanVideo or callWanVideoForAccess; the first frame in
 * OnCallbackFunForDataServer runs initPlayer, which allocates the frame bitmap and hides the
 * connecting overlay. useDev, callID and the audio IDs are shared call state read by the PTZ,
 * record, listen, capture and charger actions, and UI changes from SDK callbacks go through
 * mHandler or runOnUiThread.
 */
package x.jsw.cam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluemor.reddotface.view.DragLayout;
import com.bluemor.reddotface.view.DragLayout.DragListener;
import com.google.gson.Gson;
import com.nineoldandroids.view.ViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.ActionSheet;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xDevListForMainAdapter;
import x.jsw.cam.UI.xMainMenu;
import x.jsw.cam.UI.xMenuListAdapter;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.UI.xToastHelpDialog;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

public class MainActivity extends FragmentActivity implements
		IVideoDataCallCack, SurfaceHolder.Callback ,ActionSheet.ActionSheetListener{
	/**
	 * Values for Message.what handled by mHandler; handleMessage tests them in one if-else chain,
	 * so each value must stay distinct from the others in this group.
	 */
	private static int SET_NICK_NAME = 0;
	private static int SET_LOGO_URL = 1;
	private static int SET_LOGO_BIT = 2;
	private static int SET_ALARM_COUNT = 3;
	private static int SET_DEV_TITLE = 4;
	private static int CALL_VIDEO = 5;
	private static int CAll_VIDEO_SUCCESS = 6;
	private static int SHOW_NEED_BIND = 7;
	private static int SHOW_BAD_NET = 8;
	private static int DEV_NOTCONNECT = 9;
	private static int DEV_RENOTCONNECT = 10;
	/**
	 * Request codes for startActivityForResult; onActivityResult checks UPDATE_COED and SOUND_CODE
	 * explicitly and treats any other code, DEVICE_CODE included, as a device-list result.
	 */
	public static int SOUND_CODE = 2;
	public static int UPDATE_COED = 4;
	public static int DEVICE_CODE = 5;

	private OnlineService ons;
	/**
	 * Frame buffer sized to the stream in initPlayer; each frame is copied into it, and stopVideo
	 * nulls it so frames arriving before the next initPlayer are dropped.
	 */
	private Bitmap  VideoBit;
	private Bitmap logoBitmap;
	/**
	 * Destination rectangle covering the whole SurfaceView; with RectOfRegion null the full frame
	 * is stretched into it.
	 */
	private RectF RectOfScale;
	private Rect RectOfRegion;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	
	/**
	 * devListForBind holds the devices bound to the account, from the login JSON or the local
	 * table, and drives the popup list, auto-calling, the title and the SDK queries after login.
	 */
	private List<DevInfo> devList,devListForBind;
	private RelativeLayout callStateLayout;
	private xDevListForMainAdapter adapter;
	private UserInfo userInfo;
	private TextView mainUserName;
	private TextView batteryTv;
	private TextView mainDevTitle;
	private TextView alarmCountText;
	private ImageView batteryIcon;
	private ImageView connectingIv;
	private TextView connectTipTv;
	private PopupWindow popupWindow;
	private ImageButton playBtn;
	private ImageButton ptzLeft;
	private ImageButton ptzRigth;
	private ImageButton ptzUp;
	private ImageButton ptzDown;
	private RadioGroup radiogroup;
	private RadioButton radio1;
	private RadioButton radio2;
	private RelativeLayout userInfoLayout;
	String language ;
	Locale local ;
	/**
	 * Texts chosen by the battery callbacks: the values 106, 107 and 108 select indexes 0, 1 and
	 * 2.
	 */
	private String[] battery = {"40%","70%","100%"};
	private String tag = this.getClass().getName();
	private String selDevid,AccessToken,userId;
	/**
	 * Loop flag of DelayTimerThread; clearing it ends the current watchdog loop, and only the
	 * watchdog's own 15-second branch starts a new one.
	 */
	private boolean  isTimeout = true;
	private boolean  isWan ;
	/**
	 * True from playVideo until its delayed call task runs; the Type 119 handler ignores online
	 * replies while it is set, so a second call is not started in that gap.
	 */
	private boolean  isPlayVideo ;
	private Dialog CloseDialog = null;
	private Dialog NeedBindDialog = null;
	/**
	 * Width and Height are screen pixels; videoWi and videoHi are the frame size from initPlayer,
	 * used for the AVI header in record.
	 */
	private int Width,Height,videoWi,videoHi;
	/**
	 * callID is the handle of the active video call, and null means no video; listen and record
	 * require it, and stopVideo resets it.
	 */
	private String callID,audioCallID,audioSayID;
	private int[] callAnim ;
	private int animIndex;
	private boolean ischarger = false;
	private ListView listView;
	private boolean isPlayer = false;
	/**
	 * Counts failed connecting rounds, starting at 1; AnimTimerTask shows the help tip once it
	 * passes 3.
	 */
	private int animPlayCount = 1;// 动画循环播放次数
	// 设置码流
	// 0/1代表两个通道
	private int steramType = 0;

	/**
	 * Created during construction, so it runs on the main thread and applies UI changes posted by
	 * background threads and SDK callbacks, keyed by the codes above.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SET_NICK_NAME) {
				String nickName = (String) msg.obj;
				mainUserName.setText(nickName);
			} else if (msg.what == SET_LOGO_URL) {
				Bitmap bitmap = null;
				String userLogoUrl = (String) msg.obj;
				// Null, empty and the literal text "null" all count as no URL, and the launcher
				// icon is used instead.
				if (userLogoUrl != null && !userLogoUrl.equals("null")
						&& !userLogoUrl.equals("")) {
					bitmap = HttpUtils.getbitmap(userLogoUrl);
				} else {
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
				}
				iv_bottom.setImageBitmap(bitmap);
				// logoBitmap keeps the shown image so goUpdateInfo can pass it to the edit screen.
				logoBitmap = bitmap;
			} else if (msg.what == SET_LOGO_BIT) {
				Bitmap logo = (Bitmap) msg.obj;
				if (logo == null) {
					logo = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
				}
				if(iv_bottom!=null){
					iv_bottom.setImageBitmap(logo);
				}
				logoBitmap = logo;
			} else if (msg.what == SET_ALARM_COUNT) {
				// Only hides the badge; clearEventCount marks the events as read separately.
				alarmCountText.setVisibility(View.GONE);
			} else if (msg.what == CALL_VIDEO) {
				// Shows the connecting overlay and starts the 16-frame timer; initPlayer's
				// CAll_VIDEO_SUCCESS stops it once the first frame arrives.
				findViewById(R.id.play_icon).setVisibility(View.INVISIBLE);
				callStateLayout.setVisibility(View.VISIBLE);
				connectingIv.setVisibility(View.VISIBLE);
				startConnectingAnim();
				connectTipTv.setText(R.string.Video_Connecting);
			} else if (msg.what == CAll_VIDEO_SUCCESS) {
				stopConnectingAnim();
				callStateLayout.setVisibility(View.GONE);		
			} else if (msg.what == SET_DEV_TITLE) {
				mainDevTitle.setText((String) msg.obj);
			} else if (msg.what == SHOW_NEED_BIND) {
				ShowNeedBindDialog();
			} else if (msg.what == SHOW_BAD_NET) {
				ShowNetBadDialog();
			} else if (msg.what == DEV_NOTCONNECT) {
				xToast.makeText(MainActivity.this, R.string.Device_NotCinnect)
						.show();
			} else if (msg.what == DEV_RENOTCONNECT) {
				xToast.makeText(MainActivity.this,
						R.string.DeviceList_state_Discontinue).show();
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: device and ons are needed by initData and initSystem, initView must run
		// before initData because initData writes alarmCountText, and initData fills lanDevList
		// and devListForBind before the AP branch below reads them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyApplication.getInstance().addActivity(this);
		device = new Device(MainActivity.this);
		ons = OnlineService.getInstance();
		local = getResources().getConfiguration().locale;  
		// Only the country code chooses the ad image; any country other than CN gets the English
		// one.
		language = local.getCountry(); 
		if (!language.equals("CN")) {
			ons.downloadAd("http://app.camcloud.example/en/ad/images/1.png");
		}else{
			ons.downloadAd("http://app.camcloud.example/cn/ad/images/ad1.png");
		}
		initSystem();
		initDragLayout();
		initView();
		initConnectingAnim();
		initData();
		// AP mode skips loginScc and plays the first LAN device, in lanDevList order, that is also
		// bound. Otherwise the login result arrives in OnCallbackFunForComData, which then queries
		// the devices.
		if (JswUtil.isAp) {
			if (lanDevList.size() > 0 && lanDevList != null) {
				found: for (DevInfo devInfo : lanDevList) {
					for (DevInfo d : devListForBind) {
						if (devInfo.getDevId().equals(d.getDevId())) {
							playVideo(devInfo);
							break found;
						}
					}
				}
			} else {
				mHandler.sendEmptyMessage(DEV_NOTCONNECT);
			}
		} else {
			loginScc();
		}
		// The watchdog is started once here and afterwards restarts itself.
		new DelayTimerThread().start();
	}

	@Override
	protected void onResume() {
		// Registers this activity as the SDK callback target on every resume, so the login, state
		// and frame callbacks below reach it.
		ons.setCallBackData(MainActivity.this);
		super.onResume();
	}

	private void loginScc() {
		// When JswUtil.isLogin is false the network dialog is shown instead; both of its buttons
		// end the app.
		if (JswUtil.isLogin) {
			ons.login("YOUR_P2P_USER", "YOUR_P2P_PASSWORD", "camp2p.camcloud.example");
		} else {
			mHandler.sendEmptyMessage(SHOW_BAD_NET);
		}
	}

	/**
	 * Posts the URL-encoded, signed parameters from getLoginParams to the login endpoint and
	 * returns the raw response body.
	 */
	private String login() {
		Log.v(tag, "用户登录......");
		String loginUrl = "https://yun.camcloud.example/api/user/login";

		return HttpUtils.submitPostData(loginUrl, this.getLoginParams(),
				"utf-8");
	}
	
	public void  chongdian(View v){
		 // The theme is applied before the sheet is built; the choice comes back in
		 // onOtherButtonClick.
		 setTheme(R.style.ActionSheetStyleIOS7);
		 showActionSheet();
	}
	
	 public void showActionSheet() {
	      ActionSheet.createBuilder(this, getSupportFragmentManager())
	          .setCancelButtonTitle(R.string.app_cannel)
	          .setOtherButtonTitles(getString(R.string.Video_Charger), getString(R.string.Video_Charger_OK))
	          .setCancelableOnTouchOutside(true)
	          .setListener(this).show();
	    }
	private void ShowNeedBindDialog() {
		// Stops the watchdog loop; the dialog is built once and reused, and the isShowing check
		// keeps repeated SHOW_NEED_BIND messages from stacking it. Its only button opens the
		// device screen in scan mode.
		isTimeout = false;
		if (NeedBindDialog == null) {
			NeedBindDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.Video_Unbind))
					.setPositiveButton(
							getString(R.string.Video_Bind),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									goDevice(true);
								}
							}).create();

		}
		if (NeedBindDialog.isShowing() == false) {
			NeedBindDialog.show();
		}
	}

	private void ShowNetBadDialog() {
		// Built once and reused; the configure button opens Wi-Fi settings and then still exits
		// the whole app.
		if (CloseDialog == null) {
			CloseDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.Video_Network_Exception)
					.setPositiveButton(R.string.app_exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									exitApp();
								}
							})
					.setNegativeButton(R.string.Video_Network_config,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											ACTION_WIFI_SETTINGS));
									exitApp();
								}
							}).create();
		}
		if (CloseDialog.isShowing() == false) {
			CloseDialog.show();
		}
	}

	private DragLayout dl;
	private ImageView iv_icon;
	private ImageView iv_bottom;
	private ListView mainMenuList;
	private ArrayList<DevInfo> lanDevList;
	private DevInfo useDev;
	private Device device;

	private void initData() {
		// The LAN device list arrives as a serialized Object[] of DevInfo and is copied into
		// lanDevList further down.
		Object[] cobjs = (Object[]) getIntent().getSerializableExtra("lanDevList");
		logoBitmap = BitmapFactory.decodeResource(
				MainActivity.this.getResources(), R.drawable.ic_launcher);
		if (JswUtil.isAp) {
			devListForBind = device.GetDevList(SharedPreferencesMaganger.getUser(this));
		} else {
			// Outside AP mode the extras must be present; a missing or empty jsonData leaves
			// userInfo, userId and devListForBind null.
			String jsonData = getIntent().getExtras().getString("jsonData");
			if (jsonData != null && !jsonData.equals("")) {
				Gson gson = new Gson();
				UserJson user = gson.fromJson(jsonData, UserJson.class);
				if (user != null) {
					userInfo = user.getUser_data();
					userId = user.getUserid();
					AccessToken = user.getAccess_token();
					devListForBind = user.getDev_data();
					// Deletes before inserting so the table matches the server list exactly and
					// devices missing from it are dropped; selDevid then defaults to the first
					// bound device.
					device.delAllDevice(SharedPreferencesMaganger.getUser(this));
					if (devListForBind != null && devListForBind.size() > 0) {
						// 保存设备信息
						for (DevInfo d : devListForBind) {
							device.insert(d.getDevId(),d.getRemark(),SharedPreferencesMaganger.getUser(this));
						}
						selDevid = devListForBind.get(0).getDevId();
					}
				}
			}
		}
		lanDevList = new ArrayList<DevInfo>();

		if (cobjs != null) {
			for (int i = 0; i < cobjs.length; i++) {
				DevInfo dev = (DevInfo) cobjs[i];
				lanDevList.add(dev);
			}
		}
		// userId is set only from a parsed login JSON, so AP mode skips this; showUserInfo runs on
		// its own thread because it may download the logo.
		if (userId != null) {
			new Thread() {
				public void run() {
					showUserInfo(null, userInfo.getLogo_url(),
							userInfo.getNickname(), userInfo.getUsername());
				};
			}.start();
		}
		// A count above zero shows the unread-event badge; zero leaves the badge as the layout
		// defines it.
		int alarmCount = new Event().GetisReadEventCount(this);
		if (alarmCount > 0) {
			alarmCountText.setText(alarmCount + "");
			alarmCountText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the device popup once, half the width of the clicked view, and reuses it;
	 * onActivityResult later swaps its data through adapter.DataSource.
	 */
	public void initPopWindow(View v) {
		System.out.println(v.getWidth());
		if (devListForBind != null) {
			if (popupWindow == null) {
				popupWindow = new PopupWindow(findViewById(R.id.rl_title),
						v.getWidth() / 2, LayoutParams.WRAP_CONTENT);
				View contentView = LayoutInflater
						.from(getApplicationContext()).inflate(
								R.layout.item_popup_devlist, null);
				popupWindow.setContentView(contentView);
				listView = (ListView) contentView
						.findViewById(R.id.popdevlist);
				listView.setOnItemClickListener(new DevListItemOnlickListener());
				adapter = new xDevListForMainAdapter(this, devListForBind);
				listView.setAdapter(adapter);

				// A background drawable is set so that touches outside the popup dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setFocusable(true);
			}
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			// The quarter-width offset centres the half-width popup under the view: a 400 px view
			// at x=100 gives a 200 px popup at x=200, and both are centred on x=300.
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
					location[0] + v.getWidth() / 4,
					location[1] + v.getHeight());

		}
	}

	/**
	 * Plays selDevid directly when it is in the LAN list. Otherwise it asks the SDK for its state,
	 * and the Type 119 callback starts a WAN call if the device reports status 1. Nothing happens
	 * when no device is selected.
	 */
	public void callDevice(View v) {
		if (selDevid != null) {
			mHandler.sendEmptyMessage(CALL_VIDEO);
			if (lanDevList.size() > 0) {
				for (DevInfo landev : lanDevList) {
					if (selDevid.equals(landev.getDevId())) {
						playVideo(landev);
						return;
					}
				}
			}
			ons.getState(selDevid);
		}
	}

	/**
	 * Prefers the first bound device, in bind-list order, that is also on the LAN. Failing that,
	 * it queries every bound device, and the first online Type 119 reply that passes its guard
	 * starts playback. An empty bind list shows the bind dialog.
	 */
	private void autoCallFirstDevice() {
		if (devListForBind.size() > 0) {
			for (DevInfo dev : devListForBind) {
				for (DevInfo landev : lanDevList) {
					if (dev.getDevId().equals(landev.getDevId())) {
						playVideo(landev);
						return;
					}
				}
			}
			for (DevInfo dev : devListForBind) {
				ons.getState(dev.getDevId());
			}
		} else {
			mHandler.sendEmptyMessage(SHOW_NEED_BIND);
		}
	}

	private void getDevListStateEX() {
		// Builds a string of the form devid0=A;devid1=B; from devList in index order.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < devList.size(); i++) {
			sb.append("devid" + i + "=" + devList.get(i).getDevId() + ";");
		}
		devList = new ArrayList<DevInfo>();
		ons.getDevStatusEx(sb.toString(), devList.size());
	}

	/**
	 * Sends the same signed parameters as a GET to the token endpoint and returns the access_token
	 * field of the parsed JSON.
	 */
	private String getUserAccessToken(){
		String url = "https://yun.camcloud.example/api/user/access_token";
		String response = HttpUtils.submitGetData(url, this.getLoginParams(),"utf-8");
		System.out.println(".."+response);
		Gson gson = new Gson();
		UserJson user = gson.fromJson(response, UserJson.class);
		return user.getAccess_token();
	}

	/**
	 * The credentials come from the default stored account. The signature is the MD5 of
	 * JswUtil.getSign over the timestamp, the current userId field and the state.
	 */
	private String getLoginParams(){
		Account account = new Account(this).GetDefault();
		String username = account.getUserName();
		String password = account.getPassWord();
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();

		String sign = JswUtil.getSign(timestamp, userId, "", "", state);// 生成用户签名

		StringBuffer sb = new StringBuffer();
		sb.append("username=" + username + "&");
		sb.append("password=" + password + "&");
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("state=" + state + "&");
		sb.append("lan=" + JswUtil.isZh(this) + "&");
		// The whole joined string, including its '=' and '&' separators and the trailing '&', is
		// URL-encoded as one value; on an encoding error the result is the empty string set here.
		String encoded = "";
		try {
			encoded = URLEncoder.encode(sb.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}
	

	/**
	 * Meant to run off the UI thread because it may download the logo. It posts the bitmap as
	 * SET_LOGO_BIT and then the display name as SET_NICK_NAME.
	 */
	private void showUserInfo(Bitmap logoBit, String logoUrl, String nickName,
			String userName) {
		Message msg = new Message();
		if (logoBit == null) {
			Bitmap bitmap = null;
			if (logoUrl != null && !logoUrl.equals("null")
					&& !logoUrl.equals("")) {
				bitmap = HttpUtils.getbitmap(logoUrl);
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
			}
			msg.obj = bitmap;
			msg.what = SET_LOGO_BIT;
		} else {
			msg.obj = logoBit;
			msg.what = SET_LOGO_BIT;
		}
		mHandler.sendMessage(msg);
		msg = new Message();
		// A missing nickname falls back to the username, which is also written into userInfo, so
		// goUpdateInfo later passes it on.
		if (nickName == null) {
			msg.obj = userName;
			userInfo.setNickname(userName);
		} else {
			msg.obj = nickName;
		}
		msg.what = SET_NICK_NAME;
		mHandler.sendMessage(msg);
	}

	private void initSystem() {
		// Keeps the screen on while this window is shown, then registers the video and audio data
		// servers before any call is made.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.v(tag, "initSystem........");
		ons.regionVideoDataServer(); // 注册视频数据
		ons.regionAudioDataServer(); // 注册音频数据
	}

	private void initDragLayout() {
		dl = (DragLayout) findViewById(R.id.dl);
		// Starts closed; while dragging, the menu icon fades as the drawer opens, with alpha 1 -
		// percent, so a drawer 25% open gives alpha 0.75.
		dl.close();

		dl.setDragListener(new DragListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onDrag(float percent) {
				 ViewHelper.setAlpha(iv_icon, 1 - percent);
			}
		});

		

	}

	private void initView() {
		Log.v(tag, "initView........");
		callStateLayout = (RelativeLayout)findViewById(R.id.call_state_layout);
		mainUserName = (TextView) findViewById(R.id.main_user_name);
		
		batteryTv = (TextView) findViewById(R.id.battery_tv);
		connectTipTv = (TextView) findViewById(R.id.video_connecting_tv);
		batteryIcon = (ImageView) findViewById(R.id.battery_icon);
		userInfoLayout = (RelativeLayout) findViewById(R.id.UserInfolayout);
		userInfoLayout.setOnClickListener(new UserInfoBtnOnlickListener());
		
		mainDevTitle = (TextView) findViewById(R.id.main_dev_title);
		
		ptzLeft = (ImageButton) findViewById(R.id.button_ptz_left);
		// Direction codes 1 to 4 are passed to the SDK unchanged on press; PtzBtnOnTouchListener
		// sends 0 on release.
		ptzLeft.setOnTouchListener(new PtzBtnOnTouchListener(1));

		ptzRigth = (ImageButton) findViewById(R.id.button_ptz_right);
		ptzRigth.setOnTouchListener(new PtzBtnOnTouchListener(2));

		playBtn = (ImageButton) findViewById(R.id.button_ptz_center);
		playBtn.setOnClickListener(new PlayBtnOnlickListener());

		ptzUp = (ImageButton) findViewById(R.id.button_ptz_up);
		ptzUp.setOnTouchListener(new PtzBtnOnTouchListener(3));

		ptzDown = (ImageButton) findViewById(R.id.button_ptz_down);
		ptzDown.setOnTouchListener(new PtzBtnOnTouchListener(4));

		radiogroup = (RadioGroup) findViewById(R.id.radiogroup1);
		radio1 = (RadioButton) findViewById(R.id.radiobutton1);
		radio2 = (RadioButton) findViewById(R.id.radiobutton2);
		radiogroup.setOnCheckedChangeListener(new StreamOnCheckedChangeListener());

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		alarmCountText = (TextView) findViewById(R.id.alarmcount_text);
		iv_bottom = (ImageView) findViewById(R.id.iv_bottom);
		mSurfaceView = (SurfaceView) findViewById(R.id.video_view);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dl.open();
			}
		});

		mainMenuList = (ListView) findViewById(R.id.lv);
		// Menu positions must follow the item order from xMainMenu.getMenuItem; position 0 only
		// closes the drawer, and positions above 5 do nothing.
		mainMenuList.setAdapter(new xMenuListAdapter(this, xMainMenu
				.getMenuItem(this)));
		mainMenuList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case 0:
					dl.close();
					break;
				case 1:
					goFile();
					break;
				case 2:
					goDevice(false);
					break;
				case 3:
					goSoundWifi();
					break;
				case 4:
					goSmartLinkWifi();
					break;
				case 5:
					goWeb();
					break;
				}

			}
		});
		connectingIv = (ImageView) findViewById(R.id.video_connecting);
		connectingIv.setBackgroundResource(R.anim.connecting);
	}

	private void initConnectingAnim() {
		// Sixteen frames; AnimTimerTask treats index 16 as the end of a round, so the array length
		// and that constant must change together.
		callAnim = new int[16];
		callAnim[0] = R.drawable.calling_1;
		callAnim[1] = R.drawable.calling_2;
		callAnim[2] = R.drawable.calling_3;
		callAnim[3] = R.drawable.calling_4;
		callAnim[4] = R.drawable.calling_5;
		callAnim[5] = R.drawable.calling_6;
		callAnim[6] = R.drawable.calling_7;
		callAnim[7] = R.drawable.calling_8;
		callAnim[8] = R.drawable.calling_9;
		callAnim[9] = R.drawable.calling_10;
		callAnim[10] = R.drawable.calling_11;
		callAnim[11] = R.drawable.calling_12;
		callAnim[12] = R.drawable.calling_13;
		callAnim[13] = R.drawable.calling_14;
		callAnim[14] = R.drawable.calling_15;
		callAnim[15] = R.drawable.calling_16;
	}

	private void startConnectingAnim() {
		try {
			findViewById(R.id.video_connecting_tip).setVisibility(View.GONE);
			findViewById(R.id.video_connecting_help).setVisibility(View.GONE);
			connectTipTv.setVisibility(View.VISIBLE);
			animIndex = 0;
			// Each call makes a new Timer ticking every 2000 ms starting at once, so the 16th
			// frame shows at 30 s and that tick declares the round failed.
			timer = new Timer();
			timerTask = new AnimTimerTask();
			timer.scheduleAtFixedRate(timerTask, 0, 2000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void stopConnectingAnim() {
		try {
			// The timer is nulled after cancelling, so a repeated stop does nothing.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ticks on the timer thread and moves to the UI thread to show the next frame. After the 16th
	 * frame a round counts as failed: the play icon returns, the LAN list is refreshed, the
	 * failure text shows and the timer stops. animPlayCount goes 1, 2, 3, 4 over three failures,
	 * and the fourth value shows the help tip and resets the count.
	 */
	class AnimTimerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					connectingIv
							.setBackgroundResource(callAnim[animIndex++]);
					if (animIndex == 16) {
						animIndex = 0;
						animPlayCount += 1;
						findViewById(R.id.play_icon).setVisibility(
								View.VISIBLE);
						connectingIv.setVisibility(View.GONE);
						ons.refreshLan();
						connectTipTv
								.setText(R.string.Video_Connecting_fail);
						stopConnectingAnim();
						if (animPlayCount > 3) {
							animPlayCount = 1;
							findViewById(R.id.video_connecting_tip)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.video_connecting_help)
									.setVisibility(View.VISIBLE);
							connectTipTv.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	private TimerTask timerTask;
	private Timer timer;

	/**
	 * LAN devices (net type 1) are addressed by hkid and all others by device id, as in every PTZ,
	 * charger and close call here. This call sends mode value 3, and stopAutoMode sends 0.
	 */
	private void playAutoMode() {
		System.out.println("playAutoMode.......");
		isPlayVideoAutoPtz = true;
		if (useDev.getNetType() == 1) {
			ons.setLanPTZAutoControl(useDev.getHkid(), 3, 0);
		} else {
			ons.setWanPTZAutoControl(useDev.getDevId(), 3, 0);
		}
	}

	private void stopAutoMode() {
		isPlayVideoAutoPtz = false;
		if (useDev.getNetType() == 1) {
			ons.setLanPTZAutoControl(useDev.getHkid(), 0, 0);
		} else {
			ons.setWanPTZAutoControl(useDev.getDevId(), 0, 0);
		}
		playBtn.setBackgroundResource(R.drawable.yuntai_play_1);
	}

	/**
	 * Always tears down the current call first, records the device, and schedules the real call
	 * 500 ms later on mHandler. isPlayVideo covers that gap, and the delayed task resets
	 * VideoInited so the new call's first frame runs initPlayer.
	 */
	private void playVideo(final DevInfo useDev) {
		stopVideo();
		setDafaultBattery(true);
		isPlayVideo = true;
		this.useDev = useDev;
		isPlayer = true;
		isWan = (useDev.getNetType() != 1);
		System.out.println("PlayVideo>>>"+useDev.getDevId()+" "+isWan);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				VideoInited = false;
				isPlayVideo = false;
				if (isWan) {
					 // WAN calls go by device id with a fixed password string; LAN calls go by
					 // hkid. Both use the steramType current at the moment the task runs.
					 callID = ons.callWanVideoForAccess(0, useDev.getDevId(),
							"123456",
							useDev.getVideotype(), steramType);
				} else {
					callID = ons.callLanVideo(
							useDev.getHkid(), useDev.getVideotype(), 0 ,steramType);
				}
			}
		}, 500);
		// Sets the title to the remark of each bound entry whose id ends with this device's id, so
		// when several match, the last one wins.
		if (devListForBind != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					for (DevInfo d : devListForBind) {
						if (d.getDevId().endsWith(useDev.getDevId())) {
							mainDevTitle.setText(d.getRemark());
						}
					}
				}
			});
		}

	}

	/**
	 * Closes each open handle through the transport of the current device, stops any recording,
	 * then drops the frame bitmap and blanks the surface.
	 */
	private void stopVideo() {
		if (useDev != null) {
			if (useDev.getNetType() == 1) {

				if (callID != null) {
					ons.closeLanVideo(callID);
				}
				if (audioCallID != null) {
					ons.closeLanAudio(audioCallID);
				}
				if (audioSayID != null) {
					ons.closeLanAudioSay(audioSayID);
				}
				if (isRecordVideo) {
					ons.stopRecordClose();
				}
			} else {
				if (callID != null) {
					ons.closeWanVideo(useDev.getDevId(), callID);
				}
				if (audioCallID != null) {
					ons.closeWanAudio(useDev.getDevId(), audioCallID);
				}
				if (audioSayID != null) {
					ons.closeWanAudioSay(useDev.getDevId(), audioSayID);
				}
				if (isRecordVideo) {
					ons.stopRecordClose();
				}
			}
		}
		VideoBit = null;
		ClearScreenForCall();
		callID = null;

	}

	private void ClearScreenForCall() {
		// lockCanvas returns null when the surface is not ready, in which case nothing is drawn.
		// Otherwise black is painted and posted twice, so the buffer shown after the next swap is
		// black as well.
		Canvas canvas = mSurfaceHolder.lockCanvas(null);
		if (canvas != null) {
			// 清屏
			canvas.drawColor(Color.BLACK);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
			canvas = mSurfaceHolder.lockCanvas(null);
			canvas.drawColor(Color.BLACK);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}

	}

	/**
	 * Saves a snapshot into a per-day folder under Global.root named yyyy-MM-dd, as a file named
	 * HH:mm:ss.png; any exception is swallowed.
	 */
	public void capture(View v) {
		try {
		if(useDev!=null){
			String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			String path = Global.root + date;// 图片存放路径
			JswUtil.CheckDir(path);
			String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
			String fileName = time + ".png";
			ons.capture(path, fileName, this);
		}else{
			 xToast.makeText(MainActivity.this, R.string.Toast_NoDevice).show();
		}
		} catch (Exception e) {

		}
	}

	private boolean isRecordVideo = false;

	/**
	 * Toggles recording. Starting needs an active callID, and the AVI header uses 15 fps, the
	 * frame size from initPlayer, video format 1 for MJPEG and 0 otherwise, and audio type 4 for
	 * G711 and 3 otherwise. Stopping only depends on the flag.
	 */
	public void record(View v) {
		if (useDev != null) {
			if (isRecordVideo == false) {
				String date = new SimpleDateFormat("yyyy-MM-dd")
						.format(new Date());
				String path = Global.root + date;// 录像存放路径
				JswUtil.CheckDir(path);
				String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
				String fileName = time + ".avi";
				int m_videoType = 0;//视频数据的格式，0 mpeg 1 mjpeg 
				int m_audioType = 3;
				if (callID != null) {
					if (useDev.getVideotype().equals("MJPEG")) {
						m_videoType = 1;
					}
					if (useDev.getAudioType().equals("G711")) {
						m_audioType = 4;
					}
					ons.initAviInfo(m_videoType, 15, videoWi, videoHi,
							m_audioType, path, fileName);
					ons.aviRecordVideo();
					v.setBackground(getResources().getDrawable(
							R.drawable.button_record_1));
					xToast.makeText(
							MainActivity.this,
							getResources().getString(
									R.string.DeviceList_CallDevice_Record))
							.show();
					isRecordVideo = true;
				} else {
					xToast.makeText(MainActivity.this,
							getResources().getString(R.string.app_failed))
							.show();
				}
			} else {
				v.setBackground(getResources().getDrawable(
						R.drawable.button_record_0));
				xToast.makeText(MainActivity.this, R.string.Video_Record_Success).show();
				isRecordVideo = false;
				ons.stopRecordClose();
			}
		} else {
			 xToast.makeText(MainActivity.this, R.string.Toast_NoDevice).show();
		}

	}

	private boolean isListen = false;
	/**
	 * Toggles listening on the current call; audioCallID is kept so that stopVideo or the next
	 * toggle can close it, and the button image follows the state.
	 */
	public void listen(View v) {
		if (useDev != null) {
			if (callID != null) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (isListen == false) {
					audioCallID = ons.callLanAudioListen(useDev.getHkid(), am,
							useDev.getAudioType());
					isListen = true;
					xToast.makeText(MainActivity.this,
							R.string.DeviceList_CallDevice_Audio).show();
					v.setBackground(getResources().getDrawable(
							R.drawable.button_audio_1));
				} else {
					isListen = false;
					if (audioCallID != null) {
						v.setBackground(getResources().getDrawable(
								R.drawable.button_audio_0));
						ons.closeLanAudio(audioCallID);
						audioCallID = null;
					}
					xToast.makeText(MainActivity.this,
							R.string.DeviceList_CallDevice_Audio_Stop).show();
				}
			} else {
				xToast.makeText(MainActivity.this,
						R.string.DeviceList_CallDevice_Audio_Fail).show();
			}
		} else {
			xToast.makeText(MainActivity.this, R.string.Toast_NoDevice).show();
		}
	}

	/**
	 * The settings screen gets the current device as a serialized DevInfo; without one, only a
	 * toast is shown.
	 */
	public void goSetting(View v) {
		if (useDev != null) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, MainSettingActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("devInfo", useDev);
			intent.putExtras(mBundle);
			startActivity(intent);
		}else{
			 xToast.makeText(MainActivity.this, R.string.Toast_NoDevice).show();
		}
	}

	public void goAbout(View v) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Stops the watchdog loop and finishes this screen after opening the login screen.
	 */
	public void goLogin() {
		isTimeout = false;
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, WXEntryActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Passes ids, the compressed current logo and userInfo; the edited data comes back under
	 * UPDATE_COED.
	 */
	public void goUpdateInfo() {
		Intent intent = new Intent();
		intent.setClass(this, UpdateUserInfoActivity.class);
		intent.putExtra("userid", userId);
		intent.putExtra("AccessToken", AccessToken);
		System.out.println("........");
		intent.putExtra("logo", JswUtil.comp(logoBitmap));
		intent.putExtra("callid", callID);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("userData", userInfo);
		intent.putExtras(mBundle);
		startActivityForResult(intent,UPDATE_COED);
	}

	public void goFile() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MainFileActivity.class);
		startActivity(intent);

	}

	private void goRank() {

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MainRankActivity.class);
		startActivity(intent);

	}

	private void goDevice(boolean isScan) {
		// Stops the watchdog and any active call, then reposts CALL_VIDEO so the connecting
		// overlay is showing on return. The device screen answers under DEVICE_CODE with the new
		// bind list.
		isTimeout = false;
		if (callID != null) {
			stopVideo();
			mHandler.sendEmptyMessage(CALL_VIDEO);
		}

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MainDeviceActivity.class);
		intent.putExtra("AccessToken", AccessToken);
		intent.putExtra("userid", userId);
		intent.putExtra("devList", devListForBind == null ? null : devListForBind.toArray());
		intent.putExtra("scan", isScan);

		startActivityForResult(intent,DEVICE_CODE);

	}

	private void goSoundWifi() {
		// Needs at least one device stored for the current user, otherwise it shows the bind
		// dialog; the chosen device or none comes back under SOUND_CODE.
		if (device.GetDevList(SharedPreferencesMaganger.getUser(this)).size() == 0) {
			ShowNeedBindDialog();
		} else {
			stopVideo();
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, ViewOfSettingWifiNew.class);
			 Bundle mBundle = new Bundle();
		     intent.putExtras(mBundle);
			startActivityForResult(intent,SOUND_CODE);
		}
	}

	private void goSmartLinkWifi() {
		// Opens the same Wi-Fi setup screen with the smart flag; unlike goSoundWifi, it leaves the
		// current video running.
		if (device.GetDevList(SharedPreferencesMaganger.getUser(this)).size() == 0) {
			ShowNeedBindDialog();
		} else {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, ViewOfSettingWifiNew.class);
			intent.putExtra("smart", true);
			startActivityForResult(intent,SOUND_CODE);
		}
	}

	private void goWeb() {
		Intent intent = new Intent();
		// The same CN rule as the ad download chooses the language of the page.
		if (!language.equals("CN")) {
			intent.putExtra("url", "http://app.camcloud.example/en/open");
		}else{
			intent.putExtra("url", "http://app.camcloud.example/cn/open");
		}
		intent.setClass(MainActivity.this, MainWebActivity.class);
		startActivity(intent);
	}

	public void goEvent(View v) {
		clearEventCount();
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MainEventActivity.class);
		startActivity(intent);
	}

	/**
	 * Hides the badge through the handler, so it is safe from any thread, and then marks all
	 * events as read.
	 */
	private void clearEventCount() {
		// 清除报警信息
		Message msg = new Message();
		msg.what = SET_ALARM_COUNT;
		mHandler.sendMessage(msg);
		// 设置事件为已读
		new Event(this).update();
	}

	/**
	 * False until the first frame of a call arrives; playVideo's delayed task resets it for each
	 * new call.
	 */
	private boolean VideoInited = false;

	/**
	 * Runs on the first frame: it allocates an RGB_565 bitmap (2 bytes per pixel, so 640x480 needs
	 * a 614,400-byte frame buffer) and sets the destination to the SurfaceView's current size.
	 */
	private void initPlayer(int mFrameWidth, int mFrameHeight) {
		VideoInited = true;
		setDafaultBattery(false);
		ClearScreenForCall();
		this.videoHi = mFrameHeight;
		this.videoWi = mFrameWidth;
		VideoBit = Bitmap
				.createBitmap(mFrameWidth, mFrameHeight, Config.RGB_565);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.Width = dm.widthPixels;
		this.Height = dm.heightPixels;
		RectOfRegion = null;
		RectOfScale = new RectF(0, 0, mSurfaceView.getWidth(),
				mSurfaceView.getHeight());

		mHandler.sendEmptyMessage(CAll_VIDEO_SUCCESS);

	}

	// 设置电池默认图片
	private void setDafaultBattery(final boolean isDefault) {
		// Posted to the UI thread because its callers include SDK callbacks; true shows the
		// default look with no battery info, and false shows the battery view.
		runOnUiThread(new Runnable() {
			public void run() {
				if (isDefault) {
					findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.battery_default);
					findViewById(R.id.battery_info).setVisibility(View.GONE);
				}else{
					findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.button_battery);
					findViewById(R.id.battery_info).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean supRetVal = true;

		// Back goes through the double-press exit; all other keys keep the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 捕获后退键
			exitBy2Click();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return supRetVal;
	}

	private Boolean isExit = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		

			// Results without data are ignored. UPDATE_COED carries the edited user and logo.
			// SOUND_CODE either names a device to play or, with no extras, falls back to
			// auto-calling.
			if (data != null) {
				Bundle bundle =  data.getExtras();
			   if(requestCode == UPDATE_COED){
				   userInfo = (UserInfo) bundle.getSerializable("userData");
					logoBitmap = (Bitmap) data.getParcelableExtra("logo");
					// The logo is already at hand, so showUserInfo makes no download; it still
					// runs on a thread as it normally does.
					new Thread() {
						public void run() {

							showUserInfo(logoBitmap, null, userInfo.getNickname(),
									userInfo.getUsername());
						};
					}.start();
					
				}else if (requestCode == SOUND_CODE) {
					if (bundle == null) {
						autoCallFirstDevice();
					} else {
						DevInfo devInfo = (DevInfo) bundle
								.getSerializable("devInfo");
						playVideo(devInfo);
					}
				} else {
					// Any other code is a device-list result. The bind list is rebuilt from the
					// returned Object[], pushed into the popup adapter, and playback restarts. A
					// result with no list leaves the bind list empty.
					devListForBind = new ArrayList<DevInfo>();
				Object[] cobjs = (Object[]) data
						.getSerializableExtra("devList");
				if (cobjs != null) {
					for (int i = 0; i < cobjs.length; i++) {
						DevInfo dev = (DevInfo) cobjs[i];
						devListForBind.add(dev);
					}
					if (adapter != null) {
						adapter.DataSource = devListForBind;
						adapter.notifyDataSetChanged();
					}
					if (NeedBindDialog != null) {
						NeedBindDialog.dismiss();
					}
					isTimeout = false;
					autoCallFirstDevice();
				}

			}

		

		}
	}

	public void showHelp(View v) {
		xToastHelpDialog.createDialog(MainActivity.this, R.layout.video_help).show();
	}
	
	public void closeHelp(View v) {
		findViewById(R.id.call_help_layout).setVisibility(View.GONE);
	}
	@Override
	public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, String AttachValueBuf) {
		// Dispatches SDK results by Type. Type 0 with Result 0 follows a successful login. The WAN
		// service is registered, and system info is requested over WAN for each bound device, and
		// over LAN as well when it is also in lanDevList.
		if (Type == 0) {
			if (Result == 0) {
				Log.v(tag, "login success");
				ons.doRegWanService();// 处理连接

				if (devListForBind != null) {
					for (DevInfo d : devListForBind) {
						ons.getWanSysDevInfo(d.getDevId(), 0);

						for (DevInfo lanDev : lanDevList) {
							if (lanDev.getDevId().equals(d.getDevId())) {
								ons.getLanSysDevInfo(lanDev.getHkid(),
										lanDev.getDevId());
							}
						}

					}
				}
			}
		}

		// Type 107 with AttachValueBufSize 105 reports battery: Result 106 shows the first text
		// and the empty background, 107 and 108 show the second and third, and other values only
		// change the icons.
		if(Type == 107){
			runOnUiThread(new Runnable() {
				public void run() {
					if (AttachValueBufSize == 105) {
						Log.i(tag, "获取电量");
						if (Result == 106) {
							batteryIcon.setBackgroundResource(R.drawable.icon_battery);
							batteryTv.setText(battery[0]);
							 findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.battery_empty);
						} else {
							batteryIcon.setBackgroundResource(R.drawable.icon_battery_e);
							 findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.battery_default);
							if (Result == 107) {
								batteryTv.setText(battery[1]);
							} else if (Result == 108) {
								batteryTv.setText(battery[2]);
							}
						}
					}
				}
			});
		}
		if (Type == 119) {
			try {
				Log.i(tag, "......getState>>" + AttachValueBuf);
				// Parses key=value pairs split on ';': "devid=A1;status=1;devtype=H264" gives a
				// DevInfo with id A1, status 1 and video type H264, always with net type 2.
				// Unknown keys are ignored, and any parse error drops the whole reply silently.
				String[] pairs = AttachValueBuf.split(";");
				DevInfo devInfo = new DevInfo();
				for (int i = 0; i < pairs.length; i++) {
					String key = pairs[i].split("=")[0];
					String value = pairs[i].split("=", -1)[1];
					if (key.equals("devid"))
						devInfo.setDevId(value);
					if (key.equals("pwd") && (value != null || !value.equals("")))
						devInfo.setPassword(value);
					if (key.equals("status"))
						devInfo.setStatus(Integer.parseInt(value));
					if (key.equals("devtype"))
						devInfo.setVideotype(value);
					if (key.equals("audiotype"))
						devInfo.setAudioType(value);
					devInfo.setNetType(2);
				}
				// An online device is played only when no call is pending and either no call is
				// active or the reply is for the selected or current device; any offline reply
				// shows the not-connected toast.
				if (devInfo.getStatus() == 1) {
					if (!isPlayVideo && (callID == null || devInfo.getDevId().equals(selDevid)
							|| devInfo.getDevId().equals(useDev.getDevId()))) {
						playVideo(devInfo);
					}
				} else {
					mHandler.sendEmptyMessage(DEV_NOTCONNECT);
				}
			} catch (Exception e) {

			}

		}
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int value) {
	}

	/**
	 * Seconds counted by the watchdog; every frame resets it to 0.
	 */
	private int timeoutCount = 0;
	private boolean isOnline = false;// 是否在线

	/**
	 * Watchdog that sleeps one second per step. It reaches 15 only after 15 s without a frame. It
	 * then clears isTimeout, refreshes the LAN list or requests WAN state for the current device,
	 * and starts a fresh thread, which sets the count to 0 and the flag back to true.
	 */
	class DelayTimerThread extends Thread {
		public void run() {
			try {
				timeoutCount = 0;
				isTimeout = true;
				while (isTimeout) {
					sleep(1000);
					if (timeoutCount == 15) {
						isTimeout = false;
						if (useDev != null) {
							if (useDev.getNetType() == 1) {
								ons.refreshLan();
							} else {
								ons.getState(useDev.getDevId());
							}
						}
						new DelayTimerThread().start();
					} else {
						timeoutCount++;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private boolean isPlayVideoAutoPtz = false;// 是否播放自动云台

	

	private static final String ACTION_WIFI_SETTINGS = "android.settings.WIFI_SETTINGS";

	@Override
	public void OnCallbackFunForLanDate(String devid, String devType, int hkid,
			int channal, int stats, String audioType) {
		// Handles only devid "302", and only while a call is active. channal 105 marks a battery
		// report, and hkid selects the text the same way Result does for Type 107, but with the
		// button_battery background.
		if (devid.equals("302")) {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.e("OnCallbackFunForLanDate", channal+" "+hkid);
				if (callID != null ) {
					if (channal == 105) {
						Log.i(tag, "获取电量");
						if (hkid == 106) {
							batteryIcon.setBackgroundResource(R.drawable.icon_battery);
							 findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.battery_empty);
							batteryTv.setText(battery[0]);
						} else {
							batteryIcon.setBackgroundResource(R.drawable.icon_battery_e);
							findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.button_battery);
							if (hkid == 107) {
								batteryTv.setText(battery[1]);
							} else if (hkid == 108) {
								batteryTv.setText(battery[2]);
							}
						}
					}
				}
			}
		});
		}
	}

	private void updateChargerState(boolean state) {
		// Charging shows the battery icon and the charging background; ischarger blocks a second
		// charge request in onOtherButtonClick.
		ischarger = state;
		if (state) {
			findViewById(R.id.battery_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.video_layout).setBackgroundResource(
					R.drawable.button_battery_s);
		} else {
			findViewById(R.id.battery_icon).setVisibility(View.GONE);
			findViewById(R.id.video_layout).setBackgroundResource(
					R.drawable.button_battery);
		}
	}

	@Override
	public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,
			int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
		// The per-frame path. Resetting timeoutCount feeds the watchdog, and the first frame sizes
		// the player. Reading VideoBit into a local means a stopVideo that nulls the field between
		// the check and the draw does not affect this frame.
		timeoutCount = 0;
		if (this.VideoInited == false) {
			initPlayer(mFrameWidth, mFrameHeight);
		}
		Bitmap videoBit = VideoBit;
		if (videoBit == null)
			return;
		// Buf must hold at least width*height*2 bytes for the RGB_565 copy; the whole bitmap is
		// then drawn scaled into RectOfScale.
		videoBit.copyPixelsFromBuffer(Buf);
		Canvas canvas = mSurfaceHolder.lockCanvas(null);
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(videoBit, RectOfRegion, RectOfScale, null);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String callId, byte[] buf,
			int width, int height, int encode, int time, int extra) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] data, int length) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * A press sends this button's direction, and a release sends 0 to stop. Returning false passes
	 * the event on to the button's own touch handling.
	 */
	class PtzBtnOnTouchListener implements OnTouchListener {
		int Direction = 0;

		PtzBtnOnTouchListener(int Direction) {
			this.Direction = Direction;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (useDev != null) {
					if (useDev.getNetType() == 1) {
						ons.setLanPTZ(useDev.getHkid(), Direction, 0);
					} else {
						ons.setWanPTZ(useDev.getDevId(), Direction, 0);
					}
				} else {
					xToast.makeText(MainActivity.this, R.string.Toast_NoDevice)
							.show();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (useDev != null) {
					if (useDev.getNetType() == 1) {
						ons.setLanPTZ(useDev.getHkid(), 0, 0);
					} else {
						ons.setWanPTZ(useDev.getDevId(), 0, 0);
					}
				}
				break;
			default:
				break;
			}
			return false;
		}

	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
		
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Index 1 is the second titled button; it asks the device to charge only when not already
		// charging and a device is active, and any other index does nothing.
		switch (index) {
		case 1:
			if (!ischarger && useDev != null) {
				if (useDev.getNetType() == 1) {
					ons.chongDian(useDev.getHkid(), 0, 0);
				} else {
					ons.chongDianWan(useDev.getDevId(), 0, 0);
				}
			}
			break;
		default:
			break;
		}		
	}

	class PlayBtnOnlickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Starts auto PTZ on the current device; without one, it shows a toast.
			if (useDev != null) {
				playAutoMode();
			} else {
				xToast.makeText(MainActivity.this, R.string.Toast_NoDevice)
						.show();
			}
		}
	}

	class DevListItemOnlickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Choosing the current device shows a toast; otherwise only selDevid is recorded, and
			// callDevice starts the switch.
			if (useDev != null) {
				if (useDev.getDevId().equals(
						devListForBind.get(position).getDevId())) {
					xToast.makeText(
							MainActivity.this,
							getResources().getString(
									R.string.DeviceList_Useing_Message)).show();
				} else {
					selDevid = devListForBind.get(position).getDevId();
				}
			} else {
				selDevid = devListForBind.get(position).getDevId();
			}
			popupWindow.dismiss();

		}
	}

	class StreamOnCheckedChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// radio1 selects stream 1 and radio2 selects stream 0, each restarting the current
			// call so the new value takes effect.
			if (useDev != null) {
				if (checkedId == radio1.getId()) {
					steramType = 1;
					playVideo(useDev);
				}
				if (checkedId == radio2.getId()) {
					steramType = 0;
					playVideo(useDev);
				}

			} else {
				xToast.makeText(MainActivity.this, R.string.Toast_NoDevice)
						.show();
			}

		}

	}
	
	class UserInfoBtnOnlickListener implements OnClickListener {
		public void onClick(View v) {
			// A logged-in user opens the edit screen; when not logged in, only AP mode opens the
			// login screen, and otherwise nothing happens.
			if (!JswUtil.isLogin) {
				if (JswUtil.isAp) {
					goLogin();
				}
			}else{
				goUpdateInfo();
			}
		}
	}

	class loginProgressOnKey implements OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back closes the progress dialog, shuts down the SDK and ends the process; returning
			// true consumes every key while the dialog is up.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				xProgressDialog.close();
				ons.quitSysm();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		};
	}

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
	 }
	 
	  private void exitBy2Click() {
	        Timer tExit = null;
	        // The first press arms isExit and shows a toast; a timer clears it after 2000 ms, and
	        // a second press within that window exits.
	        if (isExit == false) {
	            isExit = true; // 准备退出
	            xToast.makeText(this, R.string.app_exit_again).show();
	            tExit = new Timer();
	            tExit.schedule(new TimerTask() {
	                @Override
	                public void run() {
	                    isExit = false; // 取消退出
	                }
	            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

	        } else {
	            exitApp();
	        }
	    }
	    
	    private void exitApp() {
	        // Closes the call and the SDK before finishing every tracked activity and ending the
	        // process.
	        stopVideo();
	        ons.quitSysm();
	        MyApplication.getInstance().finishAllActivity();
	        System.exit(0);    
	        android.os.Process.killProcess(android.os.Process.myPid());
	    }
}
