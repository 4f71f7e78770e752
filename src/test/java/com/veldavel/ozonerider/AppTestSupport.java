package com.veldavel.ozonerider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.LoginResponse;
import com.veldavel.ozonerider.models.OtpVerify;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.MapsCommon;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.service.RetrofitClient;
import com.veldavel.ozonerider.storage.SharedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import server.BackendServer;

/**
 * The host's part for the tests: one backend stand-in per test JVM on 127.0.0.1, the app
 * pointed at it, the permissions a user grants, and a main looper that runs while the network
 * answers. The app's own singletons are dropped before each test, as a fresh process would have
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static {
        // On a device Retrofit finds the Dalvik VM and calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected static BackendServer server;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        RestClient.currentUrl = server.baseUrl();
        MapsCommon.baseUrl = server.baseUrl();
        for (String[] field : new String[][]{{"com.veldavel.ozonerider.network.RestClient", "restService"},
                {"com.veldavel.ozonerider.storage.SharedPrefs", "sharedPrefs"},
                {"com.veldavel.ozonerider.storage.CommonDatabaseHelper", "instance"},
                {"com.veldavel.ozonerider.storage.UserDatabaseHelper", "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * A test ends as a closed app does: the tracking poll stops, and the calls and background tasks
     * it started answer here rather than into the next test's screens and preferences.
     */
    @After
    public void letTheAppSettle() throws InterruptedException {
        ScheduledExecutorService poll = CabTrackingFragment.statusUpdateService;
        if (poll != null) {
            poll.shutdownNow();
            poll.awaitTermination(5, TimeUnit.SECONDS);
        }
        settleApp();
    }

    /** Waits, up to 10 s, until none of the app's calls, background tasks or main-thread work is pending. */
    protected static void settleApp() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            for (Retrofit client : new Retrofit[]{RestClient.retrofit, directionsClient()}) {
                Dispatcher calls = client == null ? null : ((OkHttpClient) client.callFactory()).dispatcher();
                idle &= calls == null || calls.runningCallsCount() + calls.queuedCallsCount() == 0;
            }
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Retrofit directionsClient() {
        try {
            Field f = RetrofitClient.class.getDeclaredField("retrofit");
            f.setAccessible(true);
            return (Retrofit) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new rider, signed up and OTP-verified through the app's RestService against the backend
     * stand-in, then kept as SignInActivity keeps a signed-in one.
     */
    protected static LoginResponse signUpVerified(String name) {
        RestService rest = RestClient.getRestService(app());
        long n = System.nanoTime() % 1000000000L;
        Profile p = new Profile();
        p.setName(name);
        p.setEmail("rider" + n + "@example.com");
        p.setPhone(String.valueOf(6000000000L + n));
        p.setPassword("secret1");
        p.setServiceProviderId(HomeScreen.currentServicedProvideId);
        try {
            LoginResponse login = rest.signUpUser(p).execute().body();
            rest.generateOTP(login.getPhone(), new CabServiceProvider(HomeScreen.currentServicedProvideId)).execute();
            OtpVerify otp = new OtpVerify();
            otp.setMobile(login.getPhone());
            otp.setOtp(server.otpCodes().get(login.getPhone()));
            rest.verifyOTP(otp).execute();
            SharedPrefs prefs = SharedPrefs.getInstance(app());
            prefs.setAuthToken(login.getToken());
            prefs.setEmail(login.getEmail());
            prefs.setUserName(login.getName());
            prefs.setOtpVerified(true);
            return login;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    protected static void grantAll() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
    }

    /** GPS on, with a fresh 5 m fix at this point as its last known location; returns the fix. */
    protected static Location gpsFixAt(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** Runs the main looper (and its clock) until the condition holds or 15 s of real time pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts an activity as the system would, through create, start and resume. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity that this one started, itself started. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
