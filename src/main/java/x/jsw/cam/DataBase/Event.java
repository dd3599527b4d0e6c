/*
 * Keeps event records in one SQLite table reached through DatabaseHelper, opening a fresh helper
 * and database for each call and closing both in finally. The constructor that takes a Context
 * stores it and creates the table if it is missing. insert adds rows with Flag 0,
 * GetisReadEventCount counts the Flag 0 rows, update sets every Flag 0 row to 1, and GetEventList
 * reads all rows newest first. Del removes one row by its Time value, and Del(Context) drops the
 * whole table. The stored context is the only shared state, and the no-argument constructor leaves
 * it null.
 */
package x.jsw.cam.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.EventInfo;

public class Event {
	private Context context;
	/**
	 * The constructor's CREATE TABLE, every query and Del(Context) use this name; DelTable drops
	 * whatever name it is passed.
	 */
	static final String TableName = "EventInfo2";
	/**
	 * The order matters: GetEventList reads cursor indices 0 to 2 as title, message and time, and
	 * index 3 is the Flag column that is written and filtered on.
	 */
	static final String[] TableColumn = new String[] {
		"Title"			// 0 
		, "Content"		// 1
		, "Time"		// 2
		, "Flag"		// 3
		};

	private String TAG=getClass().getName();
	private String message;
	private String time;
	private String title;
	
	public Event(){
		
	}
	
	/**
	 * A null context returns before any database work. The table gets an autoincrement Id that the
	 * "id desc" orderings sort on. An SQLException during creation is swallowed, so the object is
	 * still built.
	 */
	public Event(Context context){
		this.context=context;
		if(this.context==null){return;}
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try {
	        DBHelper = new DatabaseHelper(this.context,null);
	        db = DBHelper.getWritableDatabase();
	        String sql = "CREATE TABLE IF NOT EXISTS " + TableName + " ("
	        		+ "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "Title VARCHAR,"
					+ "Content VARCHAR,"
					+ "Time VARCHAR,"
					+ "Flag INTEGER)";
	        db.execSQL(sql);
		}
	    catch (SQLException ex) {
	    	return;
		}
	    finally {
			// The database is closed before its helper.
			if (db != null) {db.close();}
			if (DBHelper != null) {DBHelper.close();}
		}
	}

