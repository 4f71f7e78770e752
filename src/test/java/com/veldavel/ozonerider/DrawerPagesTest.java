/*
 * Robolectric tests that drive HomeScreen's drawer items and an offers intent against the shared
 * backend server set up by AppTestSupport. Most tests start through openHome, which signs up a
 * rider, grants permissions, gives a GPS fix and waits for the pickup location. They then click
 * views and use waitFor to run the main looper until network replies land. Finally they check
 * views, toasts, started intents, delivered results and the clipboard. One test swaps the server's
 * seeded offers and puts them back in finally, so later tests in the same JVM see the usual two.
 */
package com.veldavel.ozonerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.BackendServer;

/** Loyalty, payments and about/help/terms from HomeScreen's drawer; offers from a push. */
public class DrawerPagesTest extends AppTestSupport {

    @Test
    public void loyaltyShowsTheRidersCodeAndBonusAndSharesTheCode() throws Exception {
        HomeScreen home = openHome(new Intent(app(), HomeScreen.class));
        // The expected referral code comes from the server's own record, found by the email that
        // signUpVerified stored.
        BackendServer.User me = server.user(SharedPrefs.getInstance(app()).getEmail());
        click(home, R.id.referral);
        // Both checks are needed, because the share button exists only once the page is shown and
        // its text is set only once the reply has arrived.
        assertTrue(waitFor(() -> home.findViewById(R.id.shareButton) != null
                && me.referralCode.equals(text(home.findViewById(R.id.shareButton)))));
        assertTrue(text(home.findViewById(R.id.msg)).startsWith("Friend gets 50 bonus points on sign-up!"));
        assertTrue(text(home.findViewById(R.id.msg)).contains("You get 100 bonus points"));
        // A rider who has just signed up has no bonus yet, so the value reads zero.
        assertEquals("\u20B9 0.0", text(home.findViewById(R.id.bonusValue)));
        click(home, R.id.shareButton);
        // Tapping the share button starts an ACTION_SEND intent, which is captured here rather
        // than opened.
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(me.referralCode));
    }

    @Test
    public void paymentsOfferOnlyLinkingAndTheWalletNeverLinksNorTakesMoney() throws Exception {
        HomeScreen home = openHome(new Intent(app(), HomeScreen.class));
        click(home, R.id.payments);
        // Before a wallet is linked, only the add-account row is shown and the balance panel stays
        // gone.
        assertTrue(waitFor(() -> home.findViewById(R.id.addAcctContainer) != null
                && home.findViewById(R.id.addAcctContainer).isShown()));
        assertEquals(View.GONE, home.findViewById(R.id.balanceContainer).getVisibility());

        click(home, R.id.addAcctContainer);
        // Linking is started for a result. The request code is checked against the value the
        // screen uses when the result returns.
        ShadowActivity.IntentForResult link = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(703, link.requestCode);
        // Robolectric does not start the captured activity itself, so it is launched by hand from
        // the captured intent.
        PaytmAuthActivity auth = launch(PaytmAuthActivity.class, link.intent);
        type(auth, R.id.phone, "9876543210");
        click(auth, R.id.otpButton);
        assertTrue(waitFor(() -> auth.findViewById(R.id.validate).getVisibility() == View.VISIBLE));
        type(auth, R.id.otp, "123456");
        click(auth, R.id.validate);
        // The server refuses the link, so the screen shows the failure toast and brings back the
        // OTP button for another try.
        assertTrue(waitFor(() -> "Your Paytm wallet could not be linked".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.otpButton).getVisibility());
        click(auth, R.id.cancel);
        assertTrue(auth.isFinishing());
        // The cancelled result is handed back to HomeScreen by hand, and its handler shows the
        // cancellation toast.
        shadowOf(home).receiveResult(link.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        assertEquals("Paytm linking cancelled", ShadowToast.getTextOfLatestToast());

        // What the balance panel's Add Money button starts: the page says nothing can be added.
        home.showPaytmPayment("paytm_add", 702);
        ShadowActivity.IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
        PaytmPayActivity pay = launch(PaytmPayActivity.class, add.intent);
        click(pay, R.id.add500);
        click(pay, R.id.addButton);
        // After Add is tapped, the container holding the web view becomes visible. The page loaded
        // into the web view says the chosen amount cannot be added.
        assertTrue(waitFor(() -> pay.findViewById(R.id.webViewContainer).getVisibility() == View.VISIBLE));
        String page = shadowOf((WebView) pay.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Adding \u20B9500 is not available"));
        click(pay, R.id.cancelTop);
        shadowOf(home).receiveResult(add.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingPaymentsBeforeTheWalletStatusArrivesKeepsTheAppRunning() throws Exception {
        HomeScreen home = openHome(new Intent(app(), HomeScreen.class));
        // The server answers the status only after a tapped offers push has replaced the screen.
        synchronized (server) {
            click(home, R.id.payments);
            // The offers intent arrives while the payments status is still pending, and replaces
            // the payments page before that reply arrives.
            home.onNewIntent(new Intent(app(), HomeScreen.class).putExtra("LAUNCH_MODE", "O").putExtra("type", "O"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(home.getSupportFragmentManager().findFragmentByTag("Payments"));
        }
        // settleApp runs only after the synchronized block has ended, so any work that was waiting
        // on the server's monitor can finish and deliver its reply.
        settleApp();
        // The late reply neither crashed the app nor brought payments back over the offers list.
        assertTrue(home.findViewById(R.id.notificationList).isShown());
    }

    @Test
    public void paymentsAndLoyaltyOpenedBeforeTheFirstFixKeepTheAppRunning() throws Exception {
        signUpVerified("Rider");
        grantAll();
        // Cleared so that HomeScreen starts without a client left from an earlier test.
        HomeScreen.mGoogleApiClient = null;
        // A fresh process: GPS on, no fix yet
        HomeScreen.currentLatLng = null;
        HomeScreen.currentLocation = null;
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeScreen home = launch(HomeScreen.class, new Intent(app(), HomeScreen.class));
        click(home, R.id.payments);
        // With no fix yet, opening payments ends in a failure toast rather than a crash.
        assertEquals("Could not get your Paytm status", ShadowToast.getTextOfLatestToast());
        click(home, R.id.referral);
        // Loyalty still opens without a fix.
        assertTrue(home.findViewById(R.id.shareButton).isShown());
        settleApp();
    }

    @Test
    public void aboutHelpAndTermsOpenTheirPages() throws Exception {
        HomeScreen home = openHome(new Intent(app(), HomeScreen.class));
        // Each row holds a drawer item's id, the URL its page should load, and the title its
        // action bar should show.
        Object[][] pages = {{R.id.about_us, "https://company.example/About-us/", "About Us"},
                {R.id.help, "https://help.example/rider/index.html", "Help & Support"},
                {R.id.terms, "https://developer.example/tnc/", "Terms & Conditions"}};
        for (Object[] page : pages) {
            click(home, (Integer) page[0]);
            // follow takes the next started intent, so each pass checks the activity started by
            // its own click.
            WebViewActivity web = (WebViewActivity) follow(home);
            assertEquals(page[2], web.getSupportActionBar().getTitle());
            assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.webViewPage)).getLastLoadedUrl());
        }
    }

    @Test
    public void offersPushOpensTheActiveOffersAndCopiesACode() throws Exception {
        // The extras Splash hands on from an offers push
        Intent push = new Intent(app(), HomeScreen.class).putExtra("LAUNCH_MODE", "O").putExtra("type", "O");
        HomeScreen home = openHome(push);
        assertTrue(waitFor(() -> home.findViewById(R.id.notificationList) != null));
        RecyclerView offers = home.findViewById(R.id.notificationList);
        // The test waits until the second row is bound, not just until the adapter reports two
        // items.
        assertTrue(waitFor(() -> offers.getAdapter().getItemCount() == 2 && offers.findViewHolderForAdapterPosition(1) != null));
        View first = offers.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Half price city rides", text(first.findViewById(R.id.title)));
        assertEquals("Weekend getaway", text(offers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)));
        first.performClick();
        // Tapping a row with a coupon copies its code and confirms with a toast.
        assertEquals("Coupon copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FIRST50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anOfferWithoutACodeCopiesNothingOnARowScrolledIntoView() throws Exception {
        JsonArray seeded = server.seed().getAsJsonArray("offers");
        JsonArray offers = new JsonArray();
        // Twelve copies of the first offer, which has a code, come before one offer without a
        // code. The last row must therefore reuse a holder that was last bound to an offer with a
        // code.
        for (int i = 0; i < 12; i++) {
            offers.add(seeded.get(0).deepCopy());
        }
        JsonObject noCode = seeded.get(1).getAsJsonObject().deepCopy();
        noCode.remove("coupon_code");
        offers.add(noCode);
        // The seed is replaced for this test only; the finally block puts the original offers
        // back.
        server.seed().add("offers", offers);
        try {
            HomeScreen home = openHome(new Intent(app(), HomeScreen.class).putExtra("LAUNCH_MODE", "O").putExtra("type", "O"));
            assertTrue(waitFor(() -> home.findViewById(R.id.notificationList) != null));
            RecyclerView list = home.findViewById(R.id.notificationList);
            assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 13));
            // Rows scrolled off the top are reused for the ones coming in at the bottom.
            assertTrue(waitFor(() -> {
                // The list scrolls 100 pixels at a time until row 12 is bound.
                list.scrollBy(0, 100);
                return list.findViewHolderForAdapterPosition(12) != null;
            }));
            // Toasts from earlier steps are cleared, so the assertion sees only what the tap
            // produces.
            ShadowToast.reset();
            list.findViewHolderForAdapterPosition(12).itemView.performClick();
            // A row without a code must not copy the code left over from the offer that its
            // recycled holder showed before.
            assertFalse(ShadowToast.showedToast("Coupon copied"));
        } finally {
            server.seed().add("offers", seeded);
        }
    }

    // ---- the rider and the home screen --------------------------------------------------------

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Signed in, permissions granted, GPS on with a fix in the city: HomeScreen as the app opens it.
     * Loyalty and Payments read the position, so they are opened only after the first fix.
     */
    private static HomeScreen openHome(Intent intent) throws Exception {
        signUpVerified("Rider");
        grantAll();
        HomeScreen.mGoogleApiClient = null;
        // The fix has to exist before the launch so that HomeScreen can read it when it starts.
        gpsFixAt(12.9716, 77.5946);
        HomeScreen home = launch(HomeScreen.class, intent);
        // pickupLocation is set once the fix has been used. The loyalty and payments tests rely on
        // this wait before they click.
        assertTrue(waitFor(() -> HomeScreen.pickupLocation != null));
        return home;
    }
}
