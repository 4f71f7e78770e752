package com.veldavel.ozonerider.utils;

public class Constants {
    /**
     * The installed versionCode, compared with the server's latest version. Set from the package
     * info (Splash and BaseActivity onCreate); 0 until then.
     */
    public static int CURRENT_VERSION;
    /**
     * Closest zoom of the tracking map, the same cap as the home map's.
     */
    public static final float MAP_ZOOM = 16f;
    /**
     * Minutes a cab stays on the user's blacklist.
     */
    public static final int BLACKLIST_EXPIRY = 30;
}
