/*
 * Drives HomeScreen under Robolectric the way a rider would. Each test signs up a verified rider
 * and starts the screen with GPS enabled, with or without a last fix. It then feeds fixes through
 * the shadow LocationManager and picks points in CustomPlacePicker. Assertions read HomeScreen's
 * static state (pickupLocation, currentLatLng, mMap, selectedFilters, availableCategories)
 * alongside its views. The StreetGeocoder shadow answers every reverse lookup with the coordinates
 * written as a road name, which is the text the address checks match.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** The home map's location chain, pickup and drop, ride mode and categories. */
@Config(shadows = HomeMapTest.StreetGeocoder.class)
public class HomeMapTest extends AppTestSupport {

    /**
     * Fixed points used as fixes and picker targets; DEVICE, PICKUP and DROP lie within about ten
     * kilometres of each other, while MYSURU is far from all three.
     */
    static final LatLng DEVICE = new LatLng(12.9716, 77.5946), PICKUP = new LatLng(12.9352, 77.6245),
            DROP = new LatLng(12.9980, 77.5700), MYSURU = new LatLng(12.3000, 76.6500);

    @Before
    public void bengaluruStreets() {
        // The zip is static on the shadow, so each test sets it again; every address the shadow
        // returns carries this one postal code, including the one for MYSURU.
        StreetGeocoder.zip = "560001";
    }

    @Test
    public void fixesMovePickupCameraAndNearbyCabs() {
        signUp();
        ActivityController<HomeScreen> home = openHome(fix(DEVICE, 0));
        assertEquals(DEVICE, HomeScreen.pickupLocation);
        // The pickup text matches the geocoder's four-decimal format of DEVICE, so it shows the
        // reverse lookup for the first fix reached the field; cab markers are found by their title
        // suffix.
        assertTrue(waitFor(() -> "12.9716, 77.5946 Road".equals(text(home.get(), R.id.pickupLocationText)) && cabMarkers().size() > 0));
        LatLng moved = new LatLng(12.9750, 77.6000);
        // The second fix is stamped 6000 ms after the first, so its time is newer than the last
        // known location's.
        shadowOf(locationManager()).simulateLocation(fix(moved, 6000));
        assertTrue(waitFor(() -> moved.equals(HomeScreen.currentLatLng)));
        settle(2000);  // both searches of this fix answer
        assertTrue(near(moved, HomeScreen.mMap.getCameraPosition().target));
        // A later fix moves the camera and currentLatLng but must leave the pickup at the first
        // fix.
        assertEquals(DEVICE, HomeScreen.pickupLocation);
        List<LatLng> cabs = new ArrayList<>();
        for (Marker m : cabMarkers()) cabs.add(m.getPosition());
        // Set and list sizes agree only when no two cab markers share a position, so a second copy
        // of the first search's markers beside the new ones fails here.
        assertEquals("old cab markers stay on the map", new HashSet<>(cabs).size(), cabs.size());
    }

