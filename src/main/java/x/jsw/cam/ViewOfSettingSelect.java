/*
 * Shows the labels passed in "info", marks the current one ("name") and returns the chosen
 * position to the caller. A tap only records the position and moves the mark. The choice is
 * returned when the screen is left through goBack or the Back key, under a result code picked from
 * the "function" extra, with the index in the "result" extra.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

import x.jsw.cam.UI.xSelectListAdapter;

public class ViewOfSettingSelect extends Activity {
    /**
     * Result codes, one per caller function; callers compare them with resultCode to tell which
     * list answered.
     */
    public static final int sex_CODE = 1;
    public static final int age_CODE = 2;
    public static final int area_CODE = 3;
    public static final int sens_CODE = 4;
    public static final int alarm_CODE = 5;
    public static final int security_CODE = 6;
    public static final int pic_CODE = 7;
    public static final int wifi_CODE = 8;
    public static final int vocie_CODE = 10;

    private String[] items;
    private String function;
    private ListView selectList;
    private xSelectListAdapter listAdapter;
    private String name;

    /**
     * Starts at the current entry ("name"), so returning without a choice keeps it.
     */
    private int result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_select);
        MyApplication.getInstance().addActivity(this);

        items = this.getIntent().getStringArrayExtra("info");
        function = this.getIntent().getStringExtra("function");
        name = this.getIntent().getStringExtra("name");
        // Example: name "" (a switched-off alarm) is not in the list, so indexOf gives -1 and
        // result becomes 0, the first entry.
        result = Math.max(0, Arrays.asList(items).indexOf(name));
        listAdapter = new xSelectListAdapter(this, items, name);
        selectList = (ListView) findViewById(R.id.setting_select_list);
        selectList.setAdapter(listAdapter);
        selectList.setOnItemClickListener(new ListViewItemClickListener());
    }

    public void goBack(View view) {
        // Each function string maps to one code. An unknown function leads to no setResult call.
        Intent it = new Intent();
        if (function.equals("sex"))
            this.setResult(sex_CODE, it);
        if (function.equals("age"))
            this.setResult(age_CODE, it);
        if (function.equals("area"))
            this.setResult(area_CODE, it);
        if (function.equals("ssid"))
            this.setResult(wifi_CODE, it);
        if (function.equals("pic"))
            this.setResult(pic_CODE, it);
        if (function.equals("sens"))
            this.setResult(sens_CODE, it);
        if (function.equals("security"))
            this.setResult(security_CODE, it);
        if(function.equals("voice"))
            this.setResult(vocie_CODE, it);
        it.putExtra("result", result);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // Back always returns a result and consumes the event.
            case KeyEvent.KEYCODE_BACK:
                this.goBack(null);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
            // Only records the choice and redraws the list with the new mark; the screen stays
            // open until it is left.
            result = postion;
            listAdapter.name = items[postion];
            listAdapter.notifyDataSetChanged();
        }
    }
}
