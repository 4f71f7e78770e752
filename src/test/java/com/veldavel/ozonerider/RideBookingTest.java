/*
 * Books rides through HomeScreen under Robolectric and checks the order the BackendServer records
 * for each. The usual path is openHome (GPS fix and HomeScreen set up), pickDrop (the place picker
 * moved and confirmed while HomeScreen is stopped), action (the Ride Now or Ride Later entry),
 * tapTile (the category form, tagged RideLater, with its cards drawn) and book (Book on a card,
 * then OK). Several tests edit the server's seed JSON (tariffs, coupons, cabs_per_category) and
 * undo the edit in finally. Statics kept by HomeScreen and the forms are reset before each test,
 * and CabTrackingFragment's polling executor is shut down after it. lastOrder and orders look only
 * at orders of the rider signUp stored last.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldavel.ozonerider.models.LoginResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import server.BackendServer;

/** Ride Now, Ride Later and outstation, and coupons, each from its category tile. */
@Config(qualifiers = "w411dp-h891dp")  // a phone's screen, with room for the cards under the forms
public class RideBookingTest extends AppTestSupport {
    /**
     * DEVICE is where GPS puts the rider; DROP is a drop in the same city, and MYSURU is a drop
     * far enough away for Ride Later to bring up OutstationPrompt.
     */
    static final LatLng DEVICE = new LatLng(12.9716, 77.5946), DROP = new LatLng(12.9980, 77.5700),
            MYSURU = new LatLng(12.3000, 76.6500);

    /**
     * Set by openHome, and used by pickDrop to pause and resume HomeScreen around the picker.
     */
    private ActivityController<HomeScreen> controller;
    private HomeScreen home;
    /**
     * Overwritten by each signUp, so they belong to the rider signed up last; http sends token as
     * the bearer.
     */
    private String email, token;

    /** The statics a fresh process starts with; an earlier booking of this JVM leaves them set. */
    @Before
    public void freshProcess() {
        HomeScreen.mGoogleApiClient = null;
        HomeScreen.mMap = null;
        HomeScreen.isHomeCleared = false;
        // Both forms share the payment mode through these statics, so cash (0) is set for every
        // test.
        RideNowFragment.paymentMode = RideLaterFragment2.paymentMode = 0;
    }

    @After
    public void stopPolling() {
        // Stops the tracking polls a booked ride starts, so they do not run on into the next test.
        if (CabTrackingFragment.statusUpdateService != null) CabTrackingFragment.statusUpdateService.shutdownNow();
    }

    @Test
    public void rideNowWithTheBonusIsBookedAndTrackedOnceADriverAccepts() {
        String referrer = signUp();
        signUp();
        // Sent with the second rider's token, since signUp replaced it; this is what lets the
        // second rider use the bonus below.
        http("GET", "user/validate/" + server.user(referrer).referralCode, null);
        Fragment form = openForm(DROP, "Ride Now", "MINI");
        // The first card's fare, e.g. "₹120"; the order's bookedEstimate with ₹ in front must
        // equal it.
        String fare = text(card(form, 0), R.id.estFare);

        // The wallet is not linked, so the app asks to link it; the rider backs out to cash.
        view(form, R.id.paytm).performClick();
        ShadowActivity.IntentForResult[] link = new ShadowActivity.IntentForResult[1];
        // A one-element array, because the lambda cannot assign a local; it is filled once the
        // link request has been started.
        assertTrue(waitFor(() -> (link[0] = shadowOf(home).getNextStartedActivityForResult()) != null));
        assertEquals(PaytmAuthActivity.class.getName(), link[0].intent.getComponent().getClassName());
        // HomeScreen is paused and stopped while the link screen covers it and restarted after, as
        // the platform would do.
        controller.pause().stop();
        PaytmAuthActivity auth = launch(PaytmAuthActivity.class, link[0].intent);
        click(auth, R.id.cancel);
        // Its result code after cancel is handed back to HomeScreen, with no data.
        shadowOf(home).receiveResult(link[0].intent, shadowOf(auth).getResultCode(), null);
        controller.restart().resume();
        assertEquals(app().getString(R.string.paytm_auth_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) view(form, R.id.cash)).isChecked());

