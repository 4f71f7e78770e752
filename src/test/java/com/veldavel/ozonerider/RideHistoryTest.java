/*
 * Robolectric tests of the ride history opened from the drawer: how rides are split between its
 * ongoing and completed lists, and what tapping each kind of card does. Each test signs up a
 * rider, opens HomeScreen with a GPS fix at LAT/LNG, and then books rides directly through the
 * app's RestService against the in-process BackendServer. Rides are booked after the home screen
 * is open but before the history is, so the history's first load sees all of them. The ongoing
 * list is rideHistoryContainer1 and the completed list is rideHistoryContainer2. Some tests bind a
 * card to another position, as recycling would, to check that no state from the earlier ride is
 * left on it.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.models.CancelCabRequest;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.BackendServer;

/** Ride history from the drawer, its two lists and what each card does. */
@Config(qualifiers = "w400dp-h1200dp")
public class RideHistoryTest extends AppTestSupport {
    /**
     * Serves both as the GPS fix and as the pickup of every ride these tests book.
     */
    private static final double LAT = 12.9716, LNG = 77.5946;

    @Test
    public void ongoingAndCompletedListsSplitTheRidesNewestFirst() throws Exception {
        HomeScreen home = openHome();
        // Six rides are booked in this order, so the newest, running, should head the ongoing
        // list.
        String done = completedRide(), cancelled = cancelledRide(), scheduled = prebook(24 * 60),
                confirmed = prebook(30), accepted = rideNow(0), running = rideNow(2);
        List<String> ongoing = cards(openHistory(home), 4);
        // Both rides now show TRACK RIDE; the prebooked rides show CONFIRMED when due in 30
        // minutes and SCHEDULED when due in a day, all in reverse booking order.
        assertEquals(Arrays.asList(trip(running) + " TRACK RIDE >", trip(accepted) + " TRACK RIDE >",
                trip(confirmed) + " CONFIRMED >", trip(scheduled) + " SCHEDULED >"), ongoing);
        click(home, R.id.completedRidesTab);
        // The done ride was booked before the cancelled one, so the cancelled one comes first.
        assertEquals(Arrays.asList(trip(cancelled) + " CANCELED", trip(done) + " COMPLETED"),
                cards(home.findViewById(R.id.rideHistoryContainer2), 2));
    }

