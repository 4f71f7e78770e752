/*
 * Provides shared behaviour for map-based activities. On creation it records the installed version
 * code in a global constant and sets up the error logger with the stored email. A single static
 * progress dialog is shared by every instance, so showDialog and closeDialog act on whichever
 * dialog was opened last, from any activity. checkActiveCity rewrites the static no-cab message
 * asynchronously. Subclasses must supply the Google API connection callbacks.
 */
package com.veldavel.ozonerider;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.City;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.utils.Constants;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base activity for the maps.
 */
public abstract class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static, so the last text chosen by checkActiveCity is shared across activities; that method
     * replaces it with a server message or one of two fixed texts.
     */
    public static String noCabsMsg="Please Book a Ride in Advance \n For us to serve you better";
    /**
     * Set true once the user answers the upgrade dialog with either button; showUpgradeAlert
     * itself never reads it.
     */
    static boolean upgradeAlertShown;
    public static boolean cityAlertShown;
    public static ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the lookup fails, the constant keeps whatever value it had before.
            Constants.CURRENT_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("VersionUpdate", " " + e.getLocalizedMessage());
        }
        try {
            SharedPrefs prefs = SharedPrefs.getInstance(getApplicationContext());
            // Called only for its effect on the logger, and the returned object is dropped. A
            // failure is logged and does not stop the activity from starting.
            ErrorLog.getInstance(prefs.getEmail(), FirebaseAnalytics.getInstance(getApplicationContext()));
        } catch (Exception e) {
            Log.e("init_error_log", " " + e.getLocalizedMessage());
        }
    }

    @Override
    public abstract void onConnected(Bundle bundle);

    @Override
    public abstract void onConnectionSuspended(int i);

    @Override
    public abstract void onConnectionFailed(ConnectionResult connectionResult);


    public void checkActiveCity(City city, Context context) {
        // Queries only when the city has a zip code and the city alert flag is false; otherwise it
        // just logs the city as JSON. The result lands in noCabsMsg later, so a caller reading it
        // right after this call still sees the earlier text.
        if (city.getZipCode() != null && !cityAlertShown) {
            Call<List<City>> call = RestClient.getRestService(context).getActiveCityList();
            call.enqueue(new Callback<List<City>>() {
                @Override
                public void onResponse(Call<List<City>> call, Response<List<City>> response) {
                    if (response.isSuccessful()) {
                        List<City> cities = response.body();
                        // A failed reply or an empty list leaves noCabsMsg untouched.
                        if (!cities.isEmpty()) {
                            boolean flag = false;
                            for (City c : cities) {
                                noCabsMsg = null;
                                try {
                                    // An entry matches when its zip starts with the first three
                                    // characters of the given zip; for 600042, any entry starting
                                    // with 600 matches. The first match decides the active flag
                                    // and message. A zip shorter than three characters throws, is
                                    // logged, and the loop moves on.
                                    if (c.getZipCode().startsWith(city.getZipCode().substring(0, 3))) {
                                        flag = c.isActive();
                                        if (c.getMessage() != null)
                                            noCabsMsg = c.getMessage();
                                        break;
                                    }
                                } catch (Exception e) {
                                    Log.e("citycheck", " " + e.getLocalizedMessage());
                                }
                            }
                            // With no match, or an inactive match without a message, the
                            // coming-soon text is used. An active match without a message gives
                            // the busy text, and a server message is kept as is.
                            if (!flag && noCabsMsg == null) { // City not in current active list, no message
                                noCabsMsg = "TNTaxi is coming to your city soon!\nPlease visit again later";
                                return;
                            } else if (noCabsMsg == null) { // City active, no message
                                noCabsMsg = "We are sorry.\nAll the cabs are busy right now.\nPlease try after sometime or use Ride Later";
                                return;
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<List<City>> call, Throwable t) {
                    Log.e("citycheckerror", " " + t.getLocalizedMessage());
                }
            });
        } else {
            Log.e("Zip", " "+new Gson().toJson(city));
        }
    }

    public void showDialog(String msg, Context context) {
        try {
            // Dismissing any open dialog first keeps at most one dialog in this shared field on
            // screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } catch (Exception e) {
            Log.e("showdialog", " " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * With canCancel true, the dialog can be dismissed and CANCEL leaves the activity open. With
     * canCancel false, either button finishes this activity.
     */
    public void showUpgradeAlert(final boolean canCancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App Update");
        builder.setMessage( (canCancel) ? "A new version of OzoneTaxi Application is available!" :
                                                "OzoneTaxi just got better! Please update to continue")
                .setCancelable(canCancel)
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (!canCancel) {
                            BaseActivity.this.finish();
                        }

                        upgradeAlertShown = true;
                    }
                })
                .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        final String packageName = getPackageName();
                        try {
                            // Tries the market scheme first and falls back to the https listing
                            // page when no app handles that scheme.
                            BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            BaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }

                        if (!canCancel) {
                            BaseActivity.this.finish();
                        }

                        upgradeAlertShown = true;
                    }
                });
        builder.show();
    }


    /**
     * Dismisses the dialog and drops the reference, so it does not keep its activity.
     */
    public void closeDialog() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("ProgressDialog", " " + e.getLocalizedMessage());
        }
        progressDialog = null;

    }

    public void outStation() {
        Toast.makeText(this,"OutStation feature coming soon",Toast.LENGTH_LONG).show();
    }

    public boolean isMapScrollAllowed(){
        return true;
    }

    /**
     * By default there is no map and null is returned, so callers must handle null unless a
     * subclass overrides this.
     */
    public GoogleMap getMap(){
        return null;
    }
}
