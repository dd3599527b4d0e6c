/*
 * Edits a camera's alarm e-mail settings. onCreate registers as the OnlineService callback and
 * asks the device for its current settings. The reply arrives through one of two callbacks, which
 * hand the "key=value;" text to getData on the UI thread to fill the form. Security type and
 * picture count are chosen in ViewOfSettingSelect and kept as array indexes. processData
 * serialises the form, and saveData sends it over LAN or WAN depending on the device's net type,
 * either as a test mail (flag 1) or as a plain save (flag 0) when the screen is destroyed.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import x.jsw.cam.Bean.DevInfo;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

public class ViewOfSettingEmail extends Activity implements IVideoDataCallCack{
    private OnlineService ons;
    private DevInfo devInfo;

    private EditText receiverEdit;
    private EditText sendEdit;
    private EditText serverEdit;
    private EditText portEdit;
    private EditText userEdit;
    private EditText passwrodEdit;
    private TextView securityText;
    private TextView picText;
    private Button testBtn;

    private final static int security_CODE = 6;
    private final static int pic_CODE = 7;

    /**
     * Option lists whose positions are the stored values: entype and count hold an index into
     * these arrays, not the label.
     */
    private String[] security = new String[]{"NO", "SSL", "TSL"};
    private String[] picCount = new String[]{"0", "1", "2", "3"};
    /**
     * Index into security, sent as entype; it stays 0 until the device reply or a choice sets it.
     */
    private int securityValue;
    /**
     * Index into picCount, sent as count. For picCount the index equals the label, so index 2 is
     * "2".
     */
    private int picValue;
    /** True while the device's reply is awaited; leaving then would save the still empty fields. */
    private boolean waiting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_email);
        MyApplication.getInstance().addActivity(this);

        // Views are bound before the request is sent, since getData writes to them.
        initView();
        devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
        ons = OnlineService.getInstance();
        ons.setCallBackData(this);
        // The reply arrives asynchronously in OnCallbackFunForComData (type 120) or
        // OnCallbackFunForLanDate (devid "305"); none comes when the request fails (-1).
        waiting = ons.getLanAlarmEmail(devInfo.getHkid()) != -1;
    }

    private void initView(){
        receiverEdit = (EditText)findViewById(R.id.setting_email_receiver_edit);
        sendEdit = (EditText)findViewById(R.id.setting_email_send_edit);
        serverEdit = (EditText)findViewById(R.id.setting_email_server_edit);
        portEdit = (EditText)findViewById(R.id.setting_email_port_edit);
        userEdit = (EditText)findViewById(R.id.setting_email_user_edit);
        passwrodEdit = (EditText)findViewById(R.id.setting_email_password_edit);
        securityText = (TextView)findViewById(R.id.setting_email_security_edit);
        picText = (TextView)findViewById(R.id.setting_email_pic_text);
        testBtn = (Button)findViewById(R.id.setting_email_test_btn);
    }

    private void getData(String emailInfo){
        // Any reply, even an empty one, ends the waiting state, so the save in onDestroy goes
        // ahead afterwards.
        waiting = false;
        // Entries without "=" (an empty reply is one such entry) are skipped. entype and count must
        // be valid indexes into the security and picCount arrays.
        String[] data = emailInfo.split(";");
        if(data.length>0){
            for(int i=0;i<data.length;i++){
                if(data[i].indexOf("=") < 0)
                    continue;
                String key = data[i].substring(0, data[i].indexOf("="));
                String value = data[i].substring(data[i].indexOf("=") + 1, data[i].length());
                // "sedemail" is the sender and "reemail" the receiver, as processData writes them.
                if(key.equals("reemail"))
                    receiverEdit.setText(value);
                if(key.equals("sedemail"))
                    sendEdit.setText(value);
                if(key.equals("smtpser"))
                    serverEdit.setText(value);
                if(key.equals("port"))
                    portEdit.setText(value);
                if(key.equals("user"))
                    userEdit.setText(value);
                if(key.equals("pwd"))
                    passwrodEdit.setText(value);
                if(key.equals("entype"))
                    securityText.setText(security[securityValue = Integer.parseInt(value)]);
                if(key.equals("count"))
                    picText.setText(picCount[picValue = Integer.parseInt(value)]);
            }

        }
    }

    public void sendTestMail(View view){
        // flag=1 asks for a test mail. Only the return value of the send call decides which
        // message appears, and the success message names the receiver address.
        if(this.saveData(1)!=-1)
            Toast.makeText(ViewOfSettingEmail.this, this.getResources().getString(R.string.EmailConfig_checkEmailSuccess)+" "+receiverEdit.getText().toString(),Toast.LENGTH_LONG).show();
        else
            Toast.makeText(ViewOfSettingEmail.this, this.getResources().getString(R.string.EmailConfig_checkEmailFailed),Toast.LENGTH_LONG).show();
    }

    private int saveData(int isTestFlag){
        int value = -1;
        // Net type 1 sends over LAN, addressed by hkid; any other value goes over WAN, addressed
        // by device id. sendTestMail treats -1 from either call as failure.
        if(devInfo.getNetType()==1){
            value = ons.setLanAlarmEmail(devInfo.getHkid(), processData(isTestFlag));
        }
        else
            value = ons.setWanAlarmEmail(devInfo.getDevId(), processData(isTestFlag));
        return value;
    }

    private String processData(int isTestFlag){
        // Example output:
        // "sedemail=s;reemail=r;smtpser=h;port=25;user=u;pwd=p;count=2;flag=0;entype=1". The last
        // entry has no trailing ";". The key order differs from the reply's order, which getData
        // tolerates because it matches by key.
        return "sedemail=" + sendEdit.getText().toString() +";"+
                "reemail=" + receiverEdit.getText().toString() + ";" +
                "smtpser=" + serverEdit.getText().toString() +";"+
                "port=" + portEdit.getText().toString() +";"+
                "user=" + userEdit.getText().toString()+";"+
                "pwd=" + passwrodEdit.getText().toString()+";"+
                "count=" + picValue+";"+
                "flag=" + isTestFlag+";"+
                "entype=" + securityValue;
    }

    public void goSecurity(View view) {
        Intent it = new Intent();
        it.setClass(this, ViewOfSettingSelect.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("function", "security");
        mBundle.putStringArray("info", security);
        mBundle.putString("name", securityText.getText().toString());
        it.putExtras(mBundle);
        this.startActivityForResult(it, security_CODE);
    }

    public void goPic(View view) {
        Intent it = new Intent();
        it.setClass(this, ViewOfSettingSelect.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("function", "pic");
        mBundle.putStringArray("info", picCount);
        mBundle.putString("name", picText.getText().toString());
        it.putExtras(mBundle);
        this.startActivityForResult(it, pic_CODE);
    }

    public void goBack(View view) {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int result = data.getExtras().getInt("result");
        // Security is accepted only for its own request code and result code, while the picture
        // branch checks only the result code. The returned index is used directly, with no offset.
        if(requestCode == security_CODE && resultCode ==ViewOfSettingSelect.security_CODE ){
            securityText.setText(security[result]);
            securityValue = result;
        }
        if(resultCode ==ViewOfSettingSelect.pic_CODE ){
            System.out.println(":"+result);
            picText.setText(picCount[result]);
            picValue = result;
        }
    }

    @Override
    public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf,int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {
    }
    @Override
    public void OnCallbackFunForUnDecodeDataServer(String CallId,byte[] Buf, int mFrameWidth, int mFrameHeight, int mEncode, int mTime,int mFream){ }
    @Override
    public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, final String AttachValueBuf) {
        // Type 120 carries the e-mail settings. getData writes to views, so it is posted to the UI
        // thread.
        if(Type ==120){
            runOnUiThread(new Runnable() {
                public void run() {
                    getData(AttachValueBuf);
                }
            });
        }
    }
    @Override
    public void OnCallbackFunForLanDate(String devid, String devType, int hkid, int channal, int stats, final String audioType) {
        // On this path the same settings text arrives in the audioType argument when devid is
        // "305".
        if(devid.equals("305")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getData(audioType);
                }
            });
        }
    }

    @Override
    public void OnCallbackFunForRegionMonServer(int iFlag) {
    }

    @Override
    public void OnCallbackFunForGetItem(byte[] byteArray, int result) {
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen saves, with the test flag set to 0, unless the device's reply is
        // still awaited.
        if(!waiting)
            saveData(0);
        super.onDestroy();
    }
}