	/**
	 * Each new row starts with Flag 0, so GetisReadEventCount counts it until update runs. Any
	 * exception is printed, and the method returns normally with no row added.
	 */
	public void insert(String title,String message,String time) {
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(TableColumn[0], title);
			initialValues.put(TableColumn[1], message);
			initialValues.put(TableColumn[2], time);
			initialValues.put(TableColumn[3], 0);
	        DBHelper = new DatabaseHelper(context, null);
	        db = DBHelper.getWritableDatabase();
			db.insert(TableName, null, initialValues);
		} catch (Exception ex) { ex.printStackTrace();} 
		finally {
			if (db != null) { db.close(); }
			if (DBHelper != null) { DBHelper.close(); }
		}
	}

	/**
	 * Sets Flag to 1 on every row that has 0, inside a transaction. The transaction is marked
	 * successful only when at least one row changed. When no row had Flag 0, endTransaction rolls
	 * back an empty change.
	 */
	public void update() {
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try {
	        DBHelper = new DatabaseHelper(context, null);
	        db = DBHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(TableColumn[3], 1);
			if (db.update(TableName, cv, TableColumn[3] + "=0", null) > 0) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		} catch (Exception ex) { ex.printStackTrace();} 
		finally {
			if (db != null) { db.close(); }
			if (DBHelper != null) { DBHelper.close(); }
		}
	}
	
	/**
	 * Returns null for a null context and an empty list when the query throws SQLException.
	 * Otherwise rows come back in descending Id order, newest insert first. Flag is read by the
	 * query but not copied into EventInfo.
	 */
	private List<EventInfo> GetEventList(Context context){
		if(context==null){return null;}
		List<EventInfo> list = new ArrayList<EventInfo>();
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try {
	        DBHelper = new DatabaseHelper(context, null);
	        db = DBHelper.getWritableDatabase();
			// SQLite matches column names without regard to case, so "id" sorts on the Id column.
			Cursor mCur = db.query(TableName, TableColumn, null, null, null, null, "id desc");
			int RowCount = mCur.getCount();
			if (RowCount > 0) {
				while (mCur.moveToNext()) {
					EventInfo eventinfo=new EventInfo();
					eventinfo.setTitle(mCur.getString(0));
					eventinfo.setMessage(mCur.getString(1));
					eventinfo.setTime(mCur.getString(2));
					list.add(eventinfo);
				}
				mCur.close();
			}
		} catch (SQLException ex) {
			list.clear();
		} 
		finally {
			if (db != null) {db.close();}
			if (DBHelper != null) {DBHelper.close();}
		}
		return list;
	}
	
	/**
	 * Returns the number of rows whose Flag is still 0, or 0 when the context is null. Only the
	 * cursor's count is used, and no row data is read.
	 */
	public int GetisReadEventCount(Context context){
		if(context==null){return 0;}
		List<EventInfo> list = new ArrayList<EventInfo>();
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		int RowCount=0;
		try {
	        DBHelper = new DatabaseHelper(context, null);
	        db = DBHelper.getWritableDatabase();
			Cursor mCur = db.query(TableName, TableColumn, TableColumn[3]+"=0", null, null, null, "id desc");
			RowCount = mCur.getCount();
			if (RowCount > 0) {mCur.close();}
		} catch (SQLException ex) {
			list.clear();
		} 
		finally {
			if (db != null) {db.close();}
			if (DBHelper != null) {DBHelper.close();}
		}
		return RowCount;
	}
	
	/**
	 * Uses the context stored by the constructor, so an instance built with the no-argument
	 * constructor gets null.
	 */
	public List<EventInfo> GetEventList(){
		return GetEventList(this.context);
	}
	
	/**
	 * Deletes only when exactly one row has this Time. If two events were stored with the same
	 * time string, the count is 2, nothing is deleted and false is returned. Null or empty Time
	 * and a null context also return false.
	 */
	public boolean Del(String Time) {
		if (context == null) { return false; }
		if(Time==null|| Time.length()<=0){return false;}
		boolean flag = false;
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try {
	        DBHelper = new DatabaseHelper(context, null);
	        db = DBHelper.getWritableDatabase();
			// Time is passed as a selection argument rather than joined into the SQL text.
			Cursor mCur = db.query(TableName, TableColumn, TableColumn[2] + "=?", new String[] { Time }, null, null,null);
			Integer RowCount = mCur.getCount();
			Log.v(TAG, "RowCount=" + RowCount);
			if (RowCount == 1) {
				mCur.moveToFirst();
				Log.v(TAG, "Del=" + Time);
				String whereClause = TableColumn[2] + "=?";
				if (db.delete(TableName, whereClause, new String[] { Time }) > 0) { flag = true; }
			}
			mCur.close();
		} catch (SQLException ex) {return false;}
		finally {
			if (db != null) {db.close();}
			if (DBHelper != null) {DBHelper.close();}
		}
		return flag;
	}
	
	/**
	 * Replaces the stored context and then drops the event table. Inserts fail until a constructor
	 * call runs CREATE TABLE IF NOT EXISTS again.
	 */
	public boolean Del(Context context) {
		this.context = context;
		return this.DelTable(TableName);
	}
	
	/**
	 * The name is joined into the DROP statement as given. Dropping a table that does not exist
	 * throws SQLException, which returns false.
	 */
	public boolean DelTable(String TableName) {
		if (this.context == null) {
			return false;
		}
		boolean flag = false;
		DatabaseHelper DBHelper = null;
		SQLiteDatabase db = null;
		try {
	        DBHelper = new DatabaseHelper(this.context, null);
	        db = DBHelper.getWritableDatabase();
			String sql = "drop table " + TableName;
			db.execSQL(sql);
			flag = true;
		} catch (SQLException ex) {
			return false;
		} 
		finally {
			if (db != null) { db.close(); }
			if (DBHelper != null) { DBHelper.close(); }
		}
		return flag;
	}
}
