/*
 * Opens the local SQLite database through one lazily created shared helper. When the database file
 * is first created, it builds the vendor list table from SqlSchema.
 */
package com.veldavel.ozonerider.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CommonDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "TW_COMMON";
    private static final int DB_VERSION = 2;
    static CommonDatabaseHelper instance;

    public CommonDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Opening the database here makes onCreate run during construction, so the table exists
        // before getInstance returns.
        getWritableDatabase();
    }

    /**
     * Later calls reuse the first instance and ignore their context argument.
     */
    public static CommonDatabaseHelper getInstance(Context context){
        if(instance == null) {
            instance = new CommonDatabaseHelper(context,DB_NAME,null,DB_VERSION);
            Log.d(DB_NAME,"Path:"+instance.getWritableDatabase().getPath());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = SqlSchema.createTableVendorListSQL();
        Log.d(DB_NAME,"OnCreate:"+sql);
        db.execSQL(sql);

    }

    /**
     * Logs each statement under the database name before running it.
     */
    private void write(String sql){
        Log.d(DB_NAME+" WRITE:",sql);
        getWritableDatabase().execSQL(sql);
    }

    private void read(String sql){
        Log.d(DB_NAME+" READ:",sql);
        getReadableDatabase().execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
