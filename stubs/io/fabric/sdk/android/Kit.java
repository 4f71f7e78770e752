/* Stand-in for Fabric: a kit that Fabric.with starts. */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /**
     * Called once by Fabric.with for each kit given.
     */
    protected abstract void onInit(Context context);
}
