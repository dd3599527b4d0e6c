/*
 * Turns alarm broadcasts into stored events and system notifications. onReceive acts only when the
 * "push" preference is on (it defaults to on) and the action is "alarm.action.broadcast". It drops
 * alarms that arrive within two seconds of the last one shown, using the shared Global.pushTime.
 * Otherwise it timestamps the alarm, takes a title from the message, saves it through Event and
 * hands it to showNotification.
 */
package x1.Studio.Core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import x.jsw.cam.DataBase.Event;
import x.jsw.cam.R;
import x.jsw.cam.StartupActivity;
import x.jsw.cam.UI.Global;

public class MyReceiver extends BroadcastReceiver{
	
	private final static String TAG = "MyReceiver";
	private String message;
	private String title;
	private String time;
	private SharedPreferences pushSwichFlag = null;
	private SharedPreferences codeFlag = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		pushSwichFlag = context.getSharedPreferences("pushFlag", Context.MODE_PRIVATE);
		codeFlag = context.getSharedPreferences("code", Context.MODE_PRIVATE);
			if(pushSwichFlag.getBoolean("push", true))
				if ("alarm.action.broadcast".equals(intent.getAction())) {
					long curPushTime = System.currentTimeMillis();
					// Only alarms shown so far advance the window. With pushTime at 10000 ms, an
					// alarm at 11500 gives 1500 < 2000 and is dropped. A later one at 12100 gives
					// 2100 and is shown.
					if(curPushTime - Global.pushTime >= 2*1000){
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date curDate = new Date(System.currentTimeMillis());
					      
						time = formatter.format(curDate);
						message = bundle.getString("message");
						String[] fields = message.split(";");
						
						Log.e(TAG, message);
						// The title is the first ';' field, the whole message when it has no ';'.
						if(fields.length > 0){
							title = fields[0];
						}
					
							// The stored and displayed text is always "Alarm"; the received text
							// only reaches the log and the title.
							message = "Alarm";
					
					
							new Event(context).insert(title, message, time);
							showNotification(context, title,message);
							// Updated only after a notification is shown, so dropped alarms don't
							// push the quiet window further out.
							Global.pushTime = curPushTime;
					}	
				}
			
	}
	/**
	 * Builds a notification that launches StartupActivity when tapped, removes itself once tapped,
	 * and plays the default sound.
	 */
	private void showNotification(Context context, String title, String message) {
		/* 取得系统通知单例 */
		String tickerText = title;
		String contentTitle = title;
		String contentText = message;
		long when = System.currentTimeMillis();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher, tickerText, when);

		Intent notificationIntent = new Intent();
		Bundle mBundle = new Bundle();
		     
		notificationIntent.setClass(context, StartupActivity.class);
		        
		notificationIntent.putExtras(mBundle);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Using the current time as the id gives each alarm its own entry instead of replacing the
		// previous notification.
		mNotificationManager.notify((int) when, notification);
    }
}
