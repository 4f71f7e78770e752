/*
 * Exercises OtpActivity against the backend reached through RestClient and the inherited server
 * helper. Accounts are created and signed in over REST and their session is stored in SharedPrefs
 * as sign-in would; the issued code is read from server.otpCodes(). Codes reach the screen either
 * typed or in a synthetic SMS_RECEIVED broadcast built by sms and septets. One test swaps
 * RestClient.currentUrl for a local socket that reads each request and closes without replying, to
 * count the OTP requests sent.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.LoginResponse;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** OTP request and verify (typed or read from the SMS), referral validate or skip, policy. */
public class OtpTest extends AppTestSupport {

    @Test
    public void requestVerifyApplyReferralAndGoHome() throws Exception {
        String phone = signedInUnverified();
        // A second account supplies the referral code; the first phone is signed in again because
        // creating the second overwrote the stored session.
        String referrerCode = server.user(signedInUnverified()).referralCode;
        signIn(phone);
        // Splash opens the OTP screen without extras for a signed-in, unverified rider.
        OtpActivity otp = launch(OtpActivity.class, new Intent(app(), OtpActivity.class));
        // Opening the screen alone must mark the policy accepted on the backend.
        assertTrue(waitFor(() -> server.user(phone).policyAccepted));

        type(otp, R.id.phone, phone);
        click(otp, R.id.sendOtp);
        assertTrue(waitFor(() -> otp.findViewById(R.id.verify).getVisibility() == View.VISIBLE));
        type(otp, R.id.otp, server.otpCodes().get(phone));
        click(otp, R.id.verify);
        assertTrue(waitFor(() -> otp.findViewById(R.id.referralForm).getVisibility() == View.VISIBLE));
        assertTrue(server.user(phone).otpVerified);
        assertTrue(SharedPrefs.getInstance(app()).isOtpVerified());

        // The code is typed in lowercase; the backend must still record it in its original case.
        type(otp, R.id.referralCode, referrerCode.toLowerCase());
        click(otp, R.id.validate);
        Dialog alert = alert();
        assertEquals(otp.getString(R.string.ref_title), text(alert, R.id.title));
        assertTrue(text(alert, R.id.msg).startsWith("Referral code applied"));
        alert.findViewById(R.id.okButton).performClick();
        assertEquals(HomeScreen.class.getName(), startedBy(otp));
        assertEquals(referrerCode, server.user(phone).referredBy);
    }

    @Test
    public void smsCodeIsReadAndVerifiedThenSkipGoesHome() throws Exception {
        String phone = signedInUnverified();
        // As SignInActivity and RegisterAcitivity do: request the OTP, then open the screen with the number.
        RestClient.getRestService(app()).generateOTP(phone, new CabServiceProvider(HomeScreen.currentServicedProvideId)).execute();
        OtpActivity otp = launch(OtpActivity.class, new Intent(app(), OtpActivity.class).putExtra("phoneNumber", phone));

        sms("VM-Other", "your OTP is " + server.otpCodes().get(phone));
        shadowOf(Looper.getMainLooper()).idle();
        // A message from another sender is ignored: after idling, the OTP field is still empty.
        assertEquals("", text(otp, R.id.otp));
        sms("VM-Ozone", "your OTP is " + server.otpCodes().get(phone));
        // The same text from VM-Ozone must be read and verified with no typing.
        assertTrue(waitFor(() -> otp.findViewById(R.id.referralForm).getVisibility() == View.VISIBLE));
        assertTrue(server.user(phone).otpVerified);

        click(otp, R.id.skipReferral);
        assertEquals(HomeScreen.class.getName(), startedBy(otp));
        // Skipping leaves referredBy null on the backend.
        assertNull(server.user(phone).referredBy);
    }

