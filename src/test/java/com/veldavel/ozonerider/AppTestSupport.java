package com.veldavel.ozonerider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.MapsCommon;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * The host's part for the job tests: one backend stand-in per test JVM on 127.0.0.1, the app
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

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    protected static void grantAll() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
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
