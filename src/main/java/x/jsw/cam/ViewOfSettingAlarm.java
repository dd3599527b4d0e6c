/*
 * Shows and edits a camera's motion and sound alarm settings. On creation it registers as the
 * OnlineService callback, reads the device's config string (code 205) synchronously and turns its
 * sens and audio entries into switch images and level labels. The switches and the level picker
 * (ViewOfSettingSelect, started for a result) change sensValue and voiceSensValue only in memory.
 * Leaving through Back or goBack rewrites those two entries in the string read at start and sends
 * it to the device before finishing, so sensData must be read before any save.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;

import x.jsw.cam.Bean.DevInfo;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

public class ViewOfSettingAlarm extends Activity implements IVideoDataCallCack {

    private ImageView sdSwitch;
    private ImageView alarmSwitch;
    private TextView sensText;
    private DevInfo devInfo;
    private OnlineService ons;

    private String sdAlarmInfo;
    private String sensData;

    /**
     * Request codes for the level picker; they equal ViewOfSettingSelect's sens_CODE and
     * vocie_CODE, which onActivityResult also checks as result codes.
     */
    public static int sens_CODE = 4;
    public static int alarm_CODE = 5;
    public static int voice_CODE=10;
    /**
     * Motion sensitivity: 0 means off, and 1 to 3 select sensLevel[value-1].
     */
    public int sensValue;
    /**
     * Sound sensitivity with a different offset: 1 means off, and 2 to 4 select
     * voiceSensLevel[value-2]. The screen therefore starts with the sound alarm off until the
     * device reply says otherwise.
     */
    public int voiceSensValue = 1;
    private int sdValue;
    /**
     * Labels shown here and passed to the picker; their order fixes the numeric levels above.
     */
    private String[] sensLevel;
    private String[] voiceSensLevel;

    private ImageView voiceSwitch;
    private TextView voiceSensText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alarm);
        MyApplication.getInstance().addActivity(this);
        // The caller must pass a DevInfo under "devInfo"; its hkid is used for saving and its
        // device id for reading.
        devInfo = (DevInfo)getIntent().getSerializableExtra("devInfo");
        ons = OnlineService.getInstance();
        ons.setCallBackData(this);

        sensLevel = new String[]{this.getResources().getString(R.string.AlarmConfig_Low), this.getResources().getString(R.string.AlarmConfig_Normal), this.getResources().getString(R.string.AlarmConfig_Good)};
        voiceSensLevel = new String[]{"High ((>80dB)", "Medium (70dB~80dB)", "Low (>60dB~70dB)"};

        initView();
        // Runs after initView because getAlarmSens writes to the views.
        getData();
    }

    private void initView(){
        sdSwitch = (ImageView)findViewById(R.id.setting_alarm_sdcard_img);
        alarmSwitch = (ImageView)findViewById(R.id.setting_alarm_mition_img);
        sensText = (TextView)findViewById(R.id.setting_alarm_sens_text);
        voiceSwitch=(ImageView)findViewById(R.id.setting_voicealarm_mition_img);
        voiceSensText=(TextView)findViewById(R.id.setting_voicealarm_sens_text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The settings are sent to the device and the screen finishes before the default
            // handling runs.
            case KeyEvent.KEYCODE_BACK:
                saveData();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goBack(View view) {
        saveData();
    }

    public void goSens(View view) {
        Intent it = new Intent();
        it.setClass(this, ViewOfSettingSelect.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("function","sens");
        mBundle.putStringArray("info",sensLevel);
        mBundle.putString("name",sensText.getText().toString());
        it.putExtras(mBundle);
        this.startActivityForResult(it, sens_CODE);
    }

    public void goVoiceSens(View view) {
        Intent it = new Intent();
        it.setClass(this, ViewOfSettingSelect.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("function","voice");
        mBundle.putStringArray("info",voiceSensLevel);
        mBundle.putString("name",voiceSensText.getText().toString());
        it.putExtras(mBundle);
        this.startActivityForResult(it, voice_CODE);
    }

    /**
     * Toggles the motion alarm. Turning it on always picks the first level (value 1); turning it
     * off clears the label and stores 0.
     */
    public void setAlarm(View view) {
        if(sensValue!=0){
            sensText.setText("");
            sensValue = 0;
            alarmSwitch.setBackgroundResource(R.drawable.swich_off);
        }
        else{
            sensText.setText(sensLevel[0]);
            sensValue = 1;
            alarmSwitch.setBackgroundResource(R.drawable.swich_on);
        }
    }

    /**
     * Toggles the sound alarm between off (1) and the first level (2), which is shown as
     * voiceSensLevel[0].
     */
    public void setVoiceAlarmSens(View view) {
        if(voiceSensValue!=1){
            voiceSensText.setText("");
            voiceSensValue = 1;
            voiceSwitch.setBackgroundResource(R.drawable.swich_off);
        }
        else{
            voiceSensText.setText(voiceSensLevel[0]);
            voiceSensValue = 2;
            voiceSwitch.setBackgroundResource(R.drawable.swich_on);
        }
    }

    /**
     * Only the switch image and sdValue change here. buildAlarmConfig does not write sdValue
     * into the saved string.
     */
    public void setSdAlarm(View view) {
        if(sdValue == 0) {
            sdSwitch.setBackgroundResource(R.drawable.swich_on);
            sdValue = 1;
        }
        else {
            sdValue = 0;
            sdSwitch.setBackgroundResource(R.drawable.swich_off);
        }
    }

    private void saveData(){
        // Sends with the device's hkid and the same code 205 used for reading, then closes the
        // screen.
        ons.setLanSysInfo(devInfo.getHkid(),205, this.buildAlarmConfig());
        this.finish();
    }

    // Rebuilds the "key=value;" config string with the current sensitivity values and the device id
    private String buildAlarmConfig(){
        // Example: sensData "sens=0;audio=1;x=5" with sensValue 2 and voiceSensValue 3 gives
        // "sens=2;audio=3;x=5;devid=<device id>;". Entries keep their order and other keys pass
        // through unchanged. Each entry must contain "=", or substring throws. A stored reply of
        // length 0 or 1 yields an empty string, which saveData then sends.
        String[] data = sensData.split(";");
        String config = "";
        if(sensData.length()>1){
            for(int i=0;i<data.length;i++){
                String key = data[i].substring(0, data[i].indexOf("="));
                if(key.equals("sens")) {
                    data[i] = key+"="+sensValue;
                }
                if(key.equals("audio")) {
                    data[i] = key+"="+voiceSensValue;
                }
            }
            for(int i=0;i<data.length;i++) {
                String key = data[i].substring(0, data[i].indexOf("="));
                String value = data[i].substring(data[i].indexOf("=") + 1, data[i].length());
                config+= key+"="+value+";";
            }
            // The device id is appended after the rebuilt entries.
            config+="devid="+devInfo.getDevId()+";";
            return config;
        }
        else
            return config;
    }

    private void getData(){
        getAlarmSens();
    }

    private void getAlarmSens(){
        // This read is synchronous. A reply of length 0 or 1 leaves the default values and the
        // views untouched.
        sensData = ons.getLanSysInfo(205, devInfo.getDevId());
        if(sensData.length()>1){
            String[] data = sensData.split(";");
            for(int i=0;i<data.length;i++){
                System.out.println(data[i]);
                // Parsing matches buildAlarmConfig: the key is the text before the first "=" and
                // the value the text after it. Values must be integers, or parseInt throws.
                String key = data[i].substring(0, data[i].indexOf("="));
                String value = data[i].substring(data[i].indexOf("=") + 1, data[i].length());
                if(key.equals("sens")) {
                    sensValue = Integer.parseInt(value);
                }
                if(key.equals("audio")) {
                    voiceSensValue = Integer.parseInt(value);
                }
            }
            // Example: sens=2 shows sensLevel[1] and sets the on image.
            if(sensValue!=0) {
                alarmSwitch.setBackgroundResource(R.drawable.swich_on);
                sensText.setText(sensLevel[sensValue-1]);
            }
            else{
                sensText.setText("");
            }
            // Example: audio=3 shows voiceSensLevel[1]; audio=1 or lower counts as off.
            if(voiceSensValue>1){
                voiceSwitch.setBackgroundResource(R.drawable.swich_on);
                voiceSensText.setText(voiceSensLevel[voiceSensValue-2]);
            }
            else{
                voiceSensText.setText("");
            }
        }
    }

    /**
     * These callbacks are required by the interface registered in onCreate. This screen reads its
     * data synchronously and ignores all of them.
     */
    @Override
    public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
    }
    @Override
    public void OnCallbackFunForUnDecodeDataServer(String CallId,byte[] Buf, int mFrameWidth, int mFrameHeight, int mEncode, int mTime,int mFream){ }
    @Override
    public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, String AttachValueBuf) {
    }
    @Override
    public void OnCallbackFunForLanDate(String devid, String devType, int hkid, int channal, int stats, String audioType) {
    }
    @Override
    public void OnCallbackFunForRegionMonServer(int iFlag) {
    }
    @Override
    public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns a 0-based index into the list it was given. It is shifted by 1 for
        // motion and by 2 for sound to fit the stored encodings; for example, choosing the second
        // motion entry gives result 1 and sensValue 2.
        int result = data.getExtras().getInt("result");
        if(requestCode == sens_CODE && resultCode ==ViewOfSettingSelect.sens_CODE ){
            sensText.setText(sensLevel[result]);
            sensValue = result+1;
            alarmSwitch.setBackgroundResource(R.drawable.swich_on);
        }
        if(requestCode == voice_CODE && resultCode ==ViewOfSettingSelect.vocie_CODE ){
            voiceSensText.setText(voiceSensLevel[result]);
            voiceSensValue = result+2;
            voiceSwitch.setBackgroundResource(R.drawable.swich_on);
        }
    }
}
