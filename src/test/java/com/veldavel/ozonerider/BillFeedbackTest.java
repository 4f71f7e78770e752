package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import server.BackendServer;

/** The bill when the ride ends, the rating and feedback, and the rate-the-app prompt. */
public class BillFeedbackTest extends AppTestSupport {

    @Test
    public void billThenRatingAndFeedbackThenTheRatingPrompt() throws Exception {
        BackendServer.Order order = finishedRide();
        HomeScreen home = billOf(order);
        View bill = home.getSupportFragmentManager().findFragmentByTag("BillFragment").getView();
        assertTrue(shadowOf((WebView) bill.findViewById(R.id.billWebView)).getLastLoadDataWithBaseURL().data
                .contains("Trip# " + order.orderId));

        // Submitting without stars is refused.
        bill.findViewById(R.id.submit).performClick();
        assertEquals("Please provide rating", ShadowToast.getTextOfLatestToast());

        // Two stars and a box ticked first; five stars then rebuild the boxes, none of them ticked.
        ((RatingBar) bill.findViewById(R.id.rating)).setRating(2f);
        Dialog bad = ShadowDialog.getLatestDialog();
        assertEquals("What went wrong?", ((TextView) bad.findViewById(R.id.title)).getText().toString());
        RideTrackingTest.tick(bad, "Late pickup");
        ((RatingBar) bill.findViewById(R.id.rating)).setRating(5f);
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("What did you like?", ((TextView) feedback.findViewById(R.id.title)).getText().toString());
        RideTrackingTest.tick(feedback, "Polite driver");
        ((EditText) feedback.findViewById(R.id.feedback)).setText("Great ride");
        feedback.findViewById(R.id.okButton).performClick();

        assertTrue(waitFor(() -> mine(order.userId) != null));
        BackendServer.Feedback sent = mine(order.userId);
        assertEquals(order.id, sent.requestId);
        assertEquals(5.0, sent.rating, 0);
        JsonObject said = JsonParser.parseString(sent.feedback).getAsJsonObject();
        assertEquals(1, said.getAsJsonArray("good").size());
        assertEquals("Polite driver", said.getAsJsonArray("good").get(0).getAsString());
        assertEquals("Great ride", said.get("other").getAsString());

        // Back home, the app asks for a store rating; "Maybe later" counts one deferral.
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("BillFragment") == null));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.play_store_prompt_title),
                ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        prompt.findViewById(R.id.cancelButton).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1, app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("rating_prompt", 0));
    }

    @Test
    public void theBillAndItsFeedbackOutliveARestoreAndTurningThePhone() throws Exception {
        BackendServer.Order order = finishedRide();
        HomeScreen home = billOf(order);

        // Brought back after the system ended the app in the background, the screen shows the same
        // bill and offers the same feedback choices.
        HomeScreen restored = restore(home);
        View bill = restored.getSupportFragmentManager().findFragmentByTag("BillFragment").getView();
        assertTrue(shadowOf((WebView) bill.findViewById(R.id.billWebView)).getLastLoadDataWithBaseURL().data
                .contains("Trip# " + order.orderId));
        ((RatingBar) bill.findViewById(R.id.rating)).setRating(5f);
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("What did you like?", ((TextView) feedback.findViewById(R.id.title)).getText().toString());

        // The phone is turned while the feedback is on its way; its reply then lands without a crash.
        feedback.findViewById(R.id.okButton).performClick();
        turn(restored);
        assertTrue(waitFor(() -> mine(order.userId) != null));
        settleApp();
    }

    /** A rider's booked ride that the driver has reached and started. */
    private static BackendServer.Order finishedRide() throws Exception {
        String token = RideTrackingTest.signIn();
        String id = RideTrackingTest.book(token);
        // The driver arrives and starts the ride (each look at the ride moves it one step on).
        RideTrackingTest.http("GET", "trackBookRequest/" + id, token, null);
        RideTrackingTest.http("GET", "trackBookRequest/" + id, token, null);
        return server.order(id);
    }

    /** HomeScreen resuming the ride, once it shows the bill. */
    private static HomeScreen billOf(BackendServer.Order order) {
        HomeScreen home = RideTrackingTest.home(null);
        home.resumeRide(order.id);
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("BillFragment") != null));
        return home;
    }

    /** The screen after the phone is turned, which recreates the activity. */
    private static HomeScreen turn(HomeScreen home) {
        ActivityController<HomeScreen> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
        return controller.recreate().get();
    }

    /** The screen rebuilt in a new process from its saved state, which travels in a Parcel. */
    private static HomeScreen restore(HomeScreen home) {
        ActivityController<HomeScreen> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(HomeScreen.class, home.getIntent()).setup(state).get();
    }

    private static BackendServer.Feedback mine(String userId) {
        List<BackendServer.Feedback> all = server.feedback();
        for (BackendServer.Feedback f : all) {
            if (userId.equals(f.userId)) return f;
        }
        return null;
    }

    @After
    public void stopPolling() {
        if (CabTrackingFragment.statusUpdateService != null) {
            CabTrackingFragment.statusUpdateService.shutdownNow();
        }
    }
}