    @Test
    public void pickupAndDropFromPickerDrawRouteAndRecenterKeepsPickup() {
        signUp();
        ActivityController<HomeScreen> home = openHome(fix(DEVICE, 0));
        // Picking replaces the pickup that the fix set with PICKUP.
        pick(home, R.id.pickupLocationText, PICKUP);
        HomeScreen.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PICKUP, 15));  // the user pans away
        // Recenter must bring the camera back to the device fix, not to the picked pickup, and
        // must not overwrite PICKUP.
        click(home.get(), R.id.centerButton);
        assertTrue(waitFor(() -> near(DEVICE, HomeScreen.mMap.getCameraPosition().target)));
        assertEquals(PICKUP, HomeScreen.pickupLocation);
        settleApp();  // the fix's status answers before the drop is chosen, as it does for a user

        pick(home, R.id.dropLocationText, DROP);
        // The pickup text is checked again after the second picker round trip, to show it still
        // holds PICKUP's address.
        assertTrue(waitFor(() -> "12.9980, 77.5700 Road".equals(text(home.get(), R.id.dropLocationText))
                && "12.9352, 77.6245 Road".equals(text(home.get(), R.id.pickupLocationText))));
        assertTrue(waitFor(() -> route() != null));
        List<LatLng> points = route().getPoints();
        // route() takes the newest polyline, so its first and last points must equal the picked
        // pickup and drop within near's tolerance.
        assertTrue(near(PICKUP, points.get(0)) && near(DROP, points.get(points.size() - 1)));
        assertTrue(markerTitles().contains("Pickup") && markerTitles().contains("Drop"));
        settle(1500);
        // Waiting 1.5 s first gives any late answer time to show tiles before asserting there are
        // none.
        assertTrue("tiles before a ride mode was chosen", tiles(home.get()).isEmpty());
    }

    @Test
    public void rideNowInsideTheCityShowsCategoryTilesThatOpenTheForm() {
        signUp();
        ActivityController<HomeScreen> home = openHome(fix(DEVICE, 0));
        pick(home, R.id.dropLocationText, DROP);
        action(home.get(), "Ride Now");
        // With both points inside the city, Ride Now fills the grid; the wait ends once five
        // labels are visible.
        assertTrue(waitFor(() -> tiles(home.get()).size() == 5));
        assertEquals(List.of("BIKE", "AUTO", "MINI", "SEDAN", "SUV"), tiles(home.get()));
        // An in-city drop must not open the outstation prompt.
        assertNull(home.get().getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName()));
        tile(home.get(), "MINI").performClick();
        // The form is looked up by the tag "RideLater" even for Ride Now, and here it must be a
        // RideNowFragment.
        assertTrue(waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("RideLater") instanceof RideNowFragment));
        // Tapping MINI records the lowercase key in the static filter set, and that key must be
        // among the loaded categories.
        assertTrue(HomeScreen.selectedFilters.contains("mini"));
        assertTrue(HomeScreen.availableCategories.containsKey("mini"));
    }

    @Test
    public void dropOutsideTheCityAsksOutstationAndTheChoiceReachesTheForm() {
        signUp();
        ActivityController<HomeScreen> home = openHome(fix(DEVICE, 0));
        // The shadow gives MYSURU the same postal code as the city points, so the outstation
        // prompt cannot be chosen on the zip alone.
        pick(home, R.id.dropLocationText, MYSURU);
        action(home.get(), "Ride Later");
        assertTrue(waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName()) != null));
        // While the prompt is open, the grid shows no tiles.
        assertTrue(tiles(home.get()).isEmpty());
        DialogFragment prompt = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName());
        // One way is chosen and confirmed in the dialog; that choice must show up as the form's
        // own oneway radio button.
        prompt.getDialog().findViewById(R.id.oneway).performClick();
        prompt.getDialog().findViewById(R.id.ok).performClick();
        assertTrue(waitFor(() -> tiles(home.get()).contains("SEDAN")));
        tile(home.get(), "SEDAN").performClick();
        assertTrue(waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("RideLater") instanceof RideLaterFragment2));
        Fragment form = home.get().getSupportFragmentManager().findFragmentByTag("RideLater");
        // The fragment's view may not exist yet when the tag first matches, so the radio button is
        // read only once getView is non-null.
        assertTrue(waitFor(() -> form.getView() != null));
        assertTrue(((RadioButton) form.getView().findViewById(R.id.oneway)).isChecked());
    }

    @Test
    public void rideModeWithoutPickupOrDropAnswersWithItsSnackbar() {
        signUp();
        // No last fix is set, so the screen starts with neither a pickup nor a drop.
        ActivityController<HomeScreen> home = startHome(null);
        action(home.get(), "Ride Now");
        assertEquals("Please enter Pickup and Drop locations", snackbar(home.get()));
        // A fix supplies the pickup; the drop is still missing, so the second message names only
        // the drop.
        shadowOf(locationManager()).simulateLocation(fix(DEVICE, 0));
        assertTrue(waitFor(() -> HomeScreen.pickupLocation != null));
        action(home.get(), "Ride Later");
        assertEquals("Please enter Drop location", snackbar(home.get()));
        assertTrue(tiles(home.get()).isEmpty());
    }

    @Test
    public void dropChosenBeforeAnyFixShowsItsAddressAndALaterFixBecomesThePickup() {
        signUp();
        ActivityController<HomeScreen> home = startHome(null);
        pick(home, R.id.dropLocationText, DROP);
        assertTrue(waitFor(() -> "12.9980, 77.5700 Road".equals(text(home.get(), R.id.dropLocationText))));
        shadowOf(locationManager()).simulateLocation(fix(DEVICE, 0));
        // The first fix to arrive after the drop was set must still become the pickup.
        assertTrue(waitFor(() -> DEVICE.equals(HomeScreen.pickupLocation)));
    }

    @Test
    public void recenterKeepsOneLocationCallbackAndClosingTheScreenStopsIt() {
        signUp();
        ActivityController<HomeScreen> home = openHome(fix(DEVICE, 0));
        click(home.get(), R.id.centerButton);
        assertTrue(waitFor(() -> near(DEVICE, HomeScreen.mMap.getCameraPosition().target)));
        // Recenter must not register a second GPS listener, or each fix would be handled twice.
        assertEquals("fixes handled more than once", 1, gpsListeners());
        home.pause().stop().destroy();
        // Destroying the activity must remove its GPS listener.
        assertEquals("GPS kept on for the closed screen", 0, gpsListeners());
    }

    // ---- the home screen as the user sees it ----------------------------------------------------

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean near(LatLng a, LatLng b) {
        // Coordinates match within 1e-5 degrees on each axis, about a metre, which absorbs
        // floating-point rounding between a point that was set and the camera target.
        return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }

    /** Runs the main looper for this long while the network answers. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition ignores app state and turns true only after the deadline.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static List<Marker> cabMarkers() {
        List<Marker> out = new ArrayList<>();
        for (Marker m : HomeScreen.mMap.getMarkers()) {
            // Cab markers are told apart from the Pickup and Drop markers by a title ending in "
            // min"; untitled markers are skipped.
            if (m.getTitle() != null && m.getTitle().endsWith(" min")) out.add(m);
        }
        return out;
    }

    static List<String> markerTitles() {
        List<String> out = new ArrayList<>();
        for (Marker m : HomeScreen.mMap.getMarkers()) out.add(m.getTitle());
        return out;
    }

    static Polyline route() {
        List<Polyline> lines = HomeScreen.mMap.getPolylines();
        // The newest polyline counts as the route; null while none is drawn.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    /** Taps the action of the home row with this label. */
    static void action(HomeScreen home, String label) {
        RecyclerView row = home.findViewById(R.id.recyclerview_homepage);
        // Waits until the RecyclerView has children; if none appear, the loop finds nothing and
        // the AssertionError below is thrown.
        waitFor(() -> row.getChildCount() > 0);
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            // Only attached children are searched, so an item scrolled out of the row would not be
            // found.
            if (label.equals(((TextView) item.findViewById(R.id.tv_existinghome_rvitem)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    static List<String> tiles(HomeScreen home) {
        GridLayout grid = home.findViewById(R.id.cabTypeGrid);
        List<String> out = new ArrayList<>();
        // Visibility of the grid is part of the loop condition, so a hidden grid yields an empty
        // list; hidden labels in a visible grid are also skipped, leaving the visible labels in
        // grid order.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.label);
            if (label.getVisibility() == View.VISIBLE) out.add(label.getText().toString());
        }
        return out;
    }

    static View tile(HomeScreen home, String label) {
        GridLayout grid = home.findViewById(R.id.cabTypeGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Unlike tiles, this ignores visibility and returns the first child whose label
            // matches.
            if (label.equals(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString())) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile " + label);
    }

    /** The text of the snackbar now showing, or null. */
    static String snackbar(Activity a) {
        // The wait's outcome is ignored; if no snackbar appears, the second lookup and so this
        // method return null.
        waitFor(() -> find(a.getWindow().getDecorView(), R.id.snackbar_text) != null);
        TextView t = find(a.getWindow().getDecorView(), R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    static TextView find(View v, int id) {
        // Depth-first search from the given view; the first TextView with the id wins.
        if (v.getId() == id && v instanceof TextView) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), id);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps a location field, moves the picker's map to the point, confirms, and comes back to home. */
    static void pick(ActivityController<HomeScreen> home, int field, LatLng point) {
        click(home.get(), field);
        // Home is paused and stopped before the picker is used, as happens when the picker covers
        // it.
        home.pause().stop();
        // follow gives the activity that the field's tap started, which must be the picker.
        CustomPlacePicker picker = (CustomPlacePicker) follow(home.get());
        assertTrue(waitFor(() -> picker.map != null));
        picker.map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        // An address ending in "Road" shows the geocoder has answered for the new centre before
        // confirming.
        assertTrue(waitFor(() -> text(picker, R.id.pickerAddress).endsWith("Road")));
        click(picker, R.id.pickerConfirm);
        // Confirming must finish the picker; home is then restarted and resumed to come back to
        // it.
        assertTrue(picker.isFinishing());
        home.restart().resume();
    }

    // ---- how a test gets a signed-in user and HomeScreen with a GPS fix ------------------------

    /** A new, OTP-verified rider stored as SignInActivity stores one (AppTestSupport.signUpVerified); returns the email. */
    static String signUp() {
        return signUpVerified("Rider").getEmail();
    }

    /** startHome with this fix, until the fix has become the pickup point. */
    static ActivityController<HomeScreen> openHome(Location fix) {
        ActivityController<HomeScreen> home = startHome(fix);
        assertTrue("no fix reached HomeScreen", waitFor(() -> HomeScreen.pickupLocation != null));
        return home;
    }

    /** Grants the permissions, turns GPS on (with a last fix if given) and starts HomeScreen as a fresh process would. */
    static ActivityController<HomeScreen> startHome(Location fix) {
        return startHome(fix, new Intent(app(), HomeScreen.class));
    }

    static ActivityController<HomeScreen> startHome(Location fix, Intent intent) {
        grantAll();
        // Clears the static API client any earlier HomeScreen may have left, so this launch builds
        // its own.
        HomeScreen.mGoogleApiClient = null;
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A null fix leaves no last known location, so the screen starts without a pickup.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // setup runs create, start, post-create, resume and visible in one call.
        return Robolectric.buildActivity(HomeScreen.class, intent).setup();
    }

    /** How many location listeners the GPS provider has. */
    static int gpsListeners() {
        return shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location fix(LatLng at, long later) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at.latitude);
        l.setLongitude(at.longitude);
        l.setAccuracy(5);
        // Accuracy is 5 m and the time is now plus later ms, so later = 6000 stamps a fix six
        // seconds ahead of one made with 0.
        l.setTime(System.currentTimeMillis() + later);
        return l;
    }

    /** A geocoder that knows every street: "<lat>, <lng> Road" in the zip code set here. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        static String zip;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            // Four decimals in Locale.US, so DEVICE reads "12.9716, 77.5946 Road" whatever the
            // default locale is.
            a.setAddressLine(0, String.format(Locale.US, "%.4f, %.4f Road", lat, lng));
            a.setPostalCode(zip);
            // One address is returned whatever max asks for.
            return Collections.singletonList(a);
        }
    }
}
