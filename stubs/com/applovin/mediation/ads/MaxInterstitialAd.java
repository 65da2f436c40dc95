/* Stand-in for the AppLovin SDK (ad service, not rebuilt here): only the members the app calls. */
package com.applovin.mediation.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/** A full-screen ad: a load with a unit id makes it ready; showing it opens a dialog that reads "Ad". */
public class MaxInterstitialAd {
    private final String adUnitId;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready = false;

    public MaxInterstitialAd(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Any non-empty unit id loads here, posted to the main looper, with no network request; the
     * real SDK fetches an ad and can report a load failure even for a valid id.
     */
    public void loadAd() {
        main.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, () -> "load failed");
                return;
            }
            ready = true;
            listener.onAdLoaded(ad());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            main.post(() -> listener.onAdDisplayFailed(ad(), () -> "ad not ready"));
            return;
        }
        ready = false;
        main.post(() -> {
            Dialog dialog = new Dialog(context);
            TextView view = new TextView(context);
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
            dialog.setContentView(view);
            dialog.setOnDismissListener(d -> listener.onAdHidden(ad()));
            dialog.show();
            listener.onAdDisplayed(ad());
        });
    }

    private MaxAd ad() {
        return () -> adUnitId;
    }
}
