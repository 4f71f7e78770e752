/*
 * Routes navigation drawer taps to HomeScreen actions by a String tag. My Rides, Home, SOS, Logout
 * and My Profile each call one activity method, and any other tag does nothing. Both entry points
 * use the same switch: onItemClick reads the tag from the first child of the row at that position,
 * and onClick reads it from the clicked view itself.
 */
package com.veldavel.ozonerider.listeners;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.veldavel.ozonerider.HomeScreen;

public class DrawerListener implements View.OnClickListener {
    private final HomeScreen activity;

    public DrawerListener(HomeScreen activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RelativeLayout listItem = (RelativeLayout) parent.getChildAt(position);
        View layout = listItem.getChildAt(0);
        // The tag must be a String; a null tag throws a NullPointerException at the switch.
        String tag = (String) layout.getTag();
        Log.d("DrawerClick", tag);
        switch (tag) {
            case "My Rides":
                activity.showRideHistory();
                break;
            case "Home":
                // Home is opened with an empty trip id.
                activity.gotoHome("");
                break;
            case "SOS":
                activity.showSosPage();
                break;
            case "Logout":
                activity.onLogout();
                break;
            case "My Profile":
                activity.gotoProfile();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        Log.d("DrawerClick", tag);
        switch (tag) {
            case "My Rides":
                activity.showRideHistory();
                break;
            case "Home":
                activity.gotoHome("");
                break;
            case "SOS":
                activity.showSosPage();
                break;
            case "Logout":
                activity.onLogout();
                break;
            case "My Profile":
                activity.gotoProfile();
                break;
        }
    }
}
