package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;

import server.BackendServer;

/** A booked ride tracked on the map, from its acceptance to the ride in progress. */
public class RideTrackingTest extends AppTestSupport {
    static final String BOOKING = "{\"pickup\":{\"lat\":12.9716,\"lon\":77.5946},"
            + "\"destination\":{\"lat\":12.9352,\"lon\":77.6245},\"category\":\"mini\","
            + "\"vendor_id\":\"5d1dc7f776eef409bc5287f5\",\"payment_method\":\"cash\",\"total_passengers\":\"1\","
            + "\"start_address\":\"MG Road\",\"drop_address\":\"Koramangala\"}";

    @Test
    public void trackingFollowsTheBookedRide() throws Exception {
        String id = book(signIn());
        HomeScreen home = home(null);
        home.resumeRide(id); // "Track Now" on the booking dialog
        BackendServer.Order order = server.order(id);
        assertTrue(waitFor(() -> "Trip is confirmed!".equals(text(home, R.id.trackingStatus))));
        assertEquals("Trip# " + order.orderId, text(home, R.id.tripId));
        assertEquals(order.driver.get("name").getAsString(), text(home, R.id.name));
        assertEquals(order.vehicle.get("model").getAsString(), text(home, R.id.model));
        assertEquals(order.vehicle.get("license_plate").getAsString(), text(home, R.id.reg));
        assertEquals("Trip OTP: " + order.tripOtp, text(home, R.id.tripOtp));
        assertTrue(text(home, R.id.etaText).matches("\\d+ mins? away"));
        assertTrue(waitFor(() -> cab() != null));
        assertEquals(order.cabStart[0], cab().getPosition().latitude, 1e-6);

        // The driver arrives: the same cab marker stands at the pickup, also after the next map work.
        assertTrue(waitFor(() -> "Driver is waiting".equals(text(home, R.id.trackingStatus))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(cab());
        assertEquals(12.9716, cab().getPosition().latitude, 1e-6);
        drainStarted(home);
        tracking(home).getView().findViewById(R.id.call).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + order.driver.get("phone_number").getAsString(), dial.getDataString());

        // The ride starts: the trip number, the route to the drop point, the cab on its way.
        assertTrue(waitFor(() -> ("Trip# " + order.orderId + " in progress").equals(text(home, R.id.trackingStatus))));
        assertEquals(id, SharedPrefs.getInstance(app()).getCurrentRequestId());
        assertTrue(waitFor(() -> !HomeScreen.mMap.getPolylines().isEmpty()));
        assertTrue(cab().getPosition().latitude < 12.9716 && cab().getPosition().latitude > 12.9352);
    }

    @Test
    public void cancelNeedsAReasonAndEndsTheBooking() throws Exception {
        String id = book(signIn());
        // Opened from the trip's push message, as the app opens HomeScreen for it.
        HomeScreen home = home(new Intent(app(), HomeScreen.class)
                .putExtra("LAUNCH_MODE", "N").putExtra("id", id).putExtra("status", "accepted"));
        assertTrue(waitFor(() -> "Trip is confirmed!".equals(text(home, R.id.trackingStatus))));
        tracking(home).getView().findViewById(R.id.cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(app().getString(R.string.cancel_prompt), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        tick(dialog, "Changed my plans");
        ((EditText) dialog.findViewById(R.id.feedback)).setText("Found another cab");
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CabTracking") == null));
        assertEquals("Booking cancelled", ShadowToast.getTextOfLatestToast());
        BackendServer.Order order = server.order(id);
        assertEquals("rider_canceled", order.status);
        assertEquals(new HashSet<>(Arrays.asList("Changed my plans", "additional: Found another cab")),
                new HashSet<>(order.cancelReasons));
    }

    @Test
    public void cancelRefusedByTheServerKeepsTracking() throws Exception {
        String id = book(signIn());
        HomeScreen home = home(null);
        home.resumeRide(id);
        // By the time the rider sees the driver waiting, the driver has started the ride.
        assertTrue(waitFor(() -> "Driver is waiting".equals(text(home, R.id.trackingStatus))));
        tracking(home).getView().findViewById(R.id.cancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        tick(dialog, "Driver is taking too long");
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(waitFor(() -> "This ride can no longer be cancelled".equals(ShadowToast.getTextOfLatestToast())));
        assertNotEquals("rider_canceled", server.order(id).status);
        assertTrue(waitFor(() -> text(home, R.id.trackingStatus).endsWith(" in progress")));
    }

    @Test
    public void waitingForAPrebookedRideKeepsTheEtaAndTheCab() throws Exception {
        String token = signIn();
        JsonObject req = JsonParser.parseString(BOOKING).getAsJsonObject();
        req.addProperty("trip_time", ZonedDateTime.now(ZoneOffset.UTC).plusHours(2)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")));
        String id = http("POST", "user/prebook/request", token, req).get("id").getAsString();
        // The push telling the rider that a driver took the advance booking, tapped; the ride
        // stays accepted until its time, polled every few seconds.
        HomeScreen home = home(new Intent(app(), HomeScreen.class)
                .putExtra("LAUNCH_MODE", "N").putExtra("id", id).putExtra("status", "accepted"));
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("ride_status").size() >= 3));
        assertEquals("Trip is confirmed!", text(home, R.id.trackingStatus));
        // The server's ETA, or the route's once a minute has passed; never "0 min" for a cab still away.
        assertTrue(text(home, R.id.etaText).matches("[1-9]\\d* mins?( away)?"));
        assertNotNull(cab());
        assertEquals(server.order(id).cabStart[0], cab().getPosition().latitude, 1e-6);
    }

    @Test
    public void aRideBookedWithoutADropAsksForOneOnce() throws Exception {
        JsonObject req = JsonParser.parseString(BOOKING).getAsJsonObject();
        req.remove("destination");
        req.remove("drop_address");
        String id = book(signIn(), req);
        HomeScreen home = home(null);
        home.resumeRide(id);
        // Asked when the trip is confirmed; the poll that finds the driver waiting asks no more.
        assertTrue(waitFor(() -> "Driver is waiting".equals(text(home, R.id.trackingStatus))));
        int asking = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(R.id.title);
            if (d.isShowing() && title != null && "Destination required".equals(title.getText().toString())) asking++;
        }
        assertEquals(1, asking);
    }

    @Test
    public void aTimeOutPausesTheLookUpsBeforeTheRetry() throws Exception {
        String id = book(signIn());
        synchronized (server) {
            server.order(id).status = "time_out"; // the driver has not answered yet
        }
        HomeScreen home = home(null);
        home.resumeRide(id);
        assertTrue(waitFor(() -> "It's taking longer than usual...".equals(text(home, R.id.trackingStatus))));
        // Seconds pass without the retry's 10 s: no second look ends the booking meanwhile.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("It's taking longer than usual...", text(home, R.id.trackingStatus));
        // The driver accepts; the look after the pause finds the trip confirmed.
        synchronized (server) {
            server.order(id).status = "accepted";
        }
        assertTrue(waitFor(() -> "Trip is confirmed!".equals(text(home, R.id.trackingStatus))));
    }

    @After
    public void stopPolling() {
        if (CabTrackingFragment.statusUpdateService != null) {
            CabTrackingFragment.statusUpdateService.shutdownNow();
        }
    }

    // ---- as the rider and the app get there ------------------------------------------------

    /** A registered, OTP-verified rider, stored as SignInActivity stores a signed-in one. */
    static String signIn() throws Exception {
        return signUpVerified("Asha Rider").getToken();
    }

    /** A ride booked now as the Ride Now screen books it (user/booknow, then user/tripdata); its booking id. */
    static String book(String token) throws Exception {
        return book(token, JsonParser.parseString(BOOKING).getAsJsonObject());
    }

    /** A ride booked now as book(token) books it, from this request. */
    static String book(String token, JsonObject request) throws Exception {
        JsonObject booked = http("POST", "user/booknow", token, request);
        JsonObject trip = new JsonObject();
        trip.addProperty("order_id", booked.get("order_id").getAsString());
        return http("POST", "user/tripdata", token, trip).get("id").getAsString();
    }

    /** HomeScreen started at the pickup point, with its map and the city's bounds in place. */
    static HomeScreen home(Intent intent) {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(gpsFixAt(12.9716, 77.5946));
        HomeScreen.mMap = null; // statics of an earlier test's screen, gone in a fresh process
        HomeScreen.boundPoints = null;
        HomeScreen.mGoogleApiClient = null;
        HomeScreen home = launch(HomeScreen.class, intent != null ? intent : new Intent(app(), HomeScreen.class));
        assertTrue(waitFor(() -> HomeScreen.mMap != null && HomeScreen.boundPoints != null));
        return home;
    }

    static Fragment tracking(HomeScreen home) {
        return home.getSupportFragmentManager().findFragmentByTag("CabTracking");
    }

    static String text(HomeScreen home, int id) {
        Fragment f = tracking(home);
        return f == null || f.getView() == null ? "" : ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The cab's marker on the home map. */
    static Marker cab() {
        for (Marker m : HomeScreen.mMap.getMarkers()) {
            if ("Cab Location".equals(m.getTitle())) return m;
        }
        return null;
    }

    static void tick(Dialog dialog, String option) {
        ViewGroup options = dialog.findViewById(R.id.feedbackOptions);
        for (int i = 0; i < options.getChildCount(); i++) {
            View box = options.getChildAt(i);
            if (option.equals(((TextView) box).getText().toString())) box.performClick();
        }
    }

    static void drainStarted(HomeScreen home) {
        while (shadowOf(home).getNextStartedActivity() != null) { }
        while (shadowOf(home).getNextStartedActivityForResult() != null) { }
    }

    static JsonObject http(String method, String path, String token, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertFalse(path + " -> " + c.getResponseCode(), c.getResponseCode() >= 400);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
