package com.veldavel.ozonerider.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.veldavel.ozonerider.models.ContactDetails;
import com.veldavel.ozonerider.models.NotificationData;
import com.veldavel.ozonerider.models.SosData;

/**
 * The signed-in user's own database, named after the email, holding the SOS contacts, the saved
 * notifications, the cab blacklist and booking requests. Another email opens another database.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_PREFIX = "TW_";
    private static final int DB_VERSION = 1;
    static UserDatabaseHelper instance;
    private final Gson gson = new Gson();

    public UserDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Keeps one helper, for the last email asked for; a different email closes it and opens that
     * user's database. A null email (nobody signed in) gets a database of its own, "TW_null".
     */
    public static synchronized UserDatabaseHelper getInstance(Context context, String email){
        String name = DB_PREFIX + email;
        if(instance == null || !name.equals(instance.getDatabaseName())) {
            if(instance != null)
                instance.close();
            instance = new UserDatabaseHelper(context.getApplicationContext(),name,null,DB_VERSION);
            Log.d(name,"Path:"+instance.getWritableDatabase().getPath());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SqlSchema.createSosListSQL());
        db.execSQL(SqlSchema.createNotificationTable());
        db.execSQL(SqlSchema.createBlacklist());
        db.execSQL(SqlSchema.createTableBookingRequestSQL());
    }

    /**
     * The whole SOS list is one JSON row; with no row yet the list is empty. The list field is
     * never null, since callers read it directly.
     */
    public SosData getSosList(){
        SosData sosData = null;
        Cursor cursor = getReadableDatabase().rawQuery(SqlSchema.getSosList(), null);
        try {
            if (cursor.moveToFirst())
                sosData = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(SqlSchema.COL_CONTACT_JSON)), SosData.class);
        } catch (Exception e) {
            Log.e(getDatabaseName(),"SOS list: "+e.getLocalizedMessage());
        } finally {
            cursor.close();
        }
        if(sosData == null)
            sosData = new SosData();
        sosData.getSosList();
        return sosData;
    }

    /**
     * A contact already in the list (same number) is not added twice; the list is saved either
     * way.
     */
    public boolean addSosContact(ContactDetails contact){
        SosData sosData = getSosList();
        if(!sosData.sosList.contains(contact))
            sosData.sosList.add(contact);
        return write(SqlSchema.getInsertSosSQL(gson.toJson(sosData)));
    }

    /**
     * False when the contact is not in the list.
     */
    public boolean removeSosContact(ContactDetails contact){
        SosData sosData = getSosList();
        return sosData.sosList.remove(contact) && write(SqlSchema.getInsertSosSQL(gson.toJson(sosData)));
    }

    /**
     * Saved under its request id, so a later notification with the same id replaces it.
     */
    public boolean saveNotification(NotificationData data, Context context){
        return write(SqlSchema.getInsertNotificationSQL(data.getRequestId(), data.getType(), gson.toJson(data)));
    }

    public boolean addCabToBlacklist(String cabId){
        return write(SqlSchema.getInsertToBlacklistSQL(cabId));
    }

    private boolean write(String sql){
        Log.d(getDatabaseName()+" WRITE:",sql);
        try {
            getWritableDatabase().execSQL(sql);
            return true;
        } catch (Exception e) {
            Log.e(getDatabaseName(),"WRITE failed: "+e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
