/*
 * Stores login accounts in a SQLite table named UserInfo and turns its rows into Account objects.
 * The Context constructor creates the table if it is missing. Each of the other database methods
 * opens a fresh DatabaseHelper and writable database, runs one statement or query, and closes both
 * in finally, so no connection outlives a call. Lookups return a new Account built from the
 * matching row, or an empty one that holds only the context. Methods that take a Context store it
 * on this object first, and the database work then uses that stored context.
 */
package x.jsw.cam.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class Account {

    static final String TableName = "UserInfo";
    /**
     * The column order matters: GetDefault reads positions 0, 1, 2 and 5 as Uid, UserName,
     * PassWord and Flag, and Get reads positions 1 and 2.
     */
    static final String[] TableColumn = new String[] { "Uid", "UserName", "PassWord", "NickName", "Logo", "Flag" };

    public String UserId="";
    private String UserName="";
    public boolean IsOriginalPassWord=false;

    private String PassWord="";
    private String Flag="";

    private Context context = null;

    /**
     * With a null context nothing is opened and the object keeps its defaults. Otherwise it runs
     * CREATE TABLE IF NOT EXISTS, ignores an SQLException, and closes the database and helper
     * either way. Get and GetDefault build their results with this constructor, so each lookup
     * runs this statement first.
     */
    public Account(Context context){
        this.context = context;
        if (this.context == null)
        {
            return;
        }

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {

            dbHelper = new DatabaseHelper(this.context,null);
            db = dbHelper.getWritableDatabase();
            String sql= "CREATE TABLE IF NOT EXISTS " + TableName + " (Uid VARCHAR,UserName VARCHAR,PassWord VARCHAR,NickName VARCHAR,Logo BLOB,Flag VARCHAR);";

            db.execSQL(sql);
        }
        catch (SQLException e) {
        }
        finally {
            if (db!=null) {
                db.close();
            }

            if (dbHelper!=null) {
                dbHelper.close();
            }
        }
    }

    public Account() {
    }

    /**
     * The constructors trim the name, password and flag and turn null into "", so "  bob " becomes
     * "bob". The Uid is stored unchanged, and the setters store their values without trimming.
     */
    public Account(String Uid,String UserName,String PassWord) {
        this.UserId = Uid;
        this.UserName = UserName==null ? "" : UserName.trim();
        this.PassWord = PassWord==null ? "" : PassWord.trim();
    }

    public Account(String Uid,String UserName,String PassWord,String Flag) {
        this.UserId = Uid;
        this.UserName = UserName==null ? "" : UserName.trim();
        this.PassWord = PassWord==null ? "" : PassWord.trim();
        this.Flag = Flag==null ? "" : Flag.trim();
    }

    public Account(Context context,String Uid,String UserName,String PassWord,String Flag) {
        this.context = context;

        this.UserId = Uid;
        this.UserName = UserName==null ? "" : UserName.trim();
        this.PassWord = PassWord==null ? "" : PassWord.trim();
        this.Flag = Flag==null ? "" : Flag.trim();
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        this.UserId = userId;
    }

    public Account(String UserName,String PassWord) {
        this.UserName = UserName==null ? "" : UserName.trim();
        this.PassWord = PassWord==null ? "" : PassWord.trim();
    }
    public Account(Context context,String UserName,String PassWord) {
        this.context = context;
        this.UserName = UserName==null ? "" : UserName.trim();
        this.PassWord = PassWord==null ? "" : PassWord.trim();
    }

    public String getFlag()
    {
        return Flag;
    }
    public void setFlag(String Flag) {
        this.Flag = Flag;
    }
    public String getUserName()
    {
        return UserName;
    }
    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getPassWord()
    {
        return PassWord;
    }
    public void setPassWord(String passWord) {
        this.PassWord = passWord;
    }

    /**
     * Sets the PassWord column to this object's PassWord field on each row whose UserName matches.
     * The transaction is marked successful only when at least one row changed, so endTransaction
     * commits a match and rolls back otherwise. An exception is printed rather than thrown.
     */
    public void update(String UserName,String PassWord) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try
        {
            dbHelper = new DatabaseHelper(context,null);
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("PassWord", PassWord);
            // String.valueOf turns a null name into the text "null", so the update then matches
            // only a row with that literal name.
            int RowCount = db.update(TableName,values,"UserName=?",new String[] { String.valueOf(UserName) });
            if (RowCount > 0) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        catch (Exception e){//捕获所有的异常
            e.printStackTrace();//打印出异常产生的原因
        }
        finally {
            if (db!=null) {
                db.close();
            }

            if (dbHelper!=null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Adds one row with the values exactly as given, without trimming. NickName and Logo stay
     * unset, and the CREATE statement in this class declares no unique key, so a second row with
     * the same Uid is accepted.
     */
    public void insert(String Uid,String UserName,String PassWord,String Flag) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try
        {
            ContentValues values = new ContentValues();
            values.put("Uid", Uid);
            values.put("UserName", UserName);
            values.put("PassWord", PassWord);
            values.put("Flag", Flag);

            dbHelper = new DatabaseHelper(context, null);
            db = dbHelper.getWritableDatabase();
            db.insert(TableName, null, values);
        }
        catch (Exception e){//捕获所有的异常
            e.printStackTrace();//打印出异常产生的原因
        }
        finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    public Account GetDefault(Context context) {
        this.context = context;
        return GetDefault();
    }
    // 获得默认的登录用户的数据库信息
    public Account GetDefault() {
        Account account = new Account(this.context);
        if (this.context==null)
            return account;

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try
        {

            dbHelper = new DatabaseHelper(this.context, null);
            db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query(TableName, TableColumn,null, null, null, null, null);
            Integer RowCount = cursor.getCount();

            if (RowCount == 1)
            {
                cursor.moveToFirst();
                account = new Account(context, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(5));
            }
            cursor.close();
        }
        catch (SQLException e) {
            account = new Account(this.context);
        }
        finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return account;
    }

    public Account Get(Context context,String Name) {
        this.context = context;
        return Get(Name);
    }

    // 获得用户的数据库信息
    public Account Get(String Name) {
        Account account = new Account(this.context);
        if (this.context==null)
            return account;
        if (Name==null)
            return account;

        Name = Name.trim();
        if (Name.length() == 0)
        {
            return account;
        }

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try
        {
            dbHelper = new DatabaseHelper(this.context, null);
            db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query(TableName, TableColumn, "UserName=?", new String[] { Name }, null, null, null);
            Integer RowCount = cursor.getCount();

            if (RowCount == 1)
            {
                cursor.moveToFirst();

                account = new Account(context, cursor.getString(1), cursor.getString(2));
            }
            cursor.close();
        }
        catch (SQLException e) {
            account = new Account(this.context);
        }
        finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return account;
    }

    public boolean Del(Context context, String UserId) {
        this.context = context;
        return Del(UserId);
    }

    // 删除用户的数据库信息
    public boolean Del(String UserId) {
        boolean Ret=false;

        if (this.context==null)
            return Ret;
        if (UserId==null)
            return Ret;

        UserId = UserId.trim();
        if (UserId.length() == 0)
        {
            return Ret;
        }

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try
        {
            dbHelper = new DatabaseHelper(this.context, null);
            db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query(TableName, TableColumn, "Uid=?", new String[] { UserId }, null, null, null);
            Integer RowCount = cursor.getCount();

            if (RowCount == 1)
            {
                cursor.moveToFirst();

                String Id = cursor.getString(0);
                int RetRowCount = db.delete(TableName, "Uid=?", new String[] { Id });

                if (RetRowCount>0)
                    Ret = true;
            }
            cursor.close();
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            if (db != null) {
                db.close();
            }

            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        return Ret;
    }

    /**
     * Drops the whole UserInfo table instead of a single row. Get and GetDefault recreate it,
     * because both construct an Account(Context) first.
     */
    public boolean Del(Context context) {
        this.context = context;
        return DelTable(TableName);
    }

    /**
     * Returns false when SQLite raises an SQLException, for instance when no table has that name.
     * With a null context it returns true without opening the database, because Ret starts as
     * true.
     */
    public boolean DelTable(String TableName) {
        boolean Ret=true;

        if (this.context==null)
            return Ret;

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try
        {
            dbHelper = new DatabaseHelper(this.context,null);
            db = dbHelper.getWritableDatabase();

            String sql= "drop table " + TableName;

            db.execSQL(sql);
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            if (db!=null) {
                db.close();
            }

            if (dbHelper!=null) {
                dbHelper.close();
            }
        }

        return Ret;
    }
}
