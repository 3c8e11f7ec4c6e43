/*
 * SQLite helper for the RechargeDB database, holding three tables that are each keyed by an
 * autoincrement ID. The insert, delete, query and update helpers take a table name, so callers
 * pass one of the sqtable_ constants. The query helpers return open Cursors that the caller must
 * close. Each helper opens the database through getWritableDatabase or getReadableDatabase, which
 * SQLiteOpenHelper caches after the first open.
 */
package com.norvalia.HelperLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local tables: the operator and service list, the state list and the old chat messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "RechargeDB";
    /**
     * Raising this value makes onUpgrade run on existing installs, which drops and recreates all
     * three tables.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String sqtable_OperatorList = "OperatorList";
    public static final String sqtable_StateList = "StateList";
    public static final String sqtable_OldChat = "OldChat";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + sqtable_OperatorList + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ServiceID TEXT, ServiceName TEXT, SMSCode TEXT, ServiceType TEXT, ServiceMode TEXT, "
                + "OperatorID TEXT, UBServices INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + sqtable_StateList + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "StateID TEXT, StateName TEXT)");
        db.execSQL("CREATE TABLE " + sqtable_OldChat + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "MobileNo TEXT, Message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All local rows are lost on upgrade, so the operator list has to be fetched and stored
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + sqtable_OperatorList);
        db.execSQL("DROP TABLE IF EXISTS " + sqtable_StateList);
        db.execSQL("DROP TABLE IF EXISTS " + sqtable_OldChat);
        onCreate(db);
    }

    public void insertData(String table, ContentValues values) {
        getWritableDatabase().insert(table, null, values);
    }

    public void deleteData(String table) {
        // A null where clause deletes every row of the table.
        getWritableDatabase().delete(table, null, null);
    }

    public Cursor getRecordList(String table) {
        return getReadableDatabase().query(table, null, null, null, null, null, null);
    }

    public Cursor getParticularRecord(String table, String column, String value) {
        // The value is bound as an argument, but the column name is joined into the SQL text, so
        // it must be a real column name such as ServiceID.
        return getReadableDatabase().query(table, null, column + " = ?", new String[]{value}, null, null, null);
    }

    /** Moves the rows of the old mobile number to the new one. */
    public void updateMobno(String table, String newMob, String oldMob) {
        ContentValues values = new ContentValues();
        values.put("MobileNo", newMob);
        // Every row whose MobileNo equals oldMob exactly gets newMob; if no row matches, nothing
        // changes.
        getWritableDatabase().update(table, values, "MobileNo = ?", new String[]{oldMob});
    }
}
