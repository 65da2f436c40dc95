/* Stand-in for the AdColony SDK (ad service, not rebuilt here): only the members the app calls. */
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context context;

    public static boolean configure(Context ctx, AdColonyAppOptions options, String appId) {
        if (appId == null || appId.isEmpty()) return false;
        context = ctx;
        return true;
    }

    /**
     * A non-empty zone fills with a placeholder ad after the call returns; an empty one, or any
     * before configure, is not filled.
     */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (zoneId == null || zoneId.isEmpty() || context == null) {
            main.post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
            return false;
        }
        main.post(() -> listener.onRequestFilled(new AdColonyInterstitial(context, listener)));
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (zoneId == null || zoneId.isEmpty() || context == null) {
            main.post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
            return false;
        }
        main.post(() -> listener.onRequestFilled(new AdColonyAdView(context, size)));
        return true;
    }
}
