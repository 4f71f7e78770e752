/*
 * Shows an animated logo, then asks the server for the latest app version before routing the user.
 * When the animation ends, checkVersion compares the server's version with
 * Constants.CURRENT_VERSION, which onCreate sets from the package version code, and either shows
 * an update dialog or calls launch. launch sends a user with a stored email and token to
 * HomeScreen or OtpActivity, depending on the stored OTP flag, and sends anyone else to
 * LoginActivity after clearing prefs. Notification extras are forwarded to HomeScreen. The static
 * isUpgradeAlertShown flag, reset at every animation end, records that the user has acted on the
 * update dialog.
 */
package com.veldavel.ozonerider;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.veldavel.ozonerider.models.AppVersion;
import com.veldavel.ozonerider.models.NotificationData;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.storage.UserDatabaseHelper;
import com.veldavel.ozonerider.utils.Constants;

import io.fabric.sdk.android.Fabric;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Splash extends AppCompatActivity implements Animation.AnimationListener {
    private Bundle extras;
    /**
     * Static, so it is shared across Splash instances; while it is true, checkVersion polls every
     * second instead of calling the server.
     */
    static boolean isUpgradeAlertShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        try {
            // If this lookup fails, CURRENT_VERSION keeps whatever value it already had, and that
            // value drives the version comparison.
            Constants.CURRENT_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("VersionUpdate", " " + e.getLocalizedMessage());
        }
        setContentView(R.layout.activity_main);
        ImageView logoView = (ImageView) findViewById(R.id.homeImage);
        Animation loader = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loader);
        loader.setAnimationListener(this);
        // Routing waits for the animation to finish and starts from onAnimationEnd.
        logoView.startAnimation(loader);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // BaseActivity's cityAlertShown flag and this class's upgrade flag are both static, and
        // both are reset here so a new splash run starts with neither marked as shown.
        BaseActivity.cityAlertShown =false;
        isUpgradeAlertShown =false;
        extras = getIntent().getExtras();
        checkVersion(extras);
    }

    /**
     * An error response and a network failure both lead to launch, so a failed version check does
     * not hold the user on the splash.
     */
    protected void checkVersion(final Bundle extras) {
        if (!isUpgradeAlertShown)
            RestClient.getRestService(getApplicationContext()).getLatestVersionCode(HomeScreen.currentServicedProvideId).enqueue(new Callback<AppVersion>() {
                @Override
                public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                    if (response.isSuccessful()) {
                        final AppVersion latestVersion = response.body();
                        // Example: a server version of 42 against an installed 41 shows the
                        // dialog; 41 or lower launches straight away.
                        if (latestVersion.getVersion() > Constants.CURRENT_VERSION && !isUpgradeAlertShown) {
                            Splash.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // true => user can cancel update alert dialog
                                    showUpgradeAlert(!latestVersion.isMandatoryUpdate());
                                }
                            });
                        } else {
                            launch(extras);
                        }
                    } else {
                        launch(extras);
                    }

                }

                @Override
                public void onFailure(Call<AppVersion> call, Throwable t) {
                    Log.e("VersionCheck", " " + t.getLocalizedMessage());
                    launch(extras);
                }
            });
        else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVersion(extras);
                }
            }, 1000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * When allowCancel is true the update is optional, and back or an outside tap dismisses the
     * dialog; when it is false, neither can dismiss it.
     */
    public void showUpgradeAlert(final boolean allowCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // dialog title
        builder.setTitle("App Update");
        String message;
        if (allowCancel) {
            message = "A new version of OzoneTaxis Application is available!";
        } else {
            message = "OzoneTaxis just got better! Please update to continue";
        }
        // dialog message
        builder.setMessage(message);
        // CANCEL button creation
        builder.setCancelable(allowCancel);
        // Fires only when allowCancel made the dialog cancelable; cancelling carries on as if no
        // update were needed.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                launch(extras);
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For a mandatory update both buttons close the app; an optional one goes on.
                if (!allowCancel) finish(); else launch(extras);
                // Marking the alert as handled makes any later checkVersion call poll instead of
                // querying the server, until the next onAnimationEnd resets the flag.
                isUpgradeAlertShown = true;
            }
        });
        // Update button creation
        builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = getPackageName();
                try {
                    // The market: scheme opens a store app; if no app handles it, the https store
                    // page opens in a browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                // For an optional update the splash stays open behind the store page, and launch
                // is not called from here.
                if (!allowCancel) finish();
                isUpgradeAlertShown = true;
            }
        });
        // Create and show dialog
        builder.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        extras = intent.getExtras();
        // A new intent delivered to a running splash skips the version check and routes straight
        // away with its own extras.
        launch(extras);
    }

    private void launch(Bundle extras) {
        // INTERNET is granted at install time as a normal permission; if the check fails, a
        // request with code 9 is made and this call ends without routing.
        if (ensurePermission(Manifest.permission.INTERNET, 9)) {
            // Both email and token must be stored, as SignInActivity does on success; otherwise
            // prefs are cleared and the login screen opens.
            if (SharedPrefs.getInstance(getApplicationContext()).getEmail() != null && SharedPrefs.getInstance(getApplicationContext()).getAuthToken() != null) {
                if (SharedPrefs.getInstance(getApplicationContext()).isOtpVerified()) {
                    Intent intent = new Intent(Splash.this, HomeScreen.class);
                    // Extras are forwarded only when they carry a notification "type" or an
                    // explicit LAUNCH_MODE.
                    if (extras != null && (extras.getString("type") != null || extras.getString("LAUNCH_MODE") != null)) {
                        if (extras.getString("LAUNCH_MODE")==null) {
                            // A notification's type becomes its LAUNCH_MODE, so a bundle that
                            // already has LAUNCH_MODE skips the saving step and is forwarded as it
                            // is.
                            extras.putString("LAUNCH_MODE", extras.getString("type"));
                            // Notification extras are saved only when their "env" matches the
                            // current environment.
                            if(RestClient.getCurrentEnvironment().equals(extras.getString("env"))) {
                                NotificationData data = new NotificationData();
                                // The "desc" extra fills both the body and the desc of the saved
                                // notification.
                                data.setBody(extras.getString("desc"));
                                data.setTitle(extras.getString("title"));
                                data.setDesc(extras.getString("desc"));
                                data.setImg(extras.getString("img"));
                                data.setType(extras.getString("type"));
                                UserDatabaseHelper.getInstance(getApplicationContext(), SharedPrefs.getInstance(getApplicationContext()).getEmail()).saveNotification(data, getApplicationContext());
                            }
                        }
                        intent.putExtras(extras);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // SINGLE_TOP and CLEAR_TOP hand the extras to an open HomeScreen's onNewIntent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(new Intent(Splash.this, OtpActivity.class));
                    finish();
                }
            } else {
                SharedPrefs.getInstance(getApplicationContext()).clearAll(false);
                startActivity(new Intent(Splash.this, LoginActivity.class));
                finish();
            }
        }
    }

    /**
     * Returns true only if the permission is already granted; otherwise it requests it and returns
     * false at once, without waiting for the user's answer.
     */
    public boolean ensurePermission(String permission, int requestCode) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        boolean hasPermission = true;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        return hasPermission;

    }
}