        view(form, R.id.bonus).performClick();
        TextView discount = (TextView) view(form, R.id.discount);
        assertTrue(waitFor(() -> discount.getVisibility() == View.VISIBLE));
        // For example "* You can redeem max ₹40 for this trip".
        assertTrue(discount.getText().toString().matches("\\* You can redeem max \u20B9\\d+ for this trip"));

        book(form, 0);
        assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
        BackendServer.Order order = lastOrder();
        assertEquals("mini", order.category);
        assertEquals("cash", order.paymentMethod);
        assertTrue(order.applyBonus);
        // The booked estimate matches the card, so the bonus does not change the fare that is
        // sent.
        assertEquals(fare, "\u20B9" + order.bookedEstimate);
        assertEquals("accepted", order.status);
        dialog("Booking Confirmed").findViewById(R.id.okButton).performClick(); // Track Now
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CabTracking") instanceof CabTrackingFragment));
    }

    @Test
    public void noDriverAcceptingEndsInNoCabsAndBackOnTheMap() {
        signUp();
        Fragment form = openForm(DROP, "Ride Now", "MINI");
        // The server reads this seed object live, so setting cabs_per_category to 0 means no
        // driver ever accepts; the old value is put back in finally.
        JsonObject seed = server.seed();
        JsonElement cabs = seed.get("cabs_per_category");
        seed.addProperty("cabs_per_category", 0);
        try {
            book(form, 0);
            // Waits until the "Finding your ride" progress dialog is up and the server has the
            // order.
            assertTrue(waitFor(() -> waiting() && lastOrder() != null));
            // Seven polls, ten seconds apart, then the timer gives up.
            long end = System.currentTimeMillis() + 30000;
            while (dialog("Booking Failed") == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle(50);
            }
            Dialog failed = dialog("Booking Failed");
            assertNotNull(failed);
            assertTrue(text(failed, R.id.msg).startsWith("Currently no cabs are available!"));
            assertFalse(waiting());
            // The order stays "processing" on the server; giving up on the rider's side leaves it
            // as it is.
            assertEquals("processing", lastOrder().status);
            failed.findViewById(R.id.okButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(form.isAdded());
            // Going back to the map after a failure keeps the drop point, so another category can
            // be tried without picking it again.
            assertNotNull("the drop point stays for another category", HomeScreen.dropLocation);
        } finally {
            seed.add("cabs_per_category", cabs);
        }
    }

    @Test
    public void outstationRoundTripTomorrowAtAChosenTimeIsPrebooked() {
        signUp();
        openHome();
        pickDrop(MYSURU);
        action("Ride Later");
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName()) != null));
        Dialog prompt = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName())).getDialog();
        // One-way is chosen in the prompt; the form's roundtrip switch then changes it, so the
        // order must record "roundtrip".
        prompt.findViewById(R.id.oneway).performClick();
        prompt.findViewById(R.id.ok).performClick();
        Fragment form = tapTile("SEDAN");
        view(form, R.id.roundtrip).performClick();
        view(form, R.id.dateLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tomorrow).performClick();
        view(form, R.id.timeText).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected day is built from the default zone, as the form builds it.
        ZonedDateTime tomorrow = ZonedDateTime.now().plusDays(1).withHour(10).withMinute(30);
        String day = tomorrow.format(DateTimeFormatter.ofPattern("MMM d"));
        // The form shows time with spaces around the colon and AM/PM.
        assertEquals("10 : 30 AM", text(form.getView(), R.id.timeText));
        assertEquals(day, text(form.getView(), R.id.dateText));

        book(form, 0);
        assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
        assertTrue(text(dialog("Booking Confirmed"), R.id.msg).startsWith("Request for ride at 10 : 30 AM on " + day + " has been"));
        BackendServer.Order order = lastOrder();
        assertTrue(order.prebooked);
        assertEquals("scheduled", order.status);
        assertEquals("sedan", order.category);
        assertEquals("roundtrip", order.outstation);
        // The trip time goes to the server in UTC; e.g. 10:30 tomorrow at +05:30 is sent as that
        // date at 05:00Z.
        assertEquals(tomorrow.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")), order.tripTime);
        dialog("Booking Confirmed").findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isAdded());
    }

    @Test
    public void tomorrowOnAMonthsLastDayIsTheFirstOfTheNextMonth() {
        signUp();
        openHome();
        pickDrop(DROP);
        action("Ride Later");
        TimeZone zone = TimeZone.getDefault();
        try {
            // Set before the tile is tapped so that the form reckons dates in this zone, in which
            // today is a month's last day.
            TimeZone.setDefault(monthEnd());
            Fragment form = tapTile("MINI");
            view(form, R.id.dateLayout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tomorrow).performClick();
            Calendar first = Calendar.getInstance();
            first.add(Calendar.DAY_OF_MONTH, 1);
            // Proves the zone: tomorrow is the 1st, so the form must show the next month.
            assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
            assertEquals(new SimpleDateFormat("MMM d").format(first.getTime()), text(form.getView(), R.id.dateText));

            book(form, 0);
            assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
            // The time tag holds the form's pickup time as "hour:minute", which the expected UTC
            // string is built from.
            String[] time = String.valueOf(view(form, R.id.timeText).getTag()).split(":");
            first.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            first.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(utc.format(first.getTime()), lastOrder().tripTime);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theFareBookedIsTheOneOnTheCardTapped() {
        signUp();
        openHome();
        pickDrop(DROP);
        // The vendor offers a second, dearer sedan, so the sedan tile lists two cards.
        JsonArray tariffs = server.seed().getAsJsonArray("tariffs");
        JsonObject xl = null;
        for (JsonElement t : tariffs) {
            // If no tariff has id t-sedan, xl stays null and the next line throws.
            if (t.getAsJsonObject().get("id").getAsString().equals("t-sedan")) xl = t.getAsJsonObject().deepCopy();
        }
        xl.addProperty("id", "t-sedan-xl");
        xl.addProperty("min_fare", 160);
        xl.addProperty("rate_per_km", 20);
        tariffs.add(xl);
        try {
            // Ride Later comes first because its confirmation clears the drop point, which is then
            // picked again before Ride Now.
            for (String mode : new String[]{"Ride Later", "Ride Now"}) {
                action(mode);
                Fragment form = tapTile("SEDAN");
                RecyclerView list = (RecyclerView) view(form, R.id.searchResultsView);
                // Both sedan cards must be laid out for the comparison below.
                assertEquals(2, list.getChildCount());
                String tapped = text(card(form, 0), R.id.estFare);
                assertNotEquals(tapped, text(card(form, 1), R.id.estFare));
                int before = orders();
                book(form, 0);
                assertTrue(waitFor(() -> orders() > before));
                // The mode is the message, so a failure names the mode whose fare was wrong.
                assertEquals(mode, tapped, "\u20B9" + lastOrder().bookedEstimate);
                if (mode.equals("Ride Later")) {
                    assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
                    dialog("Booking Confirmed").findViewById(R.id.okButton).performClick();
                    pickDrop(DROP);  // a confirmed booking clears the drop point on the map
                }
            }
        } finally {
            tariffs.remove(xl);
        }
    }

    @Test
    public void couponChosenFromTheListIsAppliedOnTheFormAndBooked() {
        signUp();
        Fragment form = openForm(DROP, "Ride Now", "MINI");
        // Read from the activity's content root, since the drop field belongs to HomeScreen and
        // not to the form.
        String drop = text(home.findViewById(android.R.id.content), R.id.dropLocationText);
        Fragment coupons = applyCoupon(form, "FIRST50");

        // Back on the form with the coupon shown, and the drop point still on the map under it.
        assertFalse(coupons.isAdded());
        assertTrue(form.isResumed());
        assertTrue(text(form.getView(), R.id.discount).matches("You save \u20B9\\d+ on this trip"));
        // The coupon list closing must not clear the drop point shown on the map.
        assertEquals(drop, text(home.findViewById(android.R.id.content), R.id.dropLocationText));
        book(form, 0);
        assertTrue(waitFor(() -> lastOrder() != null));
        BackendServer.Order order = lastOrder();
        assertEquals("c-first50", order.coupon);
        // The order's destination latitude must be DROP's, within 1e-4 degrees.
        assertEquals(DROP.latitude, order.destination[0], 1e-4);
    }

    @Test
    public void aCouponGoesOnlyWithTheBookingItWasChosenFor() {
        signUp();
        Fragment form = openForm(DROP, "Ride Later", "MINI");
        applyCoupon(form, "FIRST50");
        book(form, 0);
        assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
        assertEquals("c-first50", lastOrder().coupon);
        dialog("Booking Confirmed").findViewById(R.id.okButton).performClick();

        pickDrop(DROP);
        action("Ride Later");
        form = tapTile("MINI");
        // A new form starts without the coupon chosen before, and the order below carries none.
        assertFalse(((RadioButton) view(form, R.id.coupon)).isChecked());
        int before = orders();
        book(form, 0);
        assertTrue(waitFor(() -> orders() > before));
        assertEquals(null, lastOrder().coupon);
    }

    @Test
    public void theTripTimeSentIsThePickupTimeInUtcAfterEveryChange() {
        signUp();
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone with a fixed +05:30 offset, so local and UTC times differ.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Tomorrow at the form's time, then cash tapped again, which searches once more.
            Fragment form = openForm(DROP, "Ride Later", "MINI");
            pickDate(form, R.id.tomorrow);
            view(form, R.id.cash).performClick();
            String[] time = String.valueOf(view(form, R.id.timeText).getTag()).split(":");
            book(form, 0);
            assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
            // utc(1, ...) is tomorrow at the form's time, which must still hold after the repeated
            // search.
            assertEquals(utc(1, Integer.parseInt(time[0]), Integer.parseInt(time[1])), lastOrder().tripTime);
            dialog("Booking Confirmed").findViewById(R.id.okButton).performClick();

            // 10:30 picked on tomorrow, then the day after chosen.
            pickDrop(DROP);
            action("Ride Later");
            form = tapTile("MINI");
            pickDate(form, R.id.tomorrow);
            pickTime(form, 10, 30);
            // Changing the day afterwards keeps 10:30, so the trip is two days ahead at 10:30.
            pickDate(form, R.id.nextDay);
            book(form, 0);
            assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
            assertEquals(utc(2, 10, 30), lastOrder().tripTime);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aTimePickedLateInTheEveningKeepsTheChosenDay() {
        signUp();
        TimeZone zone = TimeZone.getDefault();
        try {
            // At 23:30 the picker opens past midnight; the pickup stays on the day chosen.
            TimeZone.setDefault(zoneWhereItIs(23, 30));
            Fragment form = openForm(DROP, "Ride Later", "MINI");
            pickDate(form, R.id.tomorrow);
            pickTime(form, 10, 30);
            book(form, 0);
            assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
            // The pickup is on tomorrow's date at 10:30, not the day after, even though local
            // midnight is near.
            assertEquals(utc(1, 10, 30), lastOrder().tripTime);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aBonusReplyAfterTheFormIsGoneIsDropped() {
        signUp();
        openHome();
        pickDrop(DROP);
        for (String mode : new String[]{"Ride Later", "Ride Now"}) {
            action(mode);
            Fragment form = tapTile("MINI");
            // Bonus tapped, then back off the form and back once more before the reply comes.
            view(form, R.id.bonus).performClick();
            // The first back leaves the form and the second goes back further, both before the
            // bonus reply arrives.
            home.onBackPressed();
            home.onBackPressed();
            // The form is detached once it has no context.
            assertNull(mode, form.getContext());
            // The late bonus reply is delivered to the detached form; it must be ignored without a
            // crash.
            settleApp();
        }
    }

    @Test
    public void aBookingAfterAFailedOneSendsOnlyTheBonusNowChosen() {
        String referrer = signUp();
        signUp();
        // Makes the bonus available to the second rider, as in the first test.
        http("GET", "user/validate/" + server.user(referrer).referralCode, null);
        openHome();
        pickDrop(DROP);
        // The first seed coupon is the one applyCoupon picks by its code FIRST50; its id is
        // changed below and restored in finally.
        JsonObject first50 = server.seed().getAsJsonArray("coupons").get(0).getAsJsonObject();
        try {
            for (String mode : new String[]{"Ride Later", "Ride Now"}) {
                action(mode);
                Fragment form = tapTile("MINI");
                applyCoupon(form, "FIRST50");
                // The coupon is withdrawn before the booking reaches the server.
                first50.addProperty("id", "c-first50-withdrawn");
                int before = orders(), toasts = ShadowToast.shownToastCount();
                book(form, 0);
                assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
                // For example a toast ending in "Booking Failed:Invalid coupon".
                assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Booking Failed:Invalid coupon"));
                // The coupon's discount line is already showing, so the bonus reply itself is
                // waited for before booking.
                view(form, R.id.bonus).performClick();
                settleApp();
                assertEquals(View.VISIBLE, view(form, R.id.discount).getVisibility());
                book(form, 0);
                // The mode is the message, so a timeout names the mode that did not book.
                assertTrue(mode, waitFor(() -> orders() > before));
                assertTrue(lastOrder().applyBonus);
                // The second booking sends only the bonus chosen after the failure, not the coupon
                // of the failed booking.
                assertEquals(null, lastOrder().coupon);
                // Restored before the next mode so its coupon is valid again when it is applied.
                first50.addProperty("id", "c-first50");
                if (mode.equals("Ride Later")) {
                    assertTrue(waitFor(() -> dialog("Booking Confirmed") != null));
                    dialog("Booking Confirmed").findViewById(R.id.okButton).performClick();
                    pickDrop(DROP);
                }
            }
        } finally {
            first50.addProperty("id", "c-first50");
        }
    }

    @Test
    public void aRecycledOutstationCardShowsItsOwnRate() {
        signUp();
        openHome();
        // The vendor offers seven more sedans, each at its own outstation rate.
        JsonArray tariffs = server.seed().getAsJsonArray("tariffs");
        JsonObject sedan = null;
        for (JsonElement t : tariffs) {
            if (t.getAsJsonObject().get("id").getAsString().equals("t-sedan")) sedan = t.getAsJsonObject();
        }
        Set<String> rates = new HashSet<>();
        // The original sedan's rate as the card shows it, "₹12.00 per km", made with String.format
        // in the default locale as each rate is.
        rates.add(String.format("\u20B9%.2f per km", 12.0));
        List<JsonObject> more = new ArrayList<>();
        for (int rate = 13; rate < 20; rate++) {
            JsonObject t = sedan.deepCopy();
            t.addProperty("id", "t-sedan-" + rate);
            // The rate is stored as a string, e.g. "15".
            t.getAsJsonObject("out_station_charge").addProperty("rate_per_km", String.valueOf(rate));
            more.add(t);
            tariffs.add(t);
            rates.add(String.format("\u20B9%.2f per km", (double) rate));
        }
        try {
            pickDrop(MYSURU);
            action("Ride Later");
            assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName()) != null));
            Dialog prompt = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName())).getDialog();
            prompt.findViewById(R.id.oneway).performClick();
            prompt.findViewById(R.id.ok).performClick();
            RecyclerView list = (RecyclerView) view(tapTile("SEDAN"), R.id.searchResultsView);
            Set<String> shown = new HashSet<>();
            // Scrolls half a list height at a time, collecting each visible card's rate, until the
            // list cannot scroll down; cards are recycled on the way, so each must show its own
            // rate for the set to hold all eight.
            while (true) {
                for (int i = 0; i < list.getChildCount(); i++) shown.add(text(list.getChildAt(i), R.id.costPerKm));
                if (!list.canScrollVertically(1)) break;
                list.scrollBy(0, list.getHeight() / 2);
            }
            assertEquals(rates, shown);
        } finally {
            for (JsonObject t : more) tariffs.remove(t);
        }
    }

    // ---- the rider on the home map and the booking form ---------------------------------------

    /** HomeScreen with the drop point set, the mode chosen and the category tile tapped: the form. */
    private Fragment openForm(LatLng drop, String mode, String category) {
        openHome();
        pickDrop(drop);
        action(mode);
        return tapTile(category);
    }

    private void openHome() {
        grantAll();
        gpsFixAt(DEVICE.latitude, DEVICE.longitude);
        // setup() creates, starts, resumes and shows HomeScreen.
        controller = Robolectric.buildActivity(HomeScreen.class, new Intent(app(), HomeScreen.class)).setup();
        home = controller.get();
        assertTrue(waitFor(() -> HomeScreen.pickupLocation != null));
        // The fix's status reply comes in before the drop is chosen, as for a user who takes a
        // moment; a late one would build tiles from the tariffs of that moment.
        settleApp();
    }

    /** The drop field, the place picker moved to the point and confirmed, back on the map. */
    private void pickDrop(LatLng point) {
        click(home, R.id.dropLocationText);
        // HomeScreen is stopped while the picker covers it and restarted after confirm, as the
        // platform does.
        controller.pause().stop();
        CustomPlacePicker picker = (CustomPlacePicker) follow(home);
        assertTrue(waitFor(() -> picker.map != null));
        // The map is moved to the point at zoom 15 before confirming.
        picker.map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        click(picker, R.id.pickerConfirm);
        controller.restart().resume();
    }

    /** Taps the home action with this label. */
    private void action(String label) {
        // The home actions row; its entries are matched by their label text.
        RecyclerView row = home.findViewById(R.id.recyclerview_homepage);
        assertTrue(waitFor(() -> row.getChildCount() > 0));
        for (int i = 0; i < row.getChildCount(); i++) {
            if (label.equals(text(row.getChildAt(i), R.id.tv_existinghome_rvitem))) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        // No entry has this label.
        throw new AssertionError("no action " + label);
    }

    /** Taps the category tile once it shows; the booking form once its cards are drawn. */
    private Fragment tapTile(String label) {
        GridLayout grid = home.findViewById(R.id.cabTypeGrid);
        View[] tile = new View[1];
        assertTrue(waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Keeps the last tile with this label.
                if (label.equals(text(grid.getChildAt(i), R.id.label))) tile[0] = grid.getChildAt(i);
            }
            return tile[0] != null;
        }));
        tile[0].performClick();
        // The form is tagged RideLater in both modes; it is ready once its result list has cards
        // and no progress dialog is up.
        assertTrue(waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag("RideLater");
            RecyclerView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.searchResultsView);
            return list != null && list.getChildCount() > 0 && !waiting();
        }));
        return home.getSupportFragmentManager().findFragmentByTag("RideLater");
    }

    /** Coupon on the form, then Apply on this code in the list; the list, closed again. */
    private Fragment applyCoupon(Fragment form, String code) {
        view(form, R.id.coupon).performClick();
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Coupon") != null));
        Fragment coupons = home.getSupportFragmentManager().findFragmentByTag("Coupon");
        RecyclerView list = (RecyclerView) view(coupons, R.id.couponList);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        // Only rows laid out on screen are searched; Apply is tapped on each of them with this
        // code.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.couponCode).equals(code)) {
                list.getChildAt(i).findViewById(R.id.applyCouponButton).performClick();
            }
        }
        // Lets the coupon list close and the form resume before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return coupons;
    }

    /** Date on the form, then this day in its dialog. */
    private static void pickDate(Fragment form, int day) {
        view(form, R.id.dateLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(day).performClick();
    }

    /** Time on the form, then this time set in the picker. */
    private static void pickTime(Fragment form, int hour, int minute) {
        view(form, R.id.timeText).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The card at this position once the latest search has drawn it. */
    private static View card(Fragment form, int position) {
        RecyclerView list = (RecyclerView) view(form, R.id.searchResultsView);
        // No progress dialog showing means the latest search has finished, so the card belongs to
        // it.
        assertTrue(waitFor(() -> !waiting() && list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Book on the card, then OK on the confirmation. */
    private static void book(Fragment form, int position) {
        card(form, position).findViewById(R.id.book).performClick();
        // Runs the main looper so the confirmation dialog is showing before its OK is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is taken to be the confirmation that Book opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The showing dialog with this title, latest first, or null. */
    private static Dialog dialog(String title) {
        // Walks newest first and skips dialogs not showing or with no title view, so an older
        // dialog with the same title is not returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView t = shown.get(i).isShowing() ? shown.get(i).findViewById(R.id.title) : null;
            if (t != null && title.equals(t.getText().toString())) return shown.get(i);
        }
        return null;
    }

    /** Whether a progress dialog ("Please wait", "Finding your ride") is up. */
    private static boolean waiting() {
        // Any shown dialog that is a ProgressDialog and still showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    private static void settle(long ms) {
        // Waits ms of real time while waitFor keeps polling.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A zone in which it is now noon on the last day of a month, the nearer month end. */
    private static TimeZone monthEnd() {
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = at.getTimeInMillis();
        // Day 0 rolls back to the last day of the previous month, e.g. 10 March gives the last day
        // of February; from the 16th on it is the last day of this month.
        if (at.get(Calendar.DAY_OF_MONTH) <= 15) at.set(Calendar.DAY_OF_MONTH, 0);
        else at.set(Calendar.DAY_OF_MONTH, at.getActualMaximum(Calendar.DAY_OF_MONTH));
        at.set(Calendar.HOUR_OF_DAY, 12);
        at.set(Calendar.MINUTE, 0);
        // The offset is that noon minus now, so now in this zone is noon on that day, e.g. 20
        // April 09:00 UTC gives 30 April 12:00 and an offset of 874,800,000 ms; at most about 16
        // days, which fits in an int.
        return new SimpleTimeZone((int) (at.getTimeInMillis() - now), "MonthEnd");
    }

    /** A zone in which it is now this time of day. */
    private static TimeZone zoneWhereItIs(int hour, int minute) {
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = at.getTimeInMillis(), day = Duration.ofDays(1).toMillis();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        // Wraps the difference into -12 h to +12 h, e.g. at 02:00 UTC for 23:30 the raw +21.5 h
        // becomes -2.5 h, so it is 23:30 of the day before; at 18:00 UTC it is +5.5 h.
        long offset = Math.floorMod(at.getTimeInMillis() - now + day / 2, day) - day / 2;
        return new SimpleTimeZone((int) offset, "At" + hour + minute);
    }

    /** This many days from today at this local time, as the server takes a trip time: in UTC. */
    private static String utc(int days, int hour, int minute) {
        // Works in the default zone, which the tests set before calling; seconds are kept from now
        // but the format leaves them out.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(at.getTime());
    }

    // ---- the rider's account and bookings on the backend stand-in -------------------------------

    /** A new rider, signed up and OTP-verified over HTTP, then stored as SignInActivity stores one. */
    private String signUp() {
        LoginResponse login = signUpVerified("Ravi Booker");
        // Replaces the previous rider's token and email, so later calls act for this rider.
        token = login.getToken();
        email = login.getEmail();
        return email;
    }

    private JsonObject http(String method, String path, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            // Sent as a bearer token only once a rider has signed up.
            if (token != null) c.setRequestProperty("Authorization", "bearer " + token);
            if (!method.equals("GET")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    // A body that is null is sent as an empty JSON object.
                    out.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
                }
            }
            // A reply that is not a JSON object, or an error status, which makes getInputStream
            // throw, fails the test with the path as its message.
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    private BackendServer.Order lastOrder() {
        BackendServer.Order last = null;
        for (BackendServer.Order o : server.orders()) {
            // Keeps the last of this rider's orders in the server's order; null when the rider has
            // none.
            if (o.userId.equals(server.user(email).id)) last = o;
        }
        return last;
    }

    private int orders() {
        int n = 0;
        for (BackendServer.Order o : server.orders()) {
            // Counts only this rider's orders, so a new order shows as a count above the one taken
            // before booking.
            if (o.userId.equals(server.user(email).id)) n++;
        }
        return n;
    }
}
