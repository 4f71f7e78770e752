/*
 * Robolectric tests that take a booked ride through the home screen's tracking fragment and
 * exercise two of its actions: choosing a new drop point in CustomPlacePicker, and opening the SOS
 * page. Each test signs in, books and resumes a ride through RideTrackingTest's static helpers,
 * and waits for the confirmed status before tapping anything. Activity and permission results are
 * handed back to the home screen by hand through Robolectric shadows. The picked point is then
 * checked against the order held by the in-process BackendServer. After each test the tracking
 * fragment's static polling executor is shut down.
 */
package com.veldavel.ozonerider;

import static com.veldavel.ozonerider.RideTrackingTest.book;
import static com.veldavel.ozonerider.RideTrackingTest.drainStarted;
import static com.veldavel.ozonerider.RideTrackingTest.home;
import static com.veldavel.ozonerider.RideTrackingTest.signIn;
import static com.veldavel.ozonerider.RideTrackingTest.text;
import static com.veldavel.ozonerider.RideTrackingTest.tracking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** During the ride: a new drop point through the place picker, and the SOS page. */
public class RideDropAndSosTest extends AppTestSupport {

    @Test
    public void newDropPointChosenDuringTheRide() throws Exception {
        String id = book(signIn());
        HomeScreen home = home(null);
        home.resumeRide(id);
        assertTrue(waitFor(() -> "Trip is confirmed!".equals(text(home, R.id.trackingStatus))));
        drainStarted(home);
        tracking(home).getView().findViewById(R.id.setDropLocation).performClick();
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The picker must be started with request code 1016 and the "newdrop" flag; a different
        // code or flag fails the test here.
        assertEquals(1016, pick.requestCode);
        assertEquals("newdrop", pick.intent.getStringExtra("flag"));

        CustomPlacePicker picker = launch(CustomPlacePicker.class, pick.intent);
        assertTrue(waitFor(() -> picker.map != null));
        picker.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.9279, 77.6271), 16)); // the rider drags the map
        // This wait is not asserted, so confirm is pressed even if no pin address has arrived in
        // time.
        waitFor(() -> picker.pinAddress != null);
        click(picker, R.id.pickerConfirm);
        Intent result = shadowOf(picker).getResultIntent();
        // Robolectric does not pass a finished activity's result back to its caller, so the
        // picker's result code and intent are delivered to the home screen here.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), result);

        assertTrue(waitFor(() -> "Trip Destination Updated".equals(ShadowToast.getTextOfLatestToast())));
        // The picker returns the point as Gson JSON in the "latlng" extra, and the server must
        // hold those exact coordinates as the new destination.
        LatLng chosen = new Gson().fromJson(result.getStringExtra("latlng"), LatLng.class);
        BackendServer.Order order = server.order(id);
        assertEquals(chosen.latitude, order.destination[0], 1e-9);
        assertEquals(chosen.longitude, order.destination[1], 1e-9);
        assertEquals("rider", order.changedBy);
        assertEquals(result.getStringExtra("address"), text(home, R.id.dropLocationText));

        // A drop chosen again, and the rider opens Loyalty & Rewards before the server answers.
        tracking(home).getView().findViewById(R.id.setDropLocation).performClick();
        // The second pick reuses the first picker's result and result code, so the same drop is
        // sent again.
        pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), result);
        home.findViewById(R.id.referral).performClick();
        // Running pending transactions now removes the tracking fragment before the server has
        // answered; settleApp then lets that answer arrive, and the test fails if handling it
        // breaks the app.
        home.getSupportFragmentManager().executePendingTransactions();
        assertNull(tracking(home));
        settleApp();
    }

    @Test
    public void sosDuringTheRideAsksForContactsAndOpensThePicker() throws Exception {
        String id = book(signIn());
        HomeScreen home = home(null);
        home.resumeRide(id);
        assertTrue(waitFor(() -> "Trip is confirmed!".equals(text(home, R.id.trackingStatus))));
        tracking(home).getView().findViewById(R.id.sosButton).performClick();
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("SOS_TRIP") != null));
        // The SOS page asks for the contacts permission with request code 333.
        assertEquals(333, shadowOf(home).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.READ_CONTACTS);
        drainStarted(home);
        // Robolectric does not call onRequestPermissionsResult itself, so the grant is made in the
        // shadow first and the callback is then invoked by hand.
        home.onRequestPermissionsResult(333, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The contact picker is started with the same code, 333, that the permission request used.
        assertEquals(333, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());

        // Back from the SOS page, the ride is tracked again.
        Fragment before = tracking(home);
        home.onBackPressed();
        // Going back must create a new tracking fragment, not reattach the old one, and polling
        // must reach an " in progress" status.
        assertTrue(waitFor(() -> tracking(home) != before && text(home, R.id.trackingStatus).endsWith(" in progress")));
        // The static CabTrackingFragment.instance must follow the newly shown fragment.
        assertSame(tracking(home), CabTrackingFragment.instance);
        assertFalse(home.getSupportFragmentManager().findFragmentByTag("SOS_TRIP").isAdded());
    }

    /**
     * Closing the polling executor here keeps its thread from running into later tests.
     */
    @After
    public void stopPolling() {
        if (CabTrackingFragment.statusUpdateService != null) {
            CabTrackingFragment.statusUpdateService.shutdownNow();
        }
    }
}
