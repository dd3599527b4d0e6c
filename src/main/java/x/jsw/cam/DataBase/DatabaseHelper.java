package x.jsw.cam.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database file. Account, Device and Event create their own tables
 * (CREATE TABLE IF NOT EXISTS in their constructors), so nothing is made here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	static final String DBName = "jsw.db";
	static final int DBVersion = 1;

	public DatabaseHelper(Context context, CursorFactory factory) {
		super(context, DBName, factory, DBVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
