/* Stand-in for Fabric (a crash-report service host): starts the kits it is given, once per kit class. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class Fabric {

    private static Fabric singleton;
    private final Set<Class<?>> started = new HashSet<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            if (singleton.started.add(kit.getClass())) {
                kit.onInit(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
