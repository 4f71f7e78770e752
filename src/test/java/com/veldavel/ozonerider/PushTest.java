/*
 * Checks how push messages open HomeScreen, what a tray-opened push stores, that sign-in sends the
 * push token, the message for a pickup in a city not served, and ViewAdActivity. push hands a
 * Bundle to the app's FirebaseMessagingService, reads the notification it posts and returns that
 * notification's tap intent. splashOf launches Splash with an intent and returns the intent Splash
 * starts HomeScreen with, so a push travels push, then Splash, then HomeScreen. Signing up,
 * starting home and the zip code the geocoder gives come from HomeMapTest's static helpers and its
 * StreetGeocoder shadow.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.network.fcm.FirebaseMessagingService;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.storage.UserDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Push messages, the active-city check, ViewAdActivity. */
@Config(shadows = HomeMapTest.StreetGeocoder.class)
public class PushTest extends AppTestSupport {

    @Test
    public void pushMessagesOpenOffersThenRideHistoryInTheOpenHomeScreen() {
        // Set before sign-up so the geocoder shadow answers every lookup with this zip.
        HomeMapTest.StreetGeocoder.zip = "560001";
        HomeMapTest.signUp();
        Bundle offer = new Bundle();
        offer.putString("type", "O");
        // The current environment is sent, as a push for this build would carry.
        offer.putString("env", RestClient.getCurrentEnvironment());
        offer.putString("title", "Weekend offer");
        offer.putString("desc", "20% off this weekend");
        offer.putString("id", "offer-1");
        // The notification's tap goes through Splash; its intent to HomeScreen starts the screen
        // below.
        Intent toHome = splashOf(push(offer, "Weekend offer"));
        ActivityController<HomeScreen> home = HomeMapTest.startHome(HomeMapTest.fix(HomeMapTest.DEVICE, 0), toHome);
        // An offer push opens the Notifications page.
        assertTrue(waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("Notifications") != null));

        Bundle trip = new Bundle();
        trip.putString("action", "TRIP_UPDATE");
        // data is a JSON string; a completed trip leads to the RideHistory page.
        trip.putString("data", "{\"request_id\":\"req-7\",\"status\":\"trip_completed\",\"title\":\"Ride completed\",\"msg\":\"Thanks for riding\"}");
        Intent again = splashOf(push(trip, "Ride completed"));
        int top = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Both flags are needed so the push reaches the HomeScreen already open instead of a new
        // one; home.newIntent then delivers it as the platform would.
        assertEquals("the open HomeScreen must get the push", top, again.getFlags() & top);
        home.newIntent(again);
        assertTrue(waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("RideHistory") != null));
    }

    @Test
    public void backgroundPushOpenedFromTheTraySavesItsTitle() {
        String email = HomeMapTest.signUp();
        // The extras sit straight on the intent, as a push tapped in the tray while the app is in
        // the background would arrive.
        Intent tray = new Intent(app(), Splash.class);
        tray.putExtra("type", "O");
        tray.putExtra("env", RestClient.getCurrentEnvironment());
        tray.putExtra("title", "Monsoon offer");
        tray.putExtra("desc", "Flat 50 off");
        tray.putExtra("id", "offer-9");
        // Splash passes the push type on to HomeScreen as LAUNCH_MODE.
        assertEquals("O", splashOf(tray).getStringExtra("LAUNCH_MODE"));
        // Splash stores the push as JSON in the signed-in rider's own database, which is opened by
        // email.
        Cursor c = UserDatabaseHelper.getInstance(app(), email).getReadableDatabase()
                .rawQuery("SELECT COL_NOTIF_DATA FROM NOTIFICATIONS", null);
        assertTrue(c.moveToLast());
        assertTrue(c.getString(0), c.getString(0).contains("\"title\":\"Monsoon offer\""));
        c.close();

        // One without "env" (sent by another setup) still opens home.
        Intent noEnv = new Intent(app(), Splash.class);
        noEnv.putExtra("type", "O");
        noEnv.putExtra("title", "Old offer");
        assertEquals("O", splashOf(noEnv).getStringExtra("LAUNCH_MODE"));
    }

    @Test
    public void signInSendsThePushToken() {
        String email = HomeMapTest.signUp();
        // Clears the stored sign-in so SignInActivity starts from no account.
        SharedPrefs.getInstance(app()).clearAll(false);
        Activity signIn = launch(SignInActivity.class, new Intent(app(), SignInActivity.class));
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, "secret1");
        click(signIn, R.id.sigin_button);
        // The token is sent after sign-in completes, so the server's record is polled for it.
        assertTrue(waitFor(() -> server.user(email).fcmToken != null));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.user(email).fcmToken);
    }

    @Test
    public void pickupInACityNotServedGetsItsMessage() {
        HomeMapTest.StreetGeocoder.zip = "570001";
        HomeMapTest.signUp();
        HomeMapTest.openHome(HomeMapTest.fix(HomeMapTest.MYSURU, 0));
        // The message is kept in BaseActivity's static noCabsMsg once the served-city check
        // answers.
        assertTrue(waitFor(() -> "We are coming to Mysuru soon.".equals(BaseActivity.noCabsMsg)));
    }

    @Test
    public void adShowsItsHtmlAndClosesOnItsButton() {
        String html = "<html><body><h1>Airport rides 10% off</h1></body></html>";
        Activity ad = launch(ViewAdActivity.class, new Intent(app(), ViewAdActivity.class).putExtra("html", html));
        // The html extra is loaded unchanged through loadDataWithBaseURL.
        assertEquals(html, shadowOf((WebView) ad.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
        click(ad, R.id.closeButton);
        assertTrue(ad.isFinishing());
        // Without an html extra the activity finishes at once.
        assertTrue(launch(ViewAdActivity.class, new Intent(app(), ViewAdActivity.class)).isFinishing());
    }

    /** Hands the message to the app's push service as FCM would; returns the tap intent of the notification it shows. */
    static Intent push(Bundle message, String title) {
        // The service gets the message as the start intent's extras; create then startCommand with
        // start id 1 runs one delivery.
        Robolectric.buildService(FirebaseMessagingService.class, new Intent().putExtras(message)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 0; with no notification the assertion below fails with
        // "no notification".
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull("no notification", n);
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        // The intent inside the notification's PendingIntent, i.e. what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Opens Splash with the intent and returns the intent it starts HomeScreen with. */
    static Intent splashOf(Intent intent) {
        // Permissions are granted first, since Splash is expected to go straight on to HomeScreen.
        grantAll();
        Splash splash = launch(Splash.class, intent);
        // Splash may start HomeScreen after a delay, so the started activity is peeked until it
        // appears and only then taken.
        assertTrue(waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