    @Test
    public void smsAfterTheScreenIsLeftIsNotUsed() throws Exception {
        String phone = signedInUnverified();
        RestClient.getRestService(app()).generateOTP(phone, new CabServiceProvider(HomeScreen.currentServicedProvideId)).execute();
        ActivityController<OtpActivity> screen = Robolectric.buildActivity(OtpActivity.class,
                new Intent(app(), OtpActivity.class).putExtra("phoneNumber", phone)).setup();
        screen.get().onBackPressed();
        // The screen is left and destroyed before the SMS arrives.
        screen.pause().stop().destroy();

        sms("VM-Ozone", "your OTP is " + server.otpCodes().get(phone));
        settleApp();
        // After settleApp lets any receiver run, the account must stay unverified both on the
        // backend and locally.
        assertFalse(server.user(phone).otpVerified);
        assertFalse(SharedPrefs.getInstance(app()).isOtpVerified());
    }

    @Test
    public void otpRequestWhoseReplyIsLostIsSentOnce() throws Exception {
        // Only a local session is stored; the dropping socket never reads it.
        SharedPrefs.getInstance(app()).setAuthToken("token-of-a-signed-in-rider");
        SharedPrefs.getInstance(app()).setEmail("lost-reply@example.com");
        AtomicInteger otpRequests = new AtomicInteger();
        // Port 0 picks a free loopback port; leaving the try block closes the socket, which ends
        // answerNothing's loop.
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A daemon thread cannot keep the JVM alive if the loop does not end.
            Thread backend = new Thread(() -> answerNothing(dropping, otpRequests));
            backend.setDaemon(true);
            backend.start();
            RestClient.currentUrl = "http://127.0.0.1:" + dropping.getLocalPort() + "/";
            OtpActivity otp = launch(OtpActivity.class, new Intent(app(), OtpActivity.class));
            type(otp, R.id.phone, "6000000001");
            click(otp, R.id.sendOtp);
            // The screen must give up with a failure toast once the connection drops without a
            // reply.
            assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to generate OTP:")));
        }
        // The count is incremented before each connection closes, so it already covers the request
        // the client saw fail; 1 means no retry was sent.
        assertEquals(1, otpRequests.get());
    }

    @Test
    public void wrongInputIsRejected() throws Exception {
        String phone = signedInUnverified();
        OtpActivity otp = launch(OtpActivity.class, new Intent(app(), OtpActivity.class));
        // Dropping the first digit leaves nine digits, which must be refused before any OTP is
        // issued.
        type(otp, R.id.phone, phone.substring(1));
        click(otp, R.id.sendOtp);
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        assertFalse(server.otpCodes().containsKey(phone));

        type(otp, R.id.phone, phone);
        click(otp, R.id.sendOtp);
        assertTrue(waitFor(() -> otp.findViewById(R.id.verify).getVisibility() == View.VISIBLE));
        // Verify with an empty OTP field is refused on the screen.
        click(otp, R.id.verify);
        assertEquals("Please enter OTP", ShadowToast.getTextOfLatestToast());
        String code = server.otpCodes().get(phone);
        // Chooses a wrong code that cannot equal the real one.
        type(otp, R.id.otp, code.equals("12345") ? "54321" : "12345");
        click(otp, R.id.verify);
        assertTrue(waitFor(() -> "OTP Verification failed!Invalid OTP".equals(ShadowToast.getTextOfLatestToast())));
        // After a failed verify, the OTP form stays showing.
        assertEquals(View.VISIBLE, otp.findViewById(R.id.otpForm).getVisibility());
        assertFalse(server.user(phone).otpVerified);

        type(otp, R.id.otp, code);
        click(otp, R.id.verify);
        assertTrue(waitFor(() -> otp.findViewById(R.id.referralForm).getVisibility() == View.VISIBLE));
        click(otp, R.id.validate);
        // Validate with an empty referral field gives the invalid-code toast.
        assertEquals(otp.getString(R.string.invalid_ref_code), ShadowToast.getTextOfLatestToast());
        type(otp, R.id.referralCode, "NOPE0000");
        click(otp, R.id.validate);
        Dialog alert = alert();
        assertEquals(otp.getString(R.string.ref_failed_title), text(alert, R.id.title));
        assertEquals("Invalid referral code", text(alert, R.id.msg));
        alert.findViewById(R.id.okButton).performClick();
        // Dismissing the failure alert must start no activity.
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertNull(server.user(phone).referredBy);
    }

    private static Dialog alert() {
        // Requiring the msg view makes sure the dialog taken is the alert and not some other
        // dialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String startedBy(Activity activity) {
        // Waits for a start, then takes it off the queue so later checks see only newer ones.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** A backend whose connection drops after it has read a request, before any reply. */
    private static void answerNothing(ServerSocket server, AtomicInteger otpRequests) {
        while (true) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                // Lines are read as ISO-8859-1; only a request line starting with POST /user/otp/
                // counts.
                boolean otpRequest = line != null && line.startsWith("POST /user/otp/");
                int length = 0;
                while (line != null && !line.isEmpty()) {
                    // 15 is the length of "content-length:", matched case-insensitively.
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    line = in.readLine();
                }
                // The body is consumed so the whole request has been read before the connection
                // closes without a reply.
                for (int i = 0; i < length; i++) in.read();
                if (otpRequest) otpRequests.incrementAndGet();
            } catch (IOException e) {
                // accept fails once the server socket is closed, ending the thread.
                return;
            }
        }
    }

    /** The system's SMS_RECEIVED broadcast of one GSM SMS-DELIVER PDU from an alphanumeric sender. */
    private static void sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // "VM-Ozone" has 8 characters and packs into (56+7)/8 = 7 bytes, so the sender length
        // written below is 14 semi-octets.
        byte[] sender = septets(from);
        byte[] body = septets(text);
        pdu.write(0);                      // no SMSC
        pdu.write(0x04);                   // SMS-DELIVER
        pdu.write(sender.length * 2);      // sender length in semi-octets
        pdu.write(0xD0);                   // alphanumeric sender
        pdu.write(sender, 0, sender.length);
        pdu.write(0);                      // protocol id
        pdu.write(0);                      // GSM 7-bit alphabet
        // These seven bytes fill the timestamp field that follows the coding byte in the
        // SMS-DELIVER layout; they are written as given.
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // User-data length counts septets, that is characters, not packed bytes: a 19-character
        // text packs into (133+7)/8 = 17 bytes but writes 19 here.
        pdu.write(text.length());
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // The pdus extra is an array holding one byte array per PDU.
        app().sendBroadcast(intent);
    }

    /** Letters, digits and spaces packed as GSM 7-bit septets (their codes equal ASCII's). */
    private static byte[] septets(String text) {
        // Septet count rounded up to whole bytes: 8 characters take (56+7)/8 = 7 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        int bit = 0;
        for (char c : text.toCharArray()) {
            for (int i = 0; i < 7; i++, bit++) {
                // Bit i of each character goes to the next free bit, lowest first, so 'A' (0x41)
                // sets bits 0 and 6 of byte 0 and the next character starts at bit 7.
                if ((c >> i & 1) != 0) packed[bit / 8] |= 1 << (bit % 8);
            }
        }
        return packed;
    }

    /** A new account, not yet OTP verified, signed in as SignInActivity stores it; its phone. */
    private static String signedInUnverified() throws Exception {
        // A 6 followed by the last nine digits of nanoTime, zero-padded, gives a ten-digit number
        // that differs between calls in practice.
        String phone = String.format("6%09d", System.nanoTime() % 1000000000L);
        Profile profile = new Profile();
        profile.setName("Otp Rider");
        profile.setEmail("otp" + phone + "@example.com");
        profile.setPhone(phone);
        profile.setPassword("secret12");
        profile.setServiceProviderId(HomeScreen.currentServicedProvideId);
        assertTrue(RestClient.getRestService(app()).signUpUser(profile).execute().isSuccessful());
        signIn(phone);
        return phone;
    }

    private static void signIn(String phone) throws Exception {
        RestService rest = RestClient.getRestService(app());
        Profile credentials = new Profile();
        credentials.setPhone(phone);
        credentials.setPassword("secret12");
        LoginResponse body = rest.signInUser(credentials).execute().body();
        SharedPrefs.getInstance(app()).setAuthToken(body.getToken());
        SharedPrefs.getInstance(app()).setEmail(body.getEmail());
        // Token, email and verified flag all come from the sign-in reply, replacing whatever
        // session was stored before.
        SharedPrefs.getInstance(app()).setOtpVerified(body.isOtpVerified());
    }
}
