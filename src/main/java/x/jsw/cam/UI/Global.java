/*
 * Holds static values shared across the app: storage paths under external storage, app ID strings
 * for QQ and WX, login and push state, and two helpers.
 */
package x.jsw.cam.UI;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Global {
	/**
	 * Ends with a slash, so callers such as xFileListAdapter append a folder name directly.
	 */
	public static final String root = Environment.getExternalStorageDirectory()+"/JSW/";
/*******************QQ相关接口*******************/
	public static String QQ_APPID = "YOUR_QQ_APP_ID";
	public static String WX_APPID = "YOUR_WX_APP_ID";
	public static String WX_AppSecret = "YOUR_WX_APP_SECRET";
	public static long pushTime=0;
	public static long loginTime = 0;
	public static boolean isLogin = false;
	public static final String AD_PATH = Environment.getExternalStorageDirectory()+"/JSW/AD/";
	/**
	 * Reverses the array in place and returns the same array. For [a,b,c] it swaps index 0 with 2,
	 * giving [c,b,a], and the middle stays put. Null or empty input comes back unchanged.
	 */
	public static File[] sortFileList(File[] files)
	{
		if(files!=null&&files.length>0)
        {
        	for(int i=0;i<files.length/2;i++)
			{
				File file1 = files[i];
				files[i] = files[files.length-1-i];
				files[files.length-1-i] = file1;
			}
        	
        	return files;
        }
        else
        {
        	return files;
        }
	}
	/**
	 * Today's yyyyMMdd digits compare in calendar order as an integer because each field is
	 * zero-padded. The method returns false on or before the fixed cutoff day and true after it.
	 */
	public static boolean getTime(){
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		String sysDate=sdf.format(new Date());
		int time_int=Integer.parseInt(sysDate);
		if(time_int<=20150315){
			return false;
		}
        return true;
	}
}
