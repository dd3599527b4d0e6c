/*
 * Keeps the ad date, user name and login password, each as a single key in its own private
 * preference file. Every setter clears its file first, so each file holds at most its one key. The
 * getters treat an empty file as unset. The clear methods wipe the file outright.
 */
package x1.Studio.Core.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesMaganger {
	private static final String show_ad = "ad";
	private static final String user_info = "user";
	private static final String login_pwd = "loginpwd";

	public static String getAdDate(Context ct ){
		SharedPreferences settings = ct.getSharedPreferences(show_ad, Context.MODE_PRIVATE);
		// An empty file returns null without reading the key.
		if(settings.getAll().isEmpty())
			return null;
		return settings.getString("addate", null);
	}
	
	public static void setAdDate(Context ct,String date){
		SharedPreferences settings = ct.getSharedPreferences(show_ad, Context.MODE_PRIVATE);
		// The clear is committed separately before the put, so any older keys are gone before the
		// new value is written.
		if(!settings.getAll().isEmpty())
			settings.edit().clear().commit();
		settings.edit().putString("addate", date).commit();
	}
	
	public static String getUser(Context ct ){
		SharedPreferences settings = ct.getSharedPreferences(user_info, Context.MODE_PRIVATE);
		if(settings.getAll().isEmpty())
			return null;
		return settings.getString("username", null);
	}
	
	public static void setUser(Context ct,String userName){
		SharedPreferences settings = ct.getSharedPreferences(user_info, Context.MODE_PRIVATE);
		if(!settings.getAll().isEmpty())
			settings.edit().clear().commit();
		settings.edit().putString("username", userName).commit();
	}
	
	/**
	 * Removes everything in the user file, so getUser returns null afterwards.
	 */
	public static void clearUser(Context ct){
		SharedPreferences settings = ct.getSharedPreferences(user_info, Context.MODE_PRIVATE);
		settings.edit().clear().commit();
	}
	
	/**
	 * 获取用户密码
	 * @param ct
	 * @return 默认返回空字符串
	 */
	public static String getLoginPwd(Context ct ){
		SharedPreferences settings = ct.getSharedPreferences(login_pwd, Context.MODE_PRIVATE);
		// Unlike getUser and getAdDate, an empty file gives "" rather than null.
		if(settings.getAll().isEmpty())
			return "";
		return settings.getString("pwd", null);
	}
	
	public static void setLoginPwd(Context ct,String pwd){
		SharedPreferences settings = ct.getSharedPreferences(login_pwd, Context.MODE_PRIVATE);
		if(!settings.getAll().isEmpty())
			settings.edit().clear().commit();
		settings.edit().putString("pwd", pwd).commit();
	}
	
	/**
	 * After this, getLoginPwd returns "".
	 */
	public static void clearLoginPwd(Context ct){
		SharedPreferences settings = ct.getSharedPreferences(login_pwd, Context.MODE_PRIVATE);
		settings.edit().clear().commit();
	}
}
