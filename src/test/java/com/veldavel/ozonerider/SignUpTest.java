/*
 * Exercises the login screen's two buttons and the register form against the test backend. A valid
 * registration is followed into OtpActivity, and the test then reads the stored user and OTP back
 * from the server. The form rules are checked one field at a time: fill sets all five fields, and
 * assertError clicks Update and reads the named field's error. A phone already registered through
 * the REST client shows that the server's refusal leaves no account and starts no screen.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The login screen and register, with the form's rules. */
public class SignUpTest extends AppTestSupport {

    @Test
    public void loginScreenLeadsToSignInAndRegister() {
        LoginActivity login = launch(LoginActivity.class, null);
        click(login, R.id.login_sign_in);
        assertEquals(SignInActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Going to sign-in finishes the login screen, so a second one is launched for the register
        // button.
        assertTrue(login.isFinishing());

        login = launch(LoginActivity.class, null);
        click(login, R.id.login_register);
        assertEquals(RegisterAcitivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerSignsUpAndOpensOtpScreen() {
        String phone = newPhone();
        Activity register = follow(clickThrough(launch(LoginActivity.class, null), R.id.login_register));
        fill(register, "Asha Rider", "asha" + phone + "@example.com", phone, "secret12", "secret12");
        click(register, R.id.update);

        // Sign-up goes to the server first, so the test waits until the next screen has been
        // started.
        assertTrue(waitFor(() -> shadowOf(register).peekNextStartedActivity() != null));
        Activity otp = follow(register);
        assertTrue(otp instanceof OtpActivity);
        assertEquals(phone, otp.getIntent().getStringExtra("phoneNumber"));
        BackendServer.User user = server.user(phone);
        assertEquals("Asha Rider", user.name);
        // The backend stores the password as typed, so it can be compared directly.
        assertEquals("secret12", user.password);
        assertTrue(server.otpCodes().containsKey(phone));
        assertEquals("asha" + phone + "@example.com", SharedPrefs.getInstance(app()).getEmail());
        // The email is stored at registration, but the account counts as verified only after the
        // OTP step.
        assertFalse(SharedPrefs.getInstance(app()).isOtpVerified());
    }

    @Test
    public void registerFormRules() throws Exception {
        String phone = newPhone();
        String email = "rules" + phone + "@example.com";
        RegisterAcitivity register = launch(RegisterAcitivity.class, null);

        // Each fill breaks exactly one rule, so the error belongs to that field alone.
        fill(register, "", email, phone, "secret12", "secret12");
        assertError(register, R.id.first_name, "Can not be left blank");
        fill(register, "Ravi", "ravi@", phone, "secret12", "secret12");
        assertError(register, R.id.email, "Invalid email");
        // Dropping the leading digit leaves nine digits, e.g. "8000123456" becomes "000123456".
        fill(register, "Ravi", email, phone.substring(1), "secret12", "secret12");
        assertError(register, R.id.phone, "Invalid Phone number");
        // A password mismatch is reported by toast, not as a field error, so the click is done
        // here.
        fill(register, "Ravi", email, phone, "secret12", "secret13");
        click(register, R.id.update);
        assertEquals("Password and confirm password is not same", ShadowToast.getTextOfLatestToast());
        // No account may exist under the form's email after the rejected attempts.
        assertNull(server.user(email));

        // A phone already registered: the server's message, no account, no next screen.
        String taken = newPhone();
        // The phone is registered through the REST client directly, so the form's attempt meets an
        // existing account.
        assertTrue(signUp("Taken", "taken" + taken + "@example.com", taken));
        fill(register, "Ravi", email, taken, "secret12", "secret12");
        click(register, R.id.update);
        // The server's message is compared after trim().
        assertTrue(waitFor(() -> "An account with this email or phone already exists".equals(ShadowToast.getTextOfLatestToast().trim())));
        assertNull(server.user(email));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    private static boolean signUp(String name, String email, String phone) throws Exception {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setEmail(email);
        profile.setPhone(phone);
        profile.setPassword("secret12");
        profile.setServiceProviderId(HomeScreen.currentServicedProvideId);
        return RestClient.getRestService(app()).signUpUser(profile).execute().isSuccessful();
    }

    private static Activity clickThrough(Activity activity, int id) {
        click(activity, id);
        return activity;
    }

    private static void fill(Activity register, String name, String email, String phone, String password, String confirm) {
        type(register, R.id.first_name, name);
        type(register, R.id.email, email);
        type(register, R.id.phone, phone);
        type(register, R.id.password, password);
        type(register, R.id.confirm_password, confirm);
    }

    private static void assertError(Activity register, int field, String error) {
        click(register, R.id.update);
        assertEquals(error, String.valueOf(((EditText) register.findViewById(field)).getError()));
    }

    /**
     * An "8" prefix plus nine padded digits gives a ten-digit number, e.g. nanoTime remainder 42
     * gives "8000000042".
     */
    private static String newPhone() {
        return String.format("8%09d", System.nanoTime() % 1000000000L);
    }
}
