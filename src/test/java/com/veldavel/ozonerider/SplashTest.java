/*
 * Launches Splash through the package's launch intent under Robolectric and checks where it leads.
 * The app_version seeded on the shared test server decides whether an update alert shows and
 * whether it can be skipped. The auth token and OTP flag in SharedPrefs decide between login, OTP
 * and home. Each test seeds first, launches, then polls with startedBy or updateAlert, since the
 * check and routing finish later on the looper.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.LoginResponse;
import com.veldavel.ozonerider.models.OtpVerify;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The launch screen's version check, update alert and routing. */
public class SplashTest extends AppTestSupport {

    @After
    public void restoreVersion() {
        // The server and its seed are shared by every test, so each test's version change is
        // undone here.
        setServerVersion(1, false);
    }

    @Test
    public void freshInstallGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), startedBy(launchApp()));
    }

    @Test
    public void optionalUpdateCancelGoesOnAndNextLaunchAsksAgain() {
        // Version 2, not mandatory, must bring up the optional alert checked below.
        setServerVersion(2, false);
        Splash splash = launchApp();
        AlertDialog alert = updateAlert();
        assertEquals("A new version of OzoneTaxis Application is available!",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LoginActivity.class.getName(), startedBy(splash));

        // A second launch in the same process asks again; back (cancel) goes on too.
        ShadowDialog.reset();
        // Without the reset, updateAlert could pick up the first, already dismissed alert and fail
        // its isShowing check.
        Splash again = launchApp();
        updateAlert().cancel();
        assertEquals(LoginActivity.class.getName(), startedBy(again));
    }

    @Test
    public void mandatoryUpdateCancelClosesTheApp() {
        setServerVersion(2, true);
        Splash splash = launchApp();
        AlertDialog alert = updateAlert();
        assertEquals("OzoneTaxis just got better! Please update to continue",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so back cannot get past a mandatory update; only the buttons close it.
        assertTrue(!shadowOf(alert).isCancelable());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing follows the click later, so the test polls before asserting.
        waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void signedInUserGoesHomeOrToOtp() throws Exception {
        signIn(true);
        assertEquals(HomeScreen.class.getName(), startedBy(launchApp()));

        // This account skipped the OTP check, so the stored OTP flag is false and Splash must send
        // it to OtpActivity.
        signIn(false);
        assertEquals(OtpActivity.class.getName(), startedBy(launchApp()));
    }

    /** Starts the app as the launcher does; INTERNET is granted at install, here by the host. */
    private static Splash launchApp() {
        grant(Manifest.permission.INTERNET);
        return launch(Splash.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /**
     * Waits until the activity has queued a start intent, then removes it from the queue (peek
     * leaves it) and gives its target class name; assertTrue fails the test when waitFor gives
     * false.
     */
    private static String startedBy(Activity activity) {
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The latest dialog must be showing; the cast throws if it is not an androidx AlertDialog.
     */
    private static AlertDialog updateAlert() {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void setServerVersion(int version, boolean mandatory) {
        // addProperty replaces an existing value, so each call overwrites both fields of the
        // seed's app_version object.
        server.seed().getAsJsonObject("app_version").addProperty("version", version);
        server.seed().getAsJsonObject("app_version").addProperty("mandatory_update", mandatory);
    }

    /** A new account (OTP verified or not) signed in as SignInActivity stores it. */
    private static void signIn(boolean verified) throws Exception {
        RestService rest = RestClient.getRestService(app());
        // A leading 9 plus nine zero-padded digits from nanoTime gives a fresh ten-digit phone per
        // call: nanoTime 12345678901234 gives 678901234, so the phone is 9678901234.
        String phone = String.format("9%09d", System.nanoTime() % 1000000000L);
        Profile profile = new Profile();
        profile.setName("Splash Rider");
        profile.setEmail("splash" + phone + "@example.com");
        profile.setPhone(phone);
        profile.setPassword("secret12");
        profile.setServiceProviderId(HomeScreen.currentServicedProvideId);
        rest.signUpUser(profile).execute();
        if (verified) {
            rest.generateOTP(phone, new CabServiceProvider(HomeScreen.currentServicedProvideId)).execute();
            OtpVerify otp = new OtpVerify();
            otp.setMobile(phone);
            // The code generated just above is read back from the server's otpCodes map, keyed by
            // phone.
            otp.setOtp(server.otpCodes().get(phone));
            rest.verifyOTP(otp).execute();
        }
        Profile credentials = new Profile();
        credentials.setPhone(phone);
        credentials.setPassword("secret12");
        LoginResponse body = rest.signInUser(credentials).execute().body();
        // The OTP flag stored comes from the server's sign-in answer, so it follows verified.
        SharedPrefs.getInstance(app()).setAuthToken(body.getToken());
        SharedPrefs.getInstance(app()).setEmail(body.getEmail());
        SharedPrefs.getInstance(app()).setOtpVerified(body.isOtpVerified());
    }
}
