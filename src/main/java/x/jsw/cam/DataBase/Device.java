/*
 * Stores which devices each user has bound in one SQLite table. Each row holds a device id, a
 * remark, a user name and two password columns. Every method opens its own DatabaseHelper and
 * writable database and closes both in finally, so no connection stays open between calls. The
 * Context constructor creates the table when it is absent, and the data methods rely on a Context
 * being set first. Reads return DevInfo lists, one password string, or a new Device built from one
 * user's row; writes insert rows, delete them, or set a password column for a device id.
 */
package x.jsw.cam.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.DevInfo;

//操作DeviceNew表
public class Device {
	static final String TableName = "DeviceNew"; 
    /**
     * Queries and code read these columns by position: 0 is Devid, 1 is Remark and 2 is UserName.
     * The two password columns are not listed here, so GetPassword passes its own projection.
     */
    static final String[] TableColumn = new String[]{
        /*  0 */"Devid" ,
	    /*  1 */"Remark" , 
    	/*  2 */"UserName" ,
	    };
	private Context context;//应用程序上下文对象
	private String Did;
	private String UserName;
	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	/**
	 * With a null context it returns before touching the database, and the table may then not
	 * exist. A SQLException while creating the table is swallowed.
	 */
	public Device(Context context)
	{
		this.context = context;
		if(this.context==null)
			return ;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try
		{
			dbHelper = new DatabaseHelper(this.context, null);
			db = dbHelper.getWritableDatabase();
			// IF NOT EXISTS lets every construction run this again without error. The table has no
			// key or unique constraint, so the same Devid and UserName pair can appear in more
			// than one row.
			String sql = "CREATE TABLE IF NOT EXISTS "+ TableName+ " ("
					+ "Devid VARCHAR," 
					+ "Remark VARCHAR," 
					+ "UserName VARCHAR,"
					+ "Password VARCHAR,"
					+ "WanPassword VARCHAR"
					+ ");";
			db.execSQL(sql);	
		}catch (SQLException e) {
			// 建表失败时忽略
		}finally
		{
			if(db!=null)
				db.close();
			if(dbHelper!=null)
				dbHelper.close();
		}		
	}
	public Device(){
	
	}
	/**
	 * Null arguments become "" and the others are trimmed, so the fields are never null here.
	 */
	public Device(Context context, String UserName,String Did)
	{
		this.context = context;
		this.UserName = UserName==null?"":UserName.trim();
		this.Did = Did==null?"":Did.trim();		
	}
	/**
	 * 将设备记录插入到DeviceNew表中.
	 */
	public void insert(String bindDevice,String remark,String UserName)
	{
		System.out.println("insert:----"+UserName+"______"+bindDevice);
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			ContentValues values = new ContentValues();
			values.put("UserName", UserName); 
			values.put("Remark", remark); 
			values.put("Devid", bindDevice); 
			// No check for an existing row is made, so each call adds a row. Password and
			// WanPassword stay NULL until updatePwd or updateWanpwd sets them. Errors are printed
			// and not reported to the caller.
			dbHelper = new DatabaseHelper(context, null);
			db = dbHelper.getWritableDatabase();
			db.insert(TableName, null, values);	            			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}
	public boolean delAllDevice(String userName)
	{
		// Returns false for a missing context or a null or blank user name before opening the
		// database.
		if(context==null||userName==null )
			return false;
		userName = userName.trim();
		if(userName.length()<=0)
			return false;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {            
        	 dbHelper = new DatabaseHelper(context, null);
             db = dbHelper.getWritableDatabase();
             String whereClause  = "UserName=?";
             String[] whereArgs = new String[]{userName};
         	 Cursor cursor = db.query(TableName, TableColumn, whereClause, whereArgs, null, null, null);
			   Integer RowCount = cursor.getCount(); 
			   System.out.println("delete All RowCount="+RowCount);
			   boolean ret=false;
			   // The count only decides whether to delete. A user with three rows gets a delete
			   // result of 3, so the method returns true.
			   if(RowCount!=0)
			   {
				   cursor.moveToFirst();
				   ret = db.delete(TableName, whereClause, whereArgs)>0;
			   }
			   cursor.close();
			   
			   return ret;
        } catch (SQLException e) {
        	e.printStackTrace();        	        
        	return false;
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}
	/**
	 * 从DeviceNew表中删除该用户绑定的设备记录.
	 */
	public boolean del(String user,String DevId)
	{
		if(context==null||DevId==null )
			return false;
		DevId = DevId.trim();
		if(DevId.length()<=0)
			return false;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {            
        	 dbHelper = new DatabaseHelper(context, null);
             db = dbHelper.getWritableDatabase();
         	 // String.valueOf turns a null user into the text "null", which is then matched as a
         	 // user name.
         	 Cursor cursor = db.query(TableName, TableColumn, "Devid=? and UserName=?", new String[]{DevId, String.valueOf(user)}, null, null, null);
			   Integer RowCount = cursor.getCount(); 
			   System.out.println("delete RowCount="+RowCount);
			   boolean ret = false;
			   // Deletion needs exactly one matching row. If insert ran twice for the same pair,
			   // the count is 2, nothing is deleted and the method returns false.
			   if(RowCount==1)
			   {
				   cursor.moveToFirst();
				   // Only this user's row goes; other users' rows for the same Devid stay.
				   ret = db.delete(TableName, "Devid=? and UserName=?", new String[]{DevId, String.valueOf(user)})>0;
			   }
			   cursor.close();
			   return ret;
        } catch (SQLException e) {
        	e.printStackTrace();        	        
        	return false;
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}	
	public void updatePwd(String Did,String pwd)
	{
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new DatabaseHelper(context, null);
			db = dbHelper.getWritableDatabase();
			// The transaction is marked successful only if the update touched a row. It matches on
			// Devid alone, so every user's row for that device gets the new password.
			db.beginTransaction();
            
			ContentValues values = new ContentValues();
			values.put("Password", pwd);
			if(db.update(TableName, values, "Devid=?", new String[]{String.valueOf(Did)})>0)
			   db.setTransactionSuccessful();
			db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}
	/**
	 * Works like updatePwd but writes the WanPassword column.
	 */
	public void updateWanpwd(String Did,String pwd)
	{
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			dbHelper = new DatabaseHelper(context, null);
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
            
			ContentValues values = new ContentValues();
			values.put("WanPassword", pwd);
			if(db.update(TableName, values, "Devid=?", new String[]{String.valueOf(Did)})>0)
			   db.setTransactionSuccessful();
			db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}
	public List<DevInfo> GetDevList(String UserName )
	{
		List<DevInfo> deviceList = new ArrayList<DevInfo>();
		// Returns an empty list when the context is null or no rows match, and null after a
		// SQLException. Only Devid and Remark are copied into each DevInfo.
		if(context!=null)
		{
			DatabaseHelper dbHelper = null;
			SQLiteDatabase db = null;
			try
			{
				dbHelper = new DatabaseHelper(context, null);
				db = dbHelper.getWritableDatabase();                		
				 Cursor cursor = db.query(TableName, TableColumn, "UserName=?", new String[]{String.valueOf(UserName)}, null, null, null);
				 int RowCount = cursor.getCount(); 
				 System.out.println("RowCount="+RowCount+"...."+UserName);
				 if(RowCount>0)
				 {
					 while (cursor.moveToNext()) {
						 DevInfo devInfo = new DevInfo();
						 devInfo.setDevId(cursor.getString(0));
						 devInfo.setRemark(cursor.getString(1));
						 deviceList.add(devInfo);
					 }        		
					 cursor.close();
				 }
		    } catch (SQLException e) {
		    	deviceList = null;        	        
		    } finally {
		        if (db != null)
		            db.close();
		        if (dbHelper != null)
		            dbHelper.close();
		    }
		}
		return deviceList;
	}
	
	/**
	 * Replaces the stored context before looking up the user, so later calls on this object use
	 * the new one.
	 */
	public Device Get(Context context, String Name)
	{
		this.context = context;
		return this.Get(Name);
	}
	
	public String GetPassword(String devid)
	{
		String pass = "";
		if(context==null||devid==null )
			return pass;
		devid = devid.trim();
		if(devid.length()<=0)
			return pass;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			
        	dbHelper = new DatabaseHelper(context, null);
            db = dbHelper.getWritableDatabase();
         	Cursor cursor = db.query(TableName, new String[]{"Password"}, "Devid=?", new String[]{devid}, null, null, null);
			   Integer RowCount = cursor.getCount(); 
			   // Gives a value only when exactly one row has this Devid. If two users bound the
			   // same device, the count is 2 and "" is returned. A password never set comes back
			   // as null.
			   if(RowCount == 1)
			   {
				   cursor.moveToFirst();
				   pass  = cursor.getString(0);
				   cursor.close();
			   }
        } catch (SQLException e) {
        	pass = "";
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
		return pass;
	}
	public Device Get(String Name)
	{
		// This constructor also reruns the CREATE TABLE statement. Its UserName stays null, so a
		// failed lookup returns a Device with no user name.
		Device result = new Device(this.context);
		if(this.context==null||Name==null )
			return result;
		Name = Name.trim();
		if(Name.length()<=0)
			return result;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try {
			
        	dbHelper = new DatabaseHelper(context, null);
            db = dbHelper.getWritableDatabase();
            
         	Cursor cursor = db.query(TableName, TableColumn, "UserName=?", new String[]{Name}, null, null, null);
			   Integer RowCount = cursor.getCount(); 
			   // Only a user with exactly one bound device yields a filled Device. Its UserName
			   // comes from column 2 and its Did from column 0, both trimmed by the three-argument
			   // constructor.
			   if(RowCount == 1)
			   {
				   cursor.moveToFirst();				   
				   result = new Device(this.context, cursor.getString(2), cursor.getString(0));
				   cursor.close();
			   }
        } catch (SQLException e) {
        	result = new Device(this.context);
		} finally {
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}		
		return result;
	}

}
