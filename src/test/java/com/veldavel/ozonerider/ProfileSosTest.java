/*
 * Drives HomeScreen's drawer under Robolectric against the BackendServer held in server, and
 * checks the profile page, the avatar upload and the SOS contact list. Each test starts in
 * openHome, which signs up a verified rider and clears the statics an earlier HomeScreen of this
 * JVM leaves set. SOS contacts come in through choose, which adds a row to the Contacts provider's
 * shared list and answers the ACTION_PICK intent with that row's index. openSos and pick then wait
 * for one more GETSOS log entry, the sign that the app has merged the server's list again. The
 * tests that leave a page early do the tap and the back press inside a block synchronized on
 * server, so the reply comes after the page is gone.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.models.ContactDetails;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.models.SosData;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.BackendServer;

/** Profile and avatar, and SOS contacts: both from HomeScreen's drawer. */
public class ProfileSosTest extends AppTestSupport {

    @Test
    public void profileShowsTheAccountAndUploadsTheChosenPicture() throws Exception {
        HomeScreen home = openHome();
        // The server's record for the signed-in rider; its fields are what the profile views must
        // show and what the upload must change.
        BackendServer.User me = server.user(SharedPrefs.getInstance(app()).getEmail());
        click(home, R.id.profile);
        // The name check is also the wait for the profile reply, so email and phone are read
        // straight after it.
        assertTrue(waitFor(() -> home.findViewById(R.id.name) != null && me.name.equals(text(home, R.id.name))));
        assertEquals(me.email, text(home, R.id.email));
        assertEquals(me.phone, text(home, R.id.phone));

        // The bytes served for the chosen image; the server must store exactly these, byte for
        // byte.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri chosen = Uri.parse("content://media/external/images/media/42");
        // Makes the content resolver hand out these bytes whenever the app opens this URI.
        shadowOf(app().getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(picture));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(home, R.id.imageUpload);
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Answers the chooser as if the user had picked the registered image.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));

        // The upload finishes off the main thread, so the toast is waited for rather than read at
        // once.
        assertTrue(waitFor(() -> "Profile pic updated".equals(ShadowToast.getTextOfLatestToast())));
        assertArrayEquals(picture, me.avatar);
        assertTrue(waitFor(() -> SharedPrefs.getInstance(app()).getPictureUrl() != null));
        // The stored picture URL must point at this rider's avatar, e.g. one containing "avatar/"
        // followed by me.id.
        assertTrue(SharedPrefs.getInstance(app()).getPictureUrl().contains("avatar/" + me.id));
    }

    @Test
    public void aPictureThatCannotBeReadIsNotUploaded() throws Exception {
        HomeScreen home = openHome();
        click(home, R.id.profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.email) != null && !text(home, R.id.email).isEmpty()));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(home, R.id.imageUpload);
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // A file URI in the cache directory that is never created, so opening it fails.
        Uri gone = Uri.fromFile(new File(app().getCacheDir(), "deleted.png"));
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gone));
        // Read straight after receiveResult with no wait: the failure must be reported before any
        // upload starts.
        assertEquals("Could not read selected file", ShadowToast.getTextOfLatestToast());
        // The server still has no avatar for the rider.
        assertNull(server.user(SharedPrefs.getInstance(app()).getEmail()).avatar);
        // The upload's progress dialog does not stay up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog != null && dialog.isShowing());
    }

    @Test
    public void leavingTheProfileBeforeItLoadsKeepsTheAppRunning() throws Exception {
        HomeScreen home = openHome();
        // Back before the profile arrives
        synchronized (server) {
            click(home, R.id.profile);
            home.onBackPressed();
        }
        // Lets the held profile reply reach the app after the back press; the test passes only if
        // nothing throws and the Profile fragment is gone.
        settleApp();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Profile"));
    }

    @Test
    public void sosContactIsPickedListedCalledAndRemoved() throws Exception {
        HomeScreen home = openHome();
        BackendServer.User me = server.user(SharedPrefs.getInstance(app()).getEmail());
        RecyclerView list = openSos(home);
        // A newly signed-up rider has no SOS contacts.
        assertEquals(0, list.getAdapter().getItemCount());

        // pick returns after the save and the following merge, and rows then waits for exactly one
        // row.
        pick(home, "Mum", "98450 12345");
        assertEquals(Arrays.asList("Mum 98450 12345"), rows(list, 1));
        // The number goes to the server as the contact provider gave it, space included.
        assertEquals("98450 12345", me.sos.get(0).number);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sosContactCall).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number unchanged after "tel:".
        assertEquals("tel:98450 12345", dial.getDataString());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sosContactRemove).performClick();
        // Removal is asynchronous, so both the server's list and the adapter are waited for.
        assertTrue(waitFor(() -> me.sos.isEmpty() && list.getAdapter().getItemCount() == 0));
        assertTrue(ShadowToast.showedToast("Contact removed"));
    }

    @Test
    public void contactsMergeWithTheServersListOnePerNumber() throws Exception {
        HomeScreen home = openHome();
        BackendServer.User me = server.user(SharedPrefs.getInstance(app()).getEmail());
        // Saved earlier, e.g. on another phone
        SosData saved = new SosData();
        saved.getSosList().add(new ContactDetails("9000012345", "Dad"));
        rest().postSOS(saved).execute();

        RecyclerView list = openSos(home);
        // Before any pick, the page shows the contact saved on the server.
        assertEquals(Arrays.asList("Dad 9000012345"), rows(list, 1));
        // Picking Dad again adds nothing: his number is already in the list.
        pick(home, "Dad", "9000012345");
        pick(home, "Sis", "9000067890");
        // Sister has the same number as Sis, so the row keeps the first name, Sis, and the list
        // stays at two rows.
        pick(home, "Sister", "9000067890");
        List<String> shown = rows(list, 2);
        assertTrue(shown.toString(), shown.contains("Dad 9000012345") && shown.contains("Sis 9000067890"));
        // The server's list matches the screen: one entry per number, two in all.
        assertEquals(2, me.sos.size());
    }

    @Test
    public void leavingSosBeforeTheServerAnswersKeepsTheAppRunning() throws Exception {
        HomeScreen home = openHome();
        BackendServer.User me = server.user(SharedPrefs.getInstance(app()).getEmail());
        SosData saved = new SosData();
        saved.getSosList().add(new ContactDetails("9000012345", "Dad"));
        rest().postSOS(saved).execute();
        // Back before the server's list arrives
        synchronized (server) {
            click(home, R.id.sos);
            home.onBackPressed();
        }
        // The held GET reply is delivered after the page is gone; this must not crash.
        settleApp();
        // Back before the picked contact's save is answered
        openSos(home);
        synchronized (server) {
            // choose is used rather than pick because pick waits for a merge, which cannot come
            // while this block holds server.
            choose(home, "Mum", "98450 12345");
            home.onBackPressed();
        }
        settleApp();
        // The contact picked just before leaving still reaches the server: Dad plus Mum.
        assertEquals(2, me.sos.size());
    }

    // ---- the device's contacts and the picker's answer ----------------------------------------

    /** The contacts provider of the device, one row per data id. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared by every choose call; rows only grow, and a row's index is its data id, so each
         * pick gets a new id.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always these three columns and one row, whatever projection, selection or order is
            // asked for.
            MatrixCursor c = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            // The last path segment is the index into rows, e.g. ".../phones/2" reads the third
            // row; a segment that is not a number throws NumberFormatException.
            String[] row = rows.get(Integer.parseInt(uri.getLastPathSegment()));
            c.addRow(new Object[]{uri.getLastPathSegment(), row[0], row[1]});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a single phone entry.
            return Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the SOS page from the drawer; its list, once the server's list has been merged in. */
    private static RecyclerView openSos(HomeScreen home) {
        // The GETSOS count before the tap; a later, larger count means a merge logged after this
        // call.
        int merged = ShadowLog.getLogsForTag("GETSOS").size();
        click(home, R.id.sos);
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("GETSOS").size() > merged));
        return home.findViewById(R.id.list);
    }

    /** Taps the add button, answers the contact picker with this contact, and waits for the list saved and merged again. */
    private static void pick(HomeScreen home, String name, String number) {
        int merged = ShadowLog.getLogsForTag("GETSOS").size();
        choose(home, name, number);
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("GETSOS").size() > merged));
    }

    /** Taps the add button and answers the contact picker with this contact. */
    private static void choose(HomeScreen home, String name, String number) {
        // Registers the provider under the contacts authority before the picker's answer is read.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.rows.add(new String[]{name, number});
        click(home, R.id.add);
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Phone.CONTENT_URI, picker.intent.getData());
        // size() - 1 is the row just added, e.g. the third contact of a test is answered with
        // ".../2".
        Uri contact = Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(Contacts.rows.size() - 1));
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    /** "name number" of each row, once the list shows this many. */
    private static List<String> rows(RecyclerView list, int count) {
        // Waits for the last row's view holder as well as the count, since the adapter can report
        // the rows before they are bound.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(count - 1) != null));
        List<String> out = new ArrayList<>();
        // Rows are read in adapter order, e.g. ["Mum 98450 12345"].
        for (int i = 0; i < count; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.add(((TextView) row.findViewById(R.id.sosContactName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.sosContactNumber)).getText());
        }
        return out;
    }

    // ---- the rider and the home screen --------------------------------------------------------

    private static RestService rest() {
        return RestClient.getRestService(app());
    }

    private static String text(HomeScreen home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }


    /** Signed in, permissions granted, GPS on with a fix in the city: HomeScreen as the app opens it. */
    private static HomeScreen openHome() throws Exception {
        // nanoTime % 1000 puts a number from 0 to 999 after "Rider", so names vary between riders.
        signUpVerified("Rider " + System.nanoTime() % 1000);
        grantAll();
        // A fresh process has no client and no cached profile page of an earlier HomeScreen.
        HomeScreen.mGoogleApiClient = null;
        ProfileFragment.instance = null;
        // The fix sets the pickup point, which the wait below needs before any drawer item is
        // used.
        gpsFixAt(12.9716, 77.5946);
        HomeScreen home = launch(HomeScreen.class, new Intent(app(), HomeScreen.class));
        assertTrue(waitFor(() -> HomeScreen.pickupLocation != null));
        return home;
    }
}