    @Test
    public void scheduledRideIsCancelledFromItsCard() throws Exception {
        HomeScreen home = openHome();
        String scheduled = prebook(24 * 60);
        RecyclerView list = openHistory(home);
        cards(list, 1);
        Fragment shown = home.getSupportFragmentManager().findFragmentByTag("RideHistory");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("CANCEL RIDE", ((TextView) info.findViewById(R.id.okButton)).getText().toString());
        // The first dialog offers CANCEL RIDE, and the ok button of the second dialog it opens
        // confirms the cancellation.
        info.findViewById(R.id.okButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // The history is loaded again, and the cancelled ride has left the ongoing list.
        assertTrue(waitFor(() -> "No ongoing rides".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(ShadowToast.showedToast("Advanced Booking has been cancelled"));
        assertEquals("rider_canceled", server.order(scheduled).status);
        // After the cancellation the history is shown by a new fragment instance, not a refreshed
        // copy of the old one.
        assertNotSame(shown, home.getSupportFragmentManager().findFragmentByTag("RideHistory"));
    }

    @Test
    public void confirmedRideShowsItsDriverAndARunningRideResumesTracking() throws Exception {
        HomeScreen home = openHome();
        String confirmed = prebook(30), running = rideNow(2);
        RecyclerView list = openHistory(home);
        cards(list, 2);
        // Position 1 holds the confirmed ride, booked before the running one at position 0.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The driver dialog appears only after an asynchronous load, so the test waits for its
        // call button.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.callButton) != null));
        Dialog driver = ShadowDialog.getLatestDialog();
        BackendServer.Order order = server.order(confirmed);
        assertEquals(order.driver.get("name").getAsString(), text(driver.findViewById(R.id.name)));
        assertEquals(order.vehicle.get("license_plate").getAsString(), text(driver.findViewById(R.id.reg)));
        driver.findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent must carry the driver's phone number from the server order as a tel:
        // URI.
        assertEquals("tel:" + order.driver.get("phone_number").getAsString(), dial.getDataString());

        // On a running ride only the status label resumes tracking, and the ride's order id must
        // then be first in the stored trip details.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rideStatus).performClick();
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("CabTracking") != null));
        assertEquals(server.order(running).id, SharedPrefs.getInstance(app()).getTripDetails()[0]);
    }

    @Test
    public void completedRideOpensWithItsBillAndRoute() throws Exception {
        HomeScreen home = openHome();
        String done = completedRide();
        openHistory(home);
        click(home, R.id.completedRidesTab);
        RecyclerView list = home.findViewById(R.id.rideHistoryContainer2);
        cards(list, 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        // As on a device, the extras reach the screen through a parcel.
        Intent sent = shadowOf(home).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The GPS listener count is taken before the screen opens, so the check after it closes
        // shows whether the screen removed every listener it added.
        int gps = gpsListeners();
        ActivityController<ShowCompleteRideActivity> screen = Robolectric.buildActivity(ShowCompleteRideActivity.class, received).setup();
        ShowCompleteRideActivity ride = screen.get();

        BackendServer.Order order = server.order(done);
        assertEquals(trip(done), text(ride.findViewById(R.id.rideId)));
        // The fare is the rupee sign, a space and Java's text form of the double; a total of 250
        // gives "₹ 250.0".
        assertEquals("\u20B9 " + order.bill.get("total_bill").getAsDouble(), text(ride.findViewById(R.id.fare)));
        assertEquals("Veldavel Cabs", text(ride.findViewById(R.id.vendorName)));
        ShadowWebView invoice = shadowOf((WebView) ride.findViewById(R.id.invoiceView));
        assertEquals(order.receipt, invoice.getLastLoadDataWithBaseURL().data);
        assertTrue(waitFor(() -> ride.mMap != null && ride.mMap.getPolylines().size() == 1));
        // The markers are in the order pickup, then destination.
        assertEquals(2, ride.mMap.getMarkers().size());
        assertEquals(order.pickup[0], ride.mMap.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(order.destination[1], ride.mMap.getMarkers().get(1).getPosition().longitude, 1e-6);

        // Back closes the screen, and its GPS updates stop with it
        ride.onBackPressed();
        // onBackPressed alone does not run the lifecycle under Robolectric, so the controller
        // takes the screen through pause, stop and destroy.
        screen.pause().stop().destroy();
        assertEquals(gps, gpsListeners());
    }

    @Test
    public void aRecycledCardDropsThePreviousRidesTapAction() throws Exception {
        HomeScreen home = openHome();
        completedRide();
        cancelledRide();
        prebook(24 * 60);
        rideNow(-1);
        RecyclerView ongoing = openHistory(home);
        // Only two of the four rides are ongoing: the waiting ride, the newest, at position 0, and
        // the scheduled ride at position 1.
        cards(ongoing, 2);
        // The scheduled ride's card shown again for the ride still looking for a driver
        RecyclerView.ViewHolder card = ongoing.findViewHolderForAdapterPosition(1);
        ongoing.getAdapter().bindViewHolder(card, 0);
        // performClick returns false when no click listener is set, so the waiting ride's card
        // must have no tap action at all.
        assertFalse("the card still cancels the scheduled ride", card.itemView.performClick());

        click(home, R.id.completedRidesTab);
        RecyclerView completed = home.findViewById(R.id.rideHistoryContainer2);
        cards(completed, 2);
        // The completed ride's card shown again for the cancelled one
        card = completed.findViewHolderForAdapterPosition(1);
        // Position 1 of the completed list is the completed ride, whose card shows its invoice;
        // position 0 is the cancelled ride.
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.invoiceView).getVisibility());
        completed.getAdapter().bindViewHolder(card, 0);
        assertFalse("the card still opens the completed ride", card.itemView.performClick());
        assertEquals("the completed ride's invoice stays on the card", View.GONE, card.itemView.findViewById(R.id.invoiceView).getVisibility());
    }

    @Test
    public void aRecycledCardShowsNoneOfThePreviousRidesAddresses() throws Exception {
        HomeScreen home = openHome();
        prebook(24 * 60);
        rideNow(-1);
        RecyclerView ongoing = openHistory(home);
        cards(ongoing, 2);
        RecyclerView.ViewHolder card = ongoing.findViewHolderForAdapterPosition(1);
        // Expanding the card shows its trip addresses; binding it to another ride must collapse
        // them again.
        card.itemView.findViewById(R.id.moreDetails).performClick();
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.tripLocations).getVisibility());
        // The expanded card of the scheduled ride shown again for the other ride
        ongoing.getAdapter().bindViewHolder(card, 0);
        assertEquals("the previous ride's addresses stay", View.GONE, card.itemView.findViewById(R.id.tripLocations).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.moreDetails).getVisibility());
    }

    @Test
    public void leavingTheHistoryBeforeTheCompletedListAnswersKeepsTheAppRunning() throws Exception {
        HomeScreen home = openHome();
        openHistory(home);
        assertTrue(waitFor(() -> "No ongoing rides".equals(ShadowToast.getTextOfLatestToast())));
        // The backend answers only once the user has gone back to the map
        synchronized (server) {
            click(home, R.id.completedRidesTab);
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(home.getSupportFragmentManager().findFragmentByTag("RideHistory"));
        settleApp();
        // Once the reply arrives after the history has closed, it must not raise the empty-list
        // toast.
        assertFalse(ShadowToast.showedToast("No rides to show"));
    }

    /** The tracking screen a card resumed polls on its own thread; it stops with the test. */
    @After
    public void stopTracking() {
        if (CabTrackingFragment.statusUpdateService != null) {
            CabTrackingFragment.statusUpdateService.shutdownNow();
        }
    }

    // ---- the rider, the home screen and the history screen -------------------------------------

    private static HomeScreen openHome() throws Exception {
        // Permissions are granted and the GPS fix is set before the home screen is launched.
        signUpVerified("Rider");
        grantAll();
        // The field is static, so clearing it here keeps a client from an earlier test out of this
        // launch.
        HomeScreen.mGoogleApiClient = null;
        gpsFixAt(LAT, LNG);
        HomeScreen home = launch(HomeScreen.class, new Intent(app(), HomeScreen.class));
        // The static pickup location is set from the GPS fix; the tests wait for it before booking
        // anything.
        assertTrue(waitFor(() -> HomeScreen.pickupLocation != null));
        return home;
    }

    /** How many location listeners the GPS provider has. */
    private static int gpsListeners() {
        // Reads the shadow LocationManager's registered listeners for the GPS provider only.
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    private static RecyclerView openHistory(HomeScreen home) {
        click(home, R.id.rides);
        assertTrue(waitFor(() -> home.findViewById(R.id.rideHistoryContainer1) != null));
        return home.findViewById(R.id.rideHistoryContainer1);
    }

    /** "Trip # N STATUS" of each card, once the list shows this many. */
    private static List<String> cards(RecyclerView list, int count) {
        // The screen is set 1200dp tall so every card in these tests can be laid out; a holder
        // stays null until its card is laid out, so the wait also requires the last position's
        // holder.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(count - 1) != null));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            out.add(text(card.findViewById(R.id.rideId)) + " " + text(card.findViewById(R.id.rideStatus)));
        }
        return out;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String trip(String bookingId) {
        // Cards show the server's orderId, not the booking id the tests keep.
        return "Trip # " + server.order(bookingId).orderId;
    }

    // ---- rides, booked through the app's RestService as its booking screens send them ---------

    private static RestService rest() {
        return RestClient.getRestService(app());
    }

    /**
     * Each ride runs from LAT/LNG to one fixed destination as a cash sedan; the trip time is UTC
     * at minute precision, so minutesAhead 30 gives now plus 1800 seconds, formatted as
     * yyyy-MM-ddTHH:mmZ.
     */
    private static PrebookRequest request(long minutesAhead) {
        PrebookRequest r = new PrebookRequest();
        r.setPickup(new TWLocation2(LAT, LNG));
        r.setDestination(new TWLocation2(12.9352, 77.6245));
        r.setCategory("sedan");
        r.setVendorId("5d1dc7f776eef409bc5287f5");
        r.setPaymentMethod("cash");
        r.setTripTime(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plusSeconds(minutesAhead * 60)));
        return r;
    }

    /** A ride later, due in this many minutes; its booking id. */
    private static String prebook(long minutesAhead) throws Exception {
        // The prebook reply is not read; the booking id is taken from the server's last order, so
        // this booking must be the newest one there.
        rest().prebookRequest(request(minutesAhead)).execute();
        Thread.sleep(5);
        List<BackendServer.Order> all = server.orders();
        return all.get(all.size() - 1).id;
    }

    /** A ride now, accepted by a driver and then tracked this many times (-1: still waiting). */
    private static String rideNow(int polls) throws Exception {
        String id = rest().bookNowRequest(request(0)).execute().body().getId();
        // With -1 the trip data call is skipped, so no driver accepts the ride and it stays
        // waiting.
        if (polls >= 0) {
            JsonObject order = new JsonObject();
            order.addProperty("order_id", id);
            rest().bookNowTripData(order).execute();
        }
        // Each trackCab call is one tracking poll on the server.
        for (int i = 0; i < polls; i++) rest().trackCab(id).execute();
        Thread.sleep(5);
        return id;
    }

    /** A ride now taken to its end: accepted, then arrived, started and ended on three polls. */
    private static String completedRide() throws Exception {
        return rideNow(3);
    }

    private static String cancelledRide() throws Exception {
        // Only a ride still waiting for a driver is cancelled, with status rider_canceled and a
        // single reason.
        String id = rideNow(-1);
        CancelCabRequest cancel = new CancelCabRequest();
        cancel.setId(id);
        cancel.setStatus("rider_canceled");
        cancel.setCancelReason(new HashSet<>(Arrays.asList("Changed my plans")));
        rest().cancelCab(id, cancel).execute();
        return id;
    }
}
