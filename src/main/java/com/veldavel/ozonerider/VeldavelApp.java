package com.veldavel.ozonerider;

import android.app.Application;

import com.google.gson.JsonObject;

/**
 * The application class (manifest android:name). It holds state shared by the whole app.
 */
public class VeldavelApp extends Application {

    /**
     * Passive booking details of the current trip, the same data CabRequest sends under
     * "passive". HomeScreen and BillFragment clear it; nothing reads it yet.
     */
    public static JsonObject passiveBookingDetails;
}
