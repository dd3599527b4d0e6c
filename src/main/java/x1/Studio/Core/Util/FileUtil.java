/*
 * Static file helpers centred on the JSW folder under external storage. GetThumbnailFilePath finds
 * the most recently modified entry there. GetCaptureThumbnaiBitmap and GetThumbnailFile both build
 * on that path. The other methods create, list, rename and delete files.
 */
package x1.Studio.Core.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
	public final static String recordThumbnailFileName = "temp.png";
	public final static String root = Environment.getExternalStorageDirectory() + "/JSW/";
	
	//检测存储路径
	public static void CheckFilePath(String path){
		// Nothing is created when storage isn't mounted. mkdir also creates only the last folder
		// level, not missing parents.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File f = new File(path);
			if(!f.exists()){
				f.mkdir();
			}
		}
	}
	
	//获取录像缩略图文件
	public static File GetRecordThumbnailFile(){
		// A missing file is created empty. If creation fails, the stack trace is printed and the
		// File is still returned.
		File f = new File(root + recordThumbnailFileName);
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f;
	}
	
	//获取最新缩略图文件的路径
	public static String GetThumbnailFilePath(){
		File file = new File(root);
		File[] files = file.listFiles();
		// Sorted by modification time, so the last entry is the newest.
		if(files != null)
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
			});
		if(files != null && files.length > 0)
			return files[files.length - 1].getAbsolutePath();
		else
			return null;
	}
	
	public static List<File> GetThumbnailFileList(String path){
		System.out.println(path);
		List<File> thumbnailFileList = new ArrayList<File>();
		File file = new File(path);
		File[] files = file.listFiles();
		// A missing or unreadable folder yields an empty list rather than null.
		if(files == null)
			return thumbnailFileList;
		
		for(int i = 0; i < files.length; i++){
			thumbnailFileList.add(files[i]);
		}
		return thumbnailFileList;
	}
	
	//从最新文件生成缩略图
	public static Bitmap GetCaptureThumbnaiBitmap(){
		String path = GetThumbnailFilePath();
		System.out.println("path = " + path);
		
		if(path != null){
			// The choice rests only on the name ending. If the folder holds a.png (older) and
			// b.mp4 (newer), b.mp4 is newest and gets a video frame thumbnail. A newest a.png
			// would be decoded directly.
			if(path.endsWith("png"))
				return BitmapFactory.decodeFile(path);
			else
				return ThumbnailUtils.createVideoThumbnail(path, 0);
		}
		return null;
	}
	
	//文件存储路径
	public static File GetThumbnailFile(){
		// null when the folder is empty or missing.
		String path = GetThumbnailFilePath();
		return path == null ? null : new File(path);
	}
	
	
	//修改文件名称
	public static void UpdateFileName(String oldName, String newName){
		// Both names are relative to root.
		File oldFile = new File(root + oldName);
		File newFile = new File(root + newName);
		oldFile.getParent();
		oldFile.renameTo(newFile);
	}
	
	//删除文件
	public static boolean DeleteFile(String path){
		try{
			File file = new File(path);
			// A file that doesn't exist counts as deleted and returns true. false comes from a
			// failed delete or an exception.
			if(file.exists()){
				return file.delete();
			}
			return true;
		}catch(Exception e){
			return false;
		}
		
	}
}
