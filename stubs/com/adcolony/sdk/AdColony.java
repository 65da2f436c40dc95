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

    /** A non-empty zone fills with a placeholder ad after configure; an empty one, or any before, is not filled. */
    private static boolean fills(String zoneId) {
        return zoneId != null && !zoneId.isEmpty() && context != null;
    }

    /** Answers after the call returns, filled or not, as fills() says. */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (!fills(zoneId)) {
            main.post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
            return false;
        }
        main.post(() -> listener.onRequestFilled(new AdColonyInterstitial(context, listener)));
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (!fills(zoneId)) {
            main.post(() -> listener.onRequestNotFilled(new AdColonyZone(zoneId)));
            return false;
        }
        main.post(() -> listener.onRequestFilled(new AdColonyAdView(context, size)));
        return true;
    }
}
