package com.veldavel.ozonerider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.BackendServer;

/**
 * The start: the host's part only. It starts the backend stand-in on 127.0.0.1 (port from
 * -Dozonerider.port, a free one by default), sets the app's settings to it, launches the
 * launcher activity from the manifest under Robolectric, lets its animation and version check
 * run, and prints the screen it reaches and what that screen shows.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // On a device Retrofit finds the Dalvik VM and calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        BackendServer server = BackendServer.start(Integer.getInteger("ozonerider.port", 0));
        System.setProperty("ozonerider.backend", server.baseUrl());
        System.setProperty("ozonerider.maps", server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // INTERNET is granted at install on a device.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();
            System.out.println("Started " + screen.getClass().getSimpleName() + " against " + server.baseUrl());
            Intent next = null;
            Dialog dialog = null;
            long end = System.currentTimeMillis() + 20000;
            while (next == null && dialog == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(screen).getNextStartedActivity();
                dialog = ShadowDialog.getLatestDialog();
                Thread.sleep(20);
            }
            if (dialog != null && dialog.isShowing()) {
                System.out.println(screen.getClass().getSimpleName() + " shows a dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
                return;
            }
            if (next == null) {
                System.out.println(screen.getClass().getSimpleName() + " reached no other screen");
                return;
            }
            Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("Reached " + reached.getClass().getSimpleName() + ", which shows:");
            print(reached.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
