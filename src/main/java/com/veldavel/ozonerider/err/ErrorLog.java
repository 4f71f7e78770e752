/*
 * Builds timestamped log records and writes them to Android's Log only when RestClient.currentUrl
 * equals one hard-coded base URL; for any other value every call is silent. The static add methods
 * create a fresh record, stamp it with Date.toString() and pass it to print, which picks Log.e,
 * Log.d or Log.w from the level. Gson @Expose and @SerializedName annotations let the tag, level,
 * message, class name and time be serialized under short keys. The phone number and
 * FirebaseAnalytics handle live in static fields, so every record shares them.
 */
package com.veldavel.ozonerider.err;

import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veldavel.ozonerider.network.RestClient;

import java.util.Date;

@SuppressWarnings("unused")
public class ErrorLog {
    static FirebaseAnalytics firebaseAnalytics;
    @Expose
    @SerializedName("tag")
    String tag;
    @Expose
    @SerializedName("l")
    int level;
    @Expose
    @SerializedName("msg")
    String message;
    @Expose
    @SerializedName("class")
    String className;
    @Expose
    @SerializedName("time")
    String time;
    static String phone;

    /**
     * Both arguments go into static fields, so building an instance this way replaces the phone
     * and analytics handle seen by all records.
     */
    public ErrorLog(String phone, FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
        this.phone = phone;
    }

    public ErrorLog() {

    }

    /**
     * Level codes: print maps 0 to Log.e, 1 to Log.d and 2 to Log.w.
     */
    public static final int SEVERE = 0;
    public static final int DEBUG = 1;
    public static final int WARNING = 2;

    public static void add(int level, String tag, String message) {
        ErrorLog errorLog = new ErrorLog();
        Date date = new Date();
        errorLog.time = date.toString();
        errorLog.tag = tag;
        errorLog.level = level;
        errorLog.message = message;
        print(errorLog);
    }

    public static void add(int level, String tag, Exception e) {
        ErrorLog errorLog = new ErrorLog();
        Date date = new Date();
        errorLog.time = date.toString();
        errorLog.tag = tag;
        errorLog.level = level;
        // Only the exception's message is kept; an exception without one leaves a null message,
        // which prints as " null".
        errorLog.message = e.getMessage();
        print(errorLog, e);
    }

    static void print(ErrorLog errorLog, Exception e) {
        // The stack trace prints only for the matching base URL; the record always goes on to
        // print, which applies the same URL check again.
        switch (RestClient.currentUrl) {
            case "https://testapi.rides.example/":
                e.printStackTrace();
        }
        print(errorLog);
    }

    public static void print(ErrorLog errorLog) {
        switch (RestClient.currentUrl) {
            case "https://testapi.rides.example/":
                // Any other level falls through every case and logs nothing.
                switch (errorLog.level) {
                    case SEVERE:
                        Log.e(errorLog.tag, " " + errorLog.message);
                        break;
                    case DEBUG:
                        Log.d(errorLog.tag, " " + errorLog.message);
                        break;
                    case WARNING:
                        Log.w(errorLog.tag, " " + errorLog.message);
                        break;
                }
        }
    }

    static ErrorLog instance;

    public static ErrorLog getInstance(String phone, FirebaseAnalytics firebaseAnalytics) {
        // The first call creates the shared instance and sets both statics; later calls ignore the
        // analytics argument and only fill in the phone while it is still null.
        if (instance == null) {
            instance = new ErrorLog(phone, firebaseAnalytics);
        } else if (ErrorLog.phone == null) {
            ErrorLog.phone = phone;
        }
        return instance;
    }


    /**
     * Marked transient, so Gson leaves it out of the serialized record.
     */
    transient int retryCounter = 3;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public static String getPhone() {
        return phone;
    }

    public static void setPhone(String phone) {
        ErrorLog.phone = phone;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

}
