/*
 * Checks the drawer logout path on HomeScreen. A verified rider is stored and permissions and GPS
 * are set up as HomeMapTest's startHome does. The toolbar's navigation button then opens the
 * drawer, and the logout entry is tapped twice. The first confirm is cancelled and must keep the
 * session; the second is accepted and must finish the screen, start LoginActivity and clear the
 * stored token and email.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Logout from HomeScreen's drawer. */
public class LogoutTest extends AppTestSupport {

    @Test
    public void drawerLogoutAsksThenClearsTheSessionAndOpensLogin() {
        signUpVerified("Logout Rider");
        grantAll();
        // Clears the static API client left by any earlier HomeScreen, as HomeMapTest's startHome
        // does.
        HomeScreen.mGoogleApiClient = null;
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeScreen home = launch(HomeScreen.class, new Intent(app(), HomeScreen.class));

        // The toolbar's menu button starts the drawer's slide; Robolectric draws no frames to finish it.
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // A one-slot array lets the listener record the latest drawer state.
        int[] state = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertNotNull("no menu button on the toolbar", toolbar.getNavigationIcon());
        // Clicks each ImageButton child of the toolbar, which includes the navigation button whose
        // icon was checked above.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Any non-idle state shows the click started opening the drawer.
        assertNotEquals(DrawerLayout.STATE_IDLE, state[0]);

        AlertDialog confirm = confirmLogout(home);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dismissal and any posted work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(home.isFinishing());
        // Cancelling must leave the dialog closed, the screen open and the token stored.
        assertNotNull(SharedPrefs.getInstance(app()).getAuthToken());

        confirm = confirmLogout(home);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(SharedPrefs.getInstance(app()).getAuthToken());
        assertNull(SharedPrefs.getInstance(app()).getEmail());
    }

    /** Taps the drawer's logout entry and returns the confirm dialog it opens 250 ms later. */
    private static AlertDialog confirmLogout(HomeScreen home) {
        // Clears Robolectric's dialog record so getLatestDialog can only return a dialog this tap
        // opens, not the previous confirm.
        ShadowDialog.reset();
        // Waits until the drawer's logout view exists before clicking it.
        assertTrue(waitFor(() -> home.findViewById(R.id.logout) != null));
        click(home, R.id.logout);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to logout?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
