/*
 * Drives the sign-in and forgot-password screens against the test backend. Each test first creates
 * a fresh account through the app's REST client (newAccount), then types into the form and clicks.
 * It then checks which activity the screen starts, what SharedPrefs now holds and what the server
 * recorded. When newAccount is asked for a verified account, it finishes OTP verification by
 * reading the code the backend stored for that phone. startedBy waits for a started intent before
 * reading it, because the sign-in answer arrives asynchronously.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.OtpVerify;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign in with email or phone, and forgot password. */
public class SignInTest extends AppTestSupport {

    @Test
    public void verifiedUserSignsInWithEmailAndGoesHome() throws Exception {
        // A verified account, so sign-in leads to HomeScreen; the unverified case below leads to
        // OtpActivity instead.
        String phone = newAccount(true);
        // The login screen's sign-in button is clicked first, and the screen it opens receives the
        // credentials.
        Activity signIn = follow(clickThrough(launch(LoginActivity.class, null), R.id.login_sign_in));
        type(signIn, R.id.email, "rider" + phone + "@example.com");
        type(signIn, R.id.password, "secret12");
        click(signIn, R.id.sigin_button);

        // startedBy waits for the started intent, so the SharedPrefs checks that follow see what
        // sign-in stored.
        assertEquals(HomeScreen.class.getName(), startedBy(signIn));
        assertEquals("rider" + phone + "@example.com", SharedPrefs.getInstance(app()).getEmail());
        assertNotNull(SharedPrefs.getInstance(app()).getAuthToken());
        assertTrue(SharedPrefs.getInstance(app()).isOtpVerified());
    }

    @Test
    public void unverifiedUserSignsInWithPhoneAndGetsAnOtp() throws Exception {
        String phone = newAccount(false);
        SignInActivity signIn = launch(SignInActivity.class, null);
        // The phone number goes into the same R.id.email field, which accepts either form.
        type(signIn, R.id.email, phone);
        type(signIn, R.id.password, "secret12");
        click(signIn, R.id.sigin_button);

        assertEquals(OtpActivity.class.getName(), startedBy(signIn));
        assertTrue(server.otpCodes().containsKey(phone));
    }

    @Test
    public void wrongPasswordEmptyFieldAndInvalidInputStayOnTheForm() throws Exception {
        String phone = newAccount(true);
        SignInActivity signIn = launch(SignInActivity.class, null);
        type(signIn, R.id.email, phone);
        type(signIn, R.id.password, "wrong-one");
        click(signIn, R.id.sigin_button);
        // A wrong password is reported by the server asynchronously, hence waitFor; no token may
        // be stored.
        assertTrue(waitFor(() -> "Invalid Username / Password".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(SharedPrefs.getInstance(app()).getAuthToken());

        type(signIn, R.id.password, "");
        click(signIn, R.id.sigin_button);
        // A blank password is rejected on the form itself, as a field error.
        assertEquals("Can not be left blank", String.valueOf(((EditText) signIn.findViewById(R.id.password)).getError()));

        // "12345" has no '@' and is shorter than the ten-digit numbers newAccount makes, so it is
        // rejected as neither email nor phone.
        type(signIn, R.id.email, "12345");
        type(signIn, R.id.password, "secret12");
        click(signIn, R.id.sigin_button);
        assertEquals("Invalid Input", String.valueOf(((EditText) signIn.findViewById(R.id.email)).getError()));
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast());
        // Neither the blank nor the invalid attempt may start a screen or store a token.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(SharedPrefs.getInstance(app()).getAuthToken());
    }

    @Test
    public void forgotPasswordSendsANewPasswordAndReturnsToSignIn() throws Exception {
        String phone = newAccount(true);
        Activity recover = follow(clickThrough(launch(SignInActivity.class, null), R.id.forgot));
        type(recover, R.id.forgot_mobile, phone);
        click(recover, R.id.forgot_submit);

        assertEquals(SignInActivity.class.getName(), startedBy(recover));
        assertEquals("A temporary password has been sent to " + phone, ShadowToast.getTextOfLatestToast());
        // The server replaced the account's password, so "secret12" no longer matches.
        assertNotEquals("secret12", server.user(phone).password);
    }

    /**
     * Returns the same activity, so a click and follow fit in one expression.
     */
    private static Activity clickThrough(Activity activity, int id) {
        click(activity, id);
        return activity;
    }

    /**
     * peekNextStartedActivity leaves the intent queued while waiting; getNextStartedActivity then
     * takes it off the queue and gives its class name.
     */
    private static String startedBy(Activity activity) {
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** An account made through the backend's own API; its phone number, password "secret12". */
    private static String newAccount(boolean verified) throws Exception {
        RestService rest = RestClient.getRestService(app());
        // "7" plus nanoTime modulo 10^9 padded to nine digits, e.g. 123456 gives "7000123456", a
        // ten-digit number that differs between calls in most cases.
        String phone = String.format("7%09d", System.nanoTime() % 1000000000L);
        Profile profile = new Profile();
        profile.setName("Sign In Rider");
        profile.setEmail("rider" + phone + "@example.com");
        profile.setPhone(phone);
        profile.setPassword("secret12");
        profile.setServiceProviderId(HomeScreen.currentServicedProvideId);
        assertTrue(rest.signUpUser(profile).execute().isSuccessful());
        if (verified) {
            // The generateOTP response is not checked; verifyOTP then sends the code the server
            // kept for this phone.
            rest.generateOTP(phone, new CabServiceProvider(HomeScreen.currentServicedProvideId)).execute();
            OtpVerify otp = new OtpVerify();
            otp.setMobile(phone);
            otp.setOtp(server.otpCodes().get(phone));
            assertTrue(rest.verifyOTP(otp).execute().isSuccessful());
        }
        return phone;
    }
}
