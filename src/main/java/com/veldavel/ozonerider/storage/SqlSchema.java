/*
 * Holds the SQL text for the local tables (vendor list, booking requests, notifications, cab
 * blacklist and SOS list) and hands it out through static getters. Value placeholders are filled
 * with String.format after single quotes are escaped. Callers such as
 * CommonDatabaseHelper.onCreate run the returned strings; this class only builds text.
 */
package com.veldavel.ozonerider.storage;

import com.veldavel.ozonerider.utils.Constants;

public class SqlSchema {

    private static final String TBL_VENDORLIST = "VENDOR_LIST";
    /**
     * VENDOR_NAME is the primary key with no conflict clause, so inserting a name that is already
     * present fails instead of replacing the row.
     */
    private static final String CREATE_VENDORLIST = "CREATE TABLE IF NOT EXISTS "+TBL_VENDORLIST+" (" +
    "VENDOR_NAME"+" text primary key);";
    public static final String COL_VENDOR_NAME = "VENDOR_NAME";

    private static final String TBL_BOOKING_REQUESTS = "BOOKING_REQUESTS";
    private static final String CREATE_BOOKING_REQUESTS = "CREATE TABLE IF NOT EXISTS "+TBL_BOOKING_REQUESTS+" (" +
            "ID"+" text primary key,"+
            "RESPONSE_JSON"+" text);";
    public static final String COL_ID = "ID";
    public static final String COL_RESPONSE_JSON = "RESPONSE_JSON";

    private static final String TBL_NOTIFICATIONS = "NOTIFICATIONS";
    public static final String COL_TYPE = "COL_TYPE";
    public static final String COL_NOTIFICATION_DATA = "COL_NOTIF_DATA";
    public static final String COL_DATE = "COL_DATE";

    /**
     * ON CONFLICT REPLACE makes a repeated ID overwrite the old row, and because
     * INSERT_NOTIFICATION omits COL_DATE, the replacement gets a fresh timestamp.
     */
    private static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS "+TBL_NOTIFICATIONS+" (" +
            COL_ID+" text PRIMARY KEY ON CONFLICT REPLACE, "+
            COL_TYPE+" text, "+COL_NOTIFICATION_DATA+" text, "+COL_DATE+" DATETIME DEFAULT CURRENT_TIMESTAMP);";

    /**
     * Every placeholder sits inside single quotes, which is why the builder passes each value
     * through escapeSql first.
     */
    private static final String INSERT_NOTIFICATION = "INSERT INTO "+TBL_NOTIFICATIONS+"("+COL_ID+","+COL_TYPE+","+COL_NOTIFICATION_DATA+")"
            +" values('%s','%s','%s')";

    /**
     * Returns only rows of type 'O', newest first by COL_DATE.
     */
    private static final String GET_NOTIFICATIONS = "SELECT * FROM "+TBL_NOTIFICATIONS +" WHERE "
            +COL_TYPE+"='O' ORDER BY "+COL_DATE+" DESC";

    private static final String TBL_BLACKLIST= "CAB_BLACKLIST";
    public static final String COL_CAB_ID = "CAB_ID";
    /**
     * Re-inserting a cab id replaces its row and resets COL_DATE to the current time.
     */
    private static final String CREATE_BLACKLIST = "CREATE TABLE IF NOT EXISTS "+ TBL_BLACKLIST +" (" +
            COL_CAB_ID+ " text primary key "+"ON CONFLICT REPLACE,"+ COL_DATE +" DATETIME DEFAULT CURRENT_TIMESTAMP);";

    private static final String INSERT_BLACKLIST = "INSERT INTO "+TBL_BLACKLIST+"("+COL_CAB_ID+") values('%s')";

    private static final String GET_BLACKLIST = "SELECT * FROM "+TBL_BLACKLIST;

    private static final String GET_EXPIRED_BLACKLIST = "SELECT "+COL_CAB_ID+" FROM "+TBL_BLACKLIST+" WHERE "
            + COL_DATE + " <= NOW() - INTERVAL "+ Constants.BLACKLIST_EXPIRY+" MINUTE";

    private static final String DELETE_EXPIRED_BLACKLIST = "DELETE FROM "+TBL_BLACKLIST+" WHERE "+COL_CAB_ID
            +" IN ("+GET_EXPIRED_BLACKLIST+")";

    private static final String TBL_SOS = "SOS_LIST";
    public static final String COL_SOS_ID = "SOS_ID";
    /**
     * An integer primary key with replace keeps one row per SOS_ID.
     */
    private static final String CREATE_SOS_LIST = "CREATE TABLE IF NOT EXISTS "+ TBL_SOS+" (" +
            COL_SOS_ID+" integer primary key ON CONFLICT REPLACE, "+
            COL_RESPONSE_JSON+" text," + COL_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP);";

    /**
     * Same column name as COL_RESPONSE_JSON, so both constants refer to the one RESPONSE_JSON
     * column.
     */
    public static final String COL_CONTACT_JSON = "RESPONSE_JSON";
    private static final String INSERT_SOS_CONTACT = "INSERT INTO "+TBL_SOS+"("+COL_SOS_ID+","+COL_CONTACT_JSON+")"
            +" values(%d,'%s')";

    private static final String GET_SOS_LIST ="SELECT * FROM "+TBL_SOS;

    private static final String DELETE_BLACKLIST ="DELETE FROM "+TBL_BLACKLIST;

    private static final String DELETE_BLACKLIST_WHERE ="DELETE FROM "+TBL_BLACKLIST+" WHERE "
            +COL_CAB_ID +"='%s'";


    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value){
        // Example: O'Brien becomes O''Brien; null stays null, and String.format then writes the
        // text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    public static String createTableVendorListSQL(){
        return CREATE_VENDORLIST;
    }

    public static String createTableBookingRequestSQL(){
        return CREATE_BOOKING_REQUESTS;
    }

    public static String createBlacklist(){
        return CREATE_BLACKLIST;
    }

    public static String createNotificationTable(){
        return CREATE_NOTIFICATION_TABLE;
    }

    public static String getInsertSosSQL(String json){
        // The id is always 1, so each insert replaces the single SOS row with the new JSON.
        return String.format(INSERT_SOS_CONTACT,1,escapeSql(json));
    }

    public static String getInsertToBlacklistSQL(String cabId){
        return String.format(INSERT_BLACKLIST,escapeSql(cabId));
    }

    public static String getInsertNotificationSQL(String id, String type, String data){
        return String.format(INSERT_NOTIFICATION,escapeSql(id),escapeSql(type),escapeSql(data));
    }

    public static String getSelectNotificationSQL(){
        // The pattern holds no format specifiers, so this returns the constant unchanged.
        return String.format(GET_NOTIFICATIONS);
    }

    /**
     * Removes one cab by id, with the id quote-escaped like the inserts.
     */
    public static String getDeleteBlacklistSQL(String cabId){
        return String.format(DELETE_BLACKLIST_WHERE,escapeSql(cabId));
    }

    public static String createSosListSQL(){
        return CREATE_SOS_LIST;
    }

    public static String getBlacklist(){
        return GET_BLACKLIST;
    }

    public static String getSosList(){
        return GET_SOS_LIST;
    }

    /**
     * Deletes every blacklist row; the table itself stays.
     */
    public static String truncateBlacklist(){
        return DELETE_BLACKLIST;
    }
}
